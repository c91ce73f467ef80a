/*
 * Allows discarding only pay schedule bills that are paying and whose payment response status is
 * push-to-payment failed; every other bill gets an error. All selected bill numbers are then
 * logged under the discard action.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.psd.business.service.paysche.helper.PayScheduleLog;
import kd.tmc.psd.common.enums.PayScheRespEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;

/**
 * @description: 付款排程单作废校验器
 */
public class PayScheDiscardValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("schedulstatus");
        selector.add("payrespstatus");
        selector.add("billno");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        List<String> billNos = new ArrayList<>(dataEntity.length);
        for (ExtendedDataEntity entity : dataEntity) {
            String payRespStatus = entity.getDataEntity().getString("payrespstatus");
            String scheStatus = entity.getDataEntity().getString("schedulstatus");
            billNos.add(entity.getDataEntity().getString("billno"));
            // Both conditions must hold together. A paying bill still waiting for a response is
            // rejected, and so is a failed push on a bill that is not paying.
            if (!(ScheStatusEnum.PAYING.getValue().equals(scheStatus) && PayScheRespEnum.PUSH_ERR.getValue().equals(payRespStatus))) {
                addErrorMessage(entity, ResManager.loadKDString("只有付款状态为“付款中”且付款响应状态为“下推付款失败”的排程单才能作废。", "PayScheDiscardValidator_0", "tmc-psd-business", new Object[0]));
            }
        }
        // Logging covers the whole selection, including bills that got errors.
        PayScheduleLog.getInstance().logPaySchedule(billNos, ResManager.loadKDString("作废", "PayScheDiscardValidator_1", "tmc-psd-business", new Object[0]));
    }
}
