/*
 * Marks each selected schedule bill for another payment attempt. It adds one to its retry counter,
 * sets the response status back to waiting, stamps the current time, then saves all bills in one
 * update.
 */
package kd.tmc.psd.business.opservice.payschebill;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.psd.common.enums.PayScheRespEnum;

/**
 * 付款排程单-付款补偿（fixstatus）：付款中且推送失败或未知异常的排程单，记录补偿次数后重新推送现金付款，
 * 推送及应答处理同付款操作。
 */
public class PayScheBillFixStatusService extends PayScheBillPayService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject data : dataEntities) {
            // getInt returns the stored count, so for example 2 becomes 3.
            data.set("fixcnt", data.getInt("fixcnt") + 1);
            data.set("payrespstatus", PayScheRespEnum.WAIT_RESP.getValue());
            data.set("paytime", new Date());
        }
        SaveServiceHelper.update(dataEntities);
    }
}
