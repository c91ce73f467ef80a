/*
 * Handles the audit of schedule processing bills by loading, settling and saving in one batch the
 * schedule bills that are still in scheduling status and whose schedealid points at one of the
 * audited processing bills. A bill whose amount and draftamt are both zero returns to not
 * scheduled and is unlinked. Any other bill becomes scheduled, and its audited and unpaid amounts
 * are filled from those two values. Nothing happens when the operation carries isFromCalc.
 */
package kd.tmc.psd.business.opservice.payscheprocessor;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.helper.LoggerPrintHelper;

/**
 * 排程处理单审核：更新对应排程中的排程单的排程状态及审核金额
 */
public class PayScheProRealAuditService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(PayScheProRealAuditService.class);

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // PayScheProcAutitService sets this variable to "true" when it launches audit on
        // psd_schedealbill after settling the schedule bills itself, so the same bills are not
        // settled twice.
        String isFromCalc = this.operationVariable.getOrDefault("isFromCalc", null);

        //排程处理单生成的排程单发起的审核不需要执行
        if (EmptyUtil.isNoEmpty(isFromCalc)) {
            return;
        }
        List<Object> payScheProcBillIds = Stream.of(dataEntities).map(o -> o.getLong("id")).collect(Collectors.toList());
        logger.info("排程处理单审核的Id为: {}",
                LoggerPrintHelper.printCollectionLogger(payScheProcBillIds));
        // This query selects only ids, and the reload by primary key with the full entity type
        // brings every field, so the later set and save calls work on complete objects; when
        // nothing matches, the reload is skipped and an empty array reaches the save.
        DynamicObject[] payScheBills = TmcDataServiceHelper.load("psd_schedulebill", "id",
                new QFilter[]{new QFilter("schedealid", "in", payScheProcBillIds),
                        new QFilter("schedulstatus", "=", ScheStatusEnum.SCHEDULING.getValue())});
        if (payScheBills.length > 0) {
            List<Object> payScheBillIds = Arrays.stream(payScheBills).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            payScheBills = TmcDataServiceHelper.load(payScheBillIds.toArray(), EntityMetadataCache.getDataEntityType("psd_schedulebill"));
        }
        for (DynamicObject payScheBill : payScheBills) {
            // 获取本次审核金额
            BigDecimal checkAmt = payScheBill.getBigDecimal("amount");
            BigDecimal checkDraftAmt = payScheBill.getBigDecimal("draftamt");
            // For example, amount 0 and draftamt 0 clear schedealid, scheduleeditnum and
            // summaryid, so the bill is no longer tied to this processing bill and a later query
            // by schedealid will not find it.
            if (checkDraftAmt.compareTo(BigDecimal.ZERO) == 0 && checkAmt.compareTo(BigDecimal.ZERO) == 0) {
                payScheBill.set("schedulstatus", ScheStatusEnum.NOSCHEDULE.getValue());
                payScheBill.set("schedealid", null);
                payScheBill.set("scheduleeditnum", null);
                payScheBill.set("summaryid", null);
            } else {
                payScheBill.set("schedulstatus", ScheStatusEnum.YETSCHEDULE.getValue());

                payScheBill.set("nopayamt", checkAmt);
                payScheBill.set("draftnopayamt", checkDraftAmt);
                // For example, amount 100 and draftamt 40 give nopayamt 100, draftnopayamt 40,
                // checkamt 100, checkdraftamt 40 and checktotalamt 140.
                payScheBill.set("checktotalamt", checkAmt.add(checkDraftAmt));
                payScheBill.set("checkamt", checkAmt);
                payScheBill.set("checkdraftamt", checkDraftAmt);
            }
        }
        SaveServiceHelper.save(payScheBills);
    }




}
