/*
 * Undoes the settlement made when a schedule processing bill was audited. Schedule bills that are
 * linked through schedealid and are in scheduled status are reloaded in full, returned to
 * scheduling, given zero audited and unpaid amounts, and saved in one batch. Bills that the audit
 * released to not scheduled had their schedealid cleared and sit in another status, so this query
 * does not bring them back. The step is skipped when isFromCalc is set on the operation.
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
 * 排程处理单反审核：将对应排程单置为排程中并清理审核金额
 */
public class PayScheProRealUnAuditService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(PayScheProRealUnAuditService.class);

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        String isFromCalc = this.operationVariable.getOrDefault("isFromCalc", null);

       //排程处理单生成的排程单发起的审核不需要执行
        if (EmptyUtil.isNoEmpty(isFromCalc)) {
            return;
        }
        List<Object> payScheProcBillIds = Stream.of(dataEntities).map(o -> o.getLong("id")).collect(Collectors.toList());
        logger.info("排程处理单反审核的Id为: {}",
                LoggerPrintHelper.printCollectionLogger(payScheProcBillIds));
        // Only ids are selected here, and the primary-key reload that follows fetches every field
        // before the bills are changed and saved.
        DynamicObject[] payScheBills = TmcDataServiceHelper.load("psd_schedulebill", "id",
                new QFilter[]{new QFilter("schedealid", "in", payScheProcBillIds),
                        new QFilter("schedulstatus", "=", ScheStatusEnum.YETSCHEDULE.getValue())});
        if (payScheBills.length > 0) {
            List<Object> payScheBillIds = Arrays.stream(payScheBills).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            payScheBills = TmcDataServiceHelper.load(payScheBillIds.toArray(), EntityMetadataCache.getDataEntityType("psd_schedulebill"));
        }
        for (DynamicObject payScheBill : payScheBills) {
            // Going back to scheduling lets the audit query, which looks for scheduling bills,
            // pick up the same bill again.
            payScheBill.set("schedulstatus", ScheStatusEnum.SCHEDULING.getValue());
            // 清理掉审核数据
            payScheBill.set("draftnopayamt", BigDecimal.ZERO);
            payScheBill.set("nopayamt", BigDecimal.ZERO);
            payScheBill.set("checktotalamt", BigDecimal.ZERO);
            payScheBill.set("checkamt", BigDecimal.ZERO);
            payScheBill.set("checkdraftamt", BigDecimal.ZERO);
        }
        SaveServiceHelper.save(payScheBills);
    }
}
