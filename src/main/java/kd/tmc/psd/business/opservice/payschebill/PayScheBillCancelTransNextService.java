/*
 * Cancels the carry-over of payment schedule bills to the next period. process resets each bill to
 * NOSCHEDULE and clears its nextscheduleid link. It then deletes the psd_schedulebill records
 * those links pointed to and saves the bills.
 */
package kd.tmc.psd.business.opservice.payschebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.helper.LoggerPrintHelper;

/**
 * 付款排程单，取消转下期操作
 *
 */
public class PayScheBillCancelTransNextService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(PayScheBillCancelTransNextService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("schedulstatus");
        selector.add("scheduleeditnum");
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
        List<Long> nextBillIds = new ArrayList<>(dataEntities.length);
        List<Object> ids = new ArrayList<>(dataEntities.length);
        for (DynamicObject payScheBill : dataEntities) {
            ids.add(payScheBill.getPkValue());
            // The next-period id is read before the link is cleared on the following lines.
            nextBillIds.add(payScheBill.getLong("nextscheduleid"));
            payScheBill.set("schedulstatus", ScheStatusEnum.NOSCHEDULE.getValue());
            payScheBill.set("nextscheduleid", null);
        }
        logger.info("取消转下期服务校验通过单据ID：{}", LoggerPrintHelper.printCollectionLogger(ids));
        // One id is added per bill, so the delete is skipped only when no bills were passed in.
        if (!EmptyUtil.isEmpty(nextBillIds)) {
            // The next-period bills are deleted before the cleared links are saved.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("psd_schedulebill"), nextBillIds.toArray(new Long[nextBillIds.size()]));
        }
        SaveServiceHelper.save(dataEntities);
    }
}
