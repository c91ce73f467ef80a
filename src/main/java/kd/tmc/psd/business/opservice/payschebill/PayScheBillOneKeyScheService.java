/*
 * Moves schedule bills straight from not scheduled to scheduled, then starts payment on them.
 * process marks each loaded bill as audited and scheduled and copies the applied amount into the
 * schedule fields. Before saving the entities, it guards the status change with a conditional SQL
 * update. afterProcess then runs the "pay" operation on the same bill ids, so the payment step
 * works on bills that are already stored as scheduled.
 */
package kd.tmc.psd.business.opservice.payschebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.helper.LoggerPrintHelper;

/**
 * @Description: （一键排程/免排程）将排程单置为已排程，并在之后发起付款
 */
public class PayScheBillOneKeyScheService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(PayScheBillOneKeyScheService.class);

    /**
     * Lists the fields loaded onto each bill before process runs. process reads or writes several
     * of them, so a field used there must stay in this list to be present on the entities.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(10);
        selector.add("schedulstatus");
        selector.add("amount");
        selector.add("applyamt");
        selector.add("paycurrency");
        selector.add("billstatus");
        selector.add("waitpayamt");
        selector.add("currency");
        selector.add("scheduletotalamt");
        selector.add("freezestatus");
        selector.add("draftamt");
        selector.add("balanceamt");
        selector.add("exchangerate");
        selector.add("expectpaydate");
        selector.add("fundflowitem");
        selector.add("settletype");
        selector.add("acctbanktype");
        selector.add("sourcebillid");
        selector.add("sourcebilltype");
        selector.add("sourcebillentryid");
        selector.add("paymentchannel");
        selector.add("draftpaymethod");
        selector.add("draftsettletype");
        selector.add("draftpaychannel");
        selector.add("draftno");
        selector.add("batchnum");
        selector.add("transferpost");
        selector.add("exratetable");
        selector.add("entrys");
        selector.add("e_billtype");
        selector.add("e_payid");
        selector.add("e_payentryid");
        selector.add("iscasexitbill");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        List<Long> ids = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject payScheBill : dynamicObjects) {
            payScheBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            payScheBill.set("schedulstatus", ScheStatusEnum.YETSCHEDULE.getValue());
            // The whole applied amount is scheduled in one step, so amount takes applyamt and
            // nothing is left as balance or as waiting to pay.
            payScheBill.set("amount", payScheBill.get("applyamt"));
            payScheBill.set("balanceamt", BigDecimal.ZERO);
            payScheBill.set("waitpayamt", BigDecimal.ZERO);
            BigDecimal draftAmount = payScheBill.getBigDecimal("draftamt");
            BigDecimal amount = payScheBill.getBigDecimal("applyamt");
            // Empty draft or applied amounts count as zero so the sum never adds a missing value.
            // For example, draftamt 200 and applyamt 800 give scheduletotalamt 1000, and an empty
            // draftamt with applyamt 800 gives 800.
            if (EmptyUtil.isEmpty(draftAmount)) {
                draftAmount = BigDecimal.ZERO;
            }
            if (EmptyUtil.isEmpty(amount)) {
                amount = BigDecimal.ZERO;
            }
            BigDecimal totalAmount = draftAmount.add(amount);
            payScheBill.set("scheduletotalamt", totalAmount);
            ids.add((Long) payScheBill.getPkValue());
        }
        logger.info("通过一键排程校验的排程单ID为：{}", LoggerPrintHelper.printCollectionLogger(ids));
        // Conditional update used as a guard against concurrent changes: only rows still at
        // noschedule move to yetschedule. With one empty parameter set, the batch returns a single
        // count of changed rows.
        int[] result = DB.executeBatch(DBRouteConst.TMC, "update t_psd_schedulebill set fschedulstatus = 'yetschedule' where fid in ("
            + TmcBusinessBaseHelper.idListToString(ids) + ") and fschedulstatus = 'noschedule'", Collections.singletonList(new Object[0]));
        // If fewer rows changed than bills were loaded, the whole operation fails before the
        // entities are saved. For example, 3 ids where one bill was already scheduled give a count
        // of 2.
        if (result.length < 1 || result[0] != ids.size()) {
            throw new KDBizException(ResManager.loadKDString("免排程付款失败，排程单状态不全为“待排程”。",
                "PayScheBillOneKeyScheService_0", "tmc-psd-business", new Object[0]));
        }
        // Saves the other fields set above. It runs after the check, so none of them are saved
        // when the check throws.
        SaveServiceHelper.update(dynamicObjects);
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        // Runs the schedule bill's pay operation on every bill id of this batch. Only a successful
        // result is logged; a failed result is not raised here.
        Object[] idArr = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue)
            .toArray();
        OperationResult result = TmcOperateServiceHelper.execOperate("pay", "psd_schedulebill",
            idArr, OperateOption.create());
        if (result.isSuccess()) {
            logger.info("一键排程付款操作下推成功的排程单ID为：{}",
                LoggerPrintHelper.printCollectionLogger(result.getSuccessPkIds()));
        }
    }

}
