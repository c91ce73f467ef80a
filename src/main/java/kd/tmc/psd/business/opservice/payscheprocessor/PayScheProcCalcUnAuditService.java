/*
 * Undoes the scheduling of the selected deals on unaudit. The psd_schedulebill rows linked through
 * each entity's processorid that are YETSCHEDULE are set back to SCHEDULING with four amounts
 * zeroed, and those bills are saved before the deals themselves are set back to SAVE status and
 * saved. Bills in any other status are left untouched.
 */
package kd.tmc.psd.business.opservice.payscheprocessor;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.helper.LoggerPrintHelper;

/**
 * OpService: 反审核付款排程处理后的业务处理
 */
public class PayScheProcCalcUnAuditService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(PayScheProcCalcUnAuditService.class);
    /**
     * The bills are loaded with just these fields, which cover the status and every amount the
     * loop resets.
     */
    private static final String[] SELECTOR = new String[]{
            "schedulstatus",
            "draftnopayamt",
            "nopayamt",
            "nopayamt",
            "checktotalamt",
            "checkamt"
    };

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // Deal ids come from each data entity's processorid rather than its own primary key, so
        // that field must be loaded.
        selector.add("processorid");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        List<Object> payScheProcBillIds = Stream.of(dataEntities).map(o -> o.getLong("processorid")).collect(Collectors.toList());
        logger.info("当前需要审核的排程处理单ID:{}", LoggerPrintHelper.printCollectionLogger(payScheProcBillIds));
        // Only bills in YETSCHEDULE status are loaded; if none match, the loop and the save below
        // have nothing to do.
        DynamicObject[] payScheBills = TmcDataServiceHelper.load("psd_schedulebill", String.join(",", SELECTOR), new QFilter[]{
                new QFilter("schedealid", "in", payScheProcBillIds)
                , new QFilter("schedulstatus", "=", ScheStatusEnum.YETSCHEDULE.getValue())
        });
        for (DynamicObject payScheBill : payScheBills) {
            logger.info("审核前的排程单信息:{}", LoggerPrintHelper.printDyObjLogger(payScheBill));
            // draftnopayamt, nopayamt, checktotalamt and checkamt are zeroed along with the status
            // change.
            payScheBill.set("schedulstatus",ScheStatusEnum.SCHEDULING.getValue());
            payScheBill.set("draftnopayamt", BigDecimal.ZERO);
            payScheBill.set("nopayamt",BigDecimal.ZERO);
            payScheBill.set("checktotalamt",BigDecimal.ZERO);
            payScheBill.set("checkamt",BigDecimal.ZERO);
            logger.info("审核后的排程单信息:{}", LoggerPrintHelper.printDyObjLogger(payScheBill));
        }
        SaveServiceHelper.save(payScheBills);

        // The same processorid values are used as psd_schedealbill primary keys to load the deals.
        DynamicObject[] payScheProcessorArr = TmcDataServiceHelper.load(payScheProcBillIds.toArray(), EntityMetadataCache.getDataEntityType("psd_schedealbill"));
        for (DynamicObject processor : payScheProcessorArr) {
            processor.set("billstatus", BillStatusEnum.SAVE.getValue());
        }
        SaveServiceHelper.save(payScheProcessorArr);
    }
}
