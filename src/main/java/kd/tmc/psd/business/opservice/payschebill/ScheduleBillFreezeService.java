/*
 * Marks every schedule bill passed to the operation as manually frozen by writing freezestatus,
 * whatever its previous value was.
 */
package kd.tmc.psd.business.opservice.payschebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.psd.common.enums.FreezeStatusEnum;

public class ScheduleBillFreezeService extends AbstractTmcBizOppService {
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("freezestatus",FreezeStatusEnum.ManualFrozen.getValue());
        }
        // No bill is saved inside the loop; the whole array is saved in one batch after every
        // status is set.
        SaveServiceHelper.save(dataEntities);
    }
}
