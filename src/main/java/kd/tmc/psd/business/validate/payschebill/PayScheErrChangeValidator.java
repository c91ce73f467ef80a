/*
 * Permits an abnormal status change only on pay schedule bills that are paying and still waiting
 * for a payment response. Each bill that fails either condition gets one error, and nothing is
 * logged.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.psd.common.enums.PayScheRespEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;

public class PayScheErrChangeValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the two status fields to the parent's selector list so they are loaded before
        // validate reads them.
        List<String> selector = super.getSelector();
        selector.add("schedulstatus");
        selector.add("payrespstatus");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            String scheStatus = data.getString("schedulstatus");
            String respStatus = data.getString("payrespstatus");
            // Both values must match at once. For example, a paying bill with a push-failed
            // response is rejected, and so is a bill waiting for a response that is not paying.
            if (!(ScheStatusEnum.PAYING.getValue().equals(scheStatus) && PayScheRespEnum.WAIT_RESP.getValue().equals(respStatus))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("付款中且付款响应状态为等待响应的排程单, 才能进行异常状态变更", "PayScheErrChangeValidator_0", "tmc-psd-business", new Object[0]));
            }
        }
    }
}
