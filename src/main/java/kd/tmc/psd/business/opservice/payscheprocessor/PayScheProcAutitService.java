/*
 * Audits from the schedule side, starting from each input entity's processorid, which names a
 * schedule processing bill. The schedule bills in scheduling status that are linked to those
 * processing bills are loaded with the SELECTOR fields, and each is passed with its amount and
 * draftamt to PayScheHelper.scheBillTransAuditProcess. The schedule bills are saved first, and
 * only then are the processing bills loaded and the audit operation run on them with isFromCalc
 * set. Services that check that variable, such as PayScheProRealAuditService, therefore return
 * early instead of settling the bills a second time.
 */
package kd.tmc.psd.business.opservice.payscheprocessor;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.helper.LoggerPrintHelper;

/**
 * 审核排程中的排程单，并对对应的排程处理单执行审核操作
 */

public class PayScheProcAutitService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(PayScheProcAutitService.class);



    /**
     * These are the fields read for each schedule bill, joined with commas into the select list of
     * the query.
     */
    private static final String[] SELECTOR = {"balanceamt", "applyamt", "schedulstatus", "checktotalamt", "summaryid", "scheduleeditnum", "draftamt",
            "amount", "schedealid", "schedulstatus", "checkdraftamt", "checkamt", "nopayamt", "draftnopayamt"};

    @Override
    public List<String> getSelector() {
        // Adds the entry and its amount, draft amount and balance fields to the fields loaded for
        // the operation's own entities.
        List<String> selector = super.getSelector();
        selector.add("e_entry");
        selector.add("e_amount");
        selector.add("e_draftamt");
        selector.add("e_balanceamt");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {

        List<Object> payScheProcBillIds = Stream.of(dataEntities).map(o -> o.getLong("processorid")).collect(Collectors.toList());
        logger.info("当前需要审核的排程处理单ID:{}", LoggerPrintHelper.printCollectionLogger(payScheProcBillIds));

        DynamicObject[] payScheBills = TmcDataServiceHelper.load("psd_schedulebill", String.join(",", SELECTOR),
                new QFilter[]{new QFilter("schedealid", "in", payScheProcBillIds), new QFilter("schedulstatus", "=", ScheStatusEnum.SCHEDULING.getValue())});

        for (DynamicObject payScheBill : payScheBills) {
            logger.info("审核前的排程单信息:{}", LoggerPrintHelper.printDyObjLogger(payScheBill));

            // 获取本次审核金额
            BigDecimal checkAmt = payScheBill.getBigDecimal("amount");
            BigDecimal checkDraftAmt = payScheBill.getBigDecimal("draftamt");
            PayScheHelper.scheBillTransAuditProcess(payScheBill, checkAmt, checkDraftAmt);

        }
        // 保存审核
        SaveServiceHelper.save(payScheBills);

        // 当审核完后，对应的排程处理单执行审核操作
        DynamicObject[] payScheProcessorArr = TmcDataServiceHelper.load(payScheProcBillIds.toArray(), EntityMetadataCache.getDataEntityType("psd_schedealbill"));
        // isFromCalc marks this audit as started here, so the processing bill's own audit services
        // do not repeat the schedule bill update that was just saved.
        OperateOption option = OperateOption.create();
        option.setVariableValue("isFromCalc", "true");

        logger.info("{} 单开始执行反审核操作，执行的单据ID为: {}", "psd_schedealbill", LoggerPrintHelper.printDyObjLogger(payScheProcessorArr));
        TmcOperateServiceHelper.execOperate("audit", "psd_schedealbill", payScheProcessorArr, option);
    }
}
