/*
 * Sets every selected schedule bill's payment response status to the unknown-error value and saves
 * the bills together. payrespstatus is added to the selector so that field is loaded on the
 * entities.
 */
package kd.tmc.psd.business.opservice.payschebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.psd.common.enums.PayScheRespEnum;

/**
 * 付款排程单-异常状态变更（respstatusfix）：等待现金付款应答超时的排程单视为未知异常，由付款补偿重新处理。
 */
public class PayScheBillRespStatusFixService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("payrespstatus");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject data : dataEntities) {
            // Whatever status was there is overwritten; the previous value is not checked here.
            data.set("payrespstatus", PayScheRespEnum.UNKNOWN_ERR.getValue());
        }
        SaveServiceHelper.update(dataEntities);
    }
}
