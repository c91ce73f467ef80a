/*
 * Transfers payment schedule bills to the next period. For each bill, AutoScheHelper builds a new
 * schedule bill from the bill's primary key. The source bill is then marked as transferred and
 * linked to the new bill's id. All source bills are saved first, and the new bills are saved
 * afterwards in a separate call.
 */
package kd.tmc.psd.business.opservice.payschebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.psd.business.service.paysche.autosche.AutoScheHelper;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.helper.LoggerPrintHelper;

/**
 * 付款排程单-转下期操作
 *
 */
public class PayScheBillTransNextService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(PayScheBillTransNextService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("schedulstatus");
        selector.add("nextscheduleid");
        selector.add("batchnum");
        selector.add("entrys");
        selector.add("e_payid");
        selector.add("e_payentryid");
        selector.add("e_billtype");

        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        //转下期会新增另外一张单据，源单与新单分开保存
        List<DynamicObject> insertList = new ArrayList<>(dataEntities.length);
        for (DynamicObject payScheBill : dataEntities) {
            //执行转下期操作
            DynamicObject newScheduleBill = AutoScheHelper.transToNextPeriod((Long) payScheBill.getPkValue());
            insertList.add(newScheduleBill);
            payScheBill.set("schedulstatus", ScheStatusEnum.TONEXT.getValue());
            payScheBill.set("nextscheduleid", newScheduleBill.getLong("id"));
            logger.info("转下期的源单:{}，\n转下期的新单:{}",
                    LoggerPrintHelper.printDyObjLogger(payScheBill),
                    LoggerPrintHelper.printDyObjLogger(newScheduleBill));
        }

        //保存，状态改成已转下期
        SaveServiceHelper.save(dataEntities);
        // New bills are saved in their own call, after the sources have been saved with their
        // status and link set.
        SaveServiceHelper.save(insertList.toArray(new DynamicObject[insertList.size()]));
    }


}
