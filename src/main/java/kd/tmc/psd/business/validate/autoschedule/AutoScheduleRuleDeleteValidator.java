/*
 * Blocks deletion of each entity whose org has any row with enable equal to 1, in a query filtered
 * by that org's id, and attaches one error to the entity naming the org and the first such row's
 * number and name.
 */
package kd.tmc.psd.business.validate.autoschedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 付款计划-自动排程规则删除校验器
 * 
 */
public class AutoScheduleRuleDeleteValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        String errorMessage = "";
        int enable = 0;
        QFilter[] qFilters = new QFilter[1];
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Reset for each entity so that a message built for an earlier entity is not reported
            // again for this one.
            errorMessage = "";
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObject org = info.getDynamicObject("org");
            // The one-element filter array is shared across iterations, and its element is
            // replaced with this entity's org id before each query.
            qFilters[0] = new QFilter("org", "=", org.getLong("id"));
            DynamicObjectCollection autoruleList = QueryServiceHelper.query("", "", qFilters);
            for (DynamicObject autorule : autoruleList) {
                enable = autorule.getInt("enable");
                if (enable == 1) {
                    errorMessage = String.format(ResManager.loadKDString("", "AutoScheduleRuleDeleteValidator_0", "tmc-psd-business", new Object[0]),
                        org.getString("name"), autorule.getString("number"), autorule.getString("name"));
                    // Stop at the first enabled row, so at most one message is built for each
                    // entity.
                    break;
                }

            }
            if (!errorMessage.trim().equals("")) {
                addErrorMessage(dataEntity, errorMessage);
            }
        }

    }
}
