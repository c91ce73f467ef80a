/*
 * Blocks un-audit of pay schedule bills that were created by a push-down from another bill or by
 * moving a bill to the next period. Each bill is checked on its own, and both checks can add an
 * error to the same bill.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 反审核操作校验器
 */
public class PayScheBillUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds these fields to the list the parent returns, so the parent's own fields are still
        // requested.
        List<String> selector = super.getSelector();
        selector.add("sourcebilltype");
        selector.add("billno");
        selector.add("prescheduleid");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject payScheBill = data.getDataEntity();
            String sourcebilltype = payScheBill.getString("sourcebilltype");
            // Any non-empty source bill type marks the bill as pushed down from a source bill.
            if (!EmptyUtil.isEmpty(sourcebilltype)) {
                String errorMessage = ResManager.loadKDString("下推生成的付款排程单，不能执行反审核操作。", "PayScheBillUnAuditValidator_1", "tmc-psd-business", new Object[0]);
                addErrorMessage(data, errorMessage);
            }

            // A non-empty prescheduleid marks a bill produced by moving another bill to the next
            // period. As the message says, such a bill can only be removed by undoing the move on
            // the source bill.
            if (EmptyUtil.isNoEmpty(payScheBill.getLong("prescheduleid"))) {
                addErrorMessage(data, ResManager.loadKDString("转下期生成的付款排程单，不能执行反审核操作，只能由源单撤销转下期删除。", "PayScheBillUnAuditValidator_2", "tmc-psd-business", new Object[0]));
            }
        }
    }
}
