/*
 * Operation service that marks schedule-source entities as audited. getSelector asks for the
 * status and enable fields to be loaded. process then sets status to the audit value on each
 * entity whose enable is anything other than "0", while entities with enable "0" keep their
 * status.
 */
package kd.tmc.psd.business.service.schesource;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class ScheduleSourceService extends AbstractTmcBizOppService {
    private static final String NOT_CREATE = "0";

    @Override
    public List<String> getSelector() {
        // Adds the two fields to the base selector so that process can read enable and write
        // status.
        List<String> selector = super.getSelector();
        selector.add("status");
        selector.add("enable");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        if (dataEntities.length == 0) {
            return;
        }
        for (DynamicObject data : dataEntities) {
            // enable不为0时置为已审核
            String enable = data.getString("enable");
            // Putting the constant first means a null enable counts as not "0" and that entity is
            // audited.
            if (!NOT_CREATE.equals(enable)) {
                data.set("status", BillStatusEnum.AUDIT.getValue());
            }
        }
    }

}
