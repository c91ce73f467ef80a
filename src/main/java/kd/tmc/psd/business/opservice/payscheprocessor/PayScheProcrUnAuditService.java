/*
 * Reverses the audit of payment schedule processing bills. It first puts their already-scheduled
 * schedule bills back into scheduling and zeroes the amounts those bills track, then saves them.
 * It then runs the unaudit operation on the processing bills with an isFromCalc flag set.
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
import kd.tmc.psd.common.enums.ScheStatusEnum;

public class PayScheProcrUnAuditService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(PayScheProcrUnAuditService.class);

    /**
     * Fields loaded for each schedule bill; they cover the status and the amounts that are reset
     * below.
     */
    private static final String[] SELECTOR = {
            "schedulstatus", "draftnopayamt", "nopayamt", "nopayamt", "checktotalamt", "checkamt"
    };
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // The field key is built by putting a "c_" prefix on checktotalamt and is added to the
        // fields the base class selects.
        selector.add("c_" + "checktotalamt");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<Object> payScheProcBillIds = Stream.of(dataEntities).map(o -> o.getLong("processorid")).collect(Collectors.toList());
        logger.info("付款排程反审核的单据ID为: {}", payScheProcBillIds);
        // Only schedule bills linked through schedealid to one of these processing bills and
        // already in the scheduled status are loaded; bills in any other status stay untouched.
        DynamicObject[] payScheBills = TmcDataServiceHelper.load("psd_schedulebill", String.join(",", SELECTOR), new QFilter[]{
                new QFilter("schedealid", "in", payScheProcBillIds),
                new QFilter("schedulstatus", "=", ScheStatusEnum.YETSCHEDULE.getValue())
        });
        for (DynamicObject payScheBill : payScheBills) {
            logger.info("付款排程反审核的前为: {}", payScheBill.toString());
            // Each matching bill goes back to scheduling, and its draft-unpaid, unpaid,
            // check-total and check amounts are set to zero.
            payScheBill.set("schedulstatus", ScheStatusEnum.SCHEDULING.getValue());
            payScheBill.set("draftnopayamt", BigDecimal.ZERO);
            payScheBill.set("nopayamt", BigDecimal.ZERO);
            payScheBill.set("checktotalamt", BigDecimal.ZERO);
            payScheBill.set("checkamt", BigDecimal.ZERO);
            logger.info("付款排程反审核的后为: {}", payScheBill.toString());
        }
        // The schedule bills are saved before the unaudit runs, so the processing bills are
        // unaudited only after their schedule bills are stored.
        SaveServiceHelper.save(payScheBills);

        DynamicObject[] payScheProcessorArr = TmcDataServiceHelper.load(payScheProcBillIds.toArray(), EntityMetadataCache.getDataEntityType("psd_schedealbill"));
        OperateOption option = OperateOption.create();
        // The isFromCalc variable is passed to the unaudit operation on psd_schedealbill.
        option.setVariableValue("isFromCalc", "true");

        logger.info("{} 单开始执行反审核操作，执行的单据ID为: {}",
                "psd_schedealbill", payScheProcessorArr);
        TmcOperateServiceHelper.execOperate("unaudit", "psd_schedealbill", payScheProcessorArr, option);
    }
}
