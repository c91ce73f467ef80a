/*
 * Builds deletion records for payment schedule bills and hands them to a distributed transaction
 * for release. getSelector widens the fields loaded for each bill, and process does nothing.
 * afterProcess turns each non-empty bill into a PayScheDelDtxModel holding its id and two split
 * flags, and adds it to the shared delDtxModels list. It then registers the list with an EC
 * session inside a new transaction and commits it.
 */
package kd.tmc.psd.business.opservice.payschebill;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.dtx.model.PayScheDelDtxModel;
import kd.tmc.psd.business.dtx.param.PayScheDelDtxParam;

public class PayScheDelService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(PayScheChargeBackService.class);


    /**
     * Collects one model per non-empty bill in afterProcess; the whole list becomes the
     * transaction parameter.
     */
    List<PayScheDelDtxModel> delDtxModels = new ArrayList<>(10);
    @Override
    public List<String> getSelector() {
        // Extends the parent's field list so bills arrive with status, amount, payment, source and
        // split fields loaded.
        List<String> selector = super.getSelector();
        selector.add("schedulstatus");
        selector.add("scheduleeditnum");
        selector.add("expectdate");
        selector.add("currency");
        selector.add("fundflowitem");
        selector.add("amount");
        selector.add("settletype");
        selector.add("acctbank");
        selector.add("paymentchannel");
        selector.add("draftamt");
        selector.add("draftpaymethod");
        selector.add("draftsettletype");
        selector.add("draftno");
        selector.add("applyamt");
        selector.add("balanceamt");
        selector.add("payid");
        selector.add("payentryid");
        selector.add("sourcebillid");
        selector.add("sourcebilltype");
        selector.add("sourcebillentryid");
        selector.add("acctbanktype");
        selector.add("scheduletotalamt");
        selector.add("paymentno");
        selector.add("draftpaystatus");
        selector.add("paybillstatus");
        selector.add("nopayamt");
        selector.add("batchnum");
        selector.add("entrys");
        selector.add("e_payid");
        selector.add("e_payentryid");
        selector.add("e_billtype");
        selector.add("paycurrency");
        selector.add("draftpaychannel");
        selector.add("exchangerate");
        selector.add("exratetable");
        selector.add("draftno");
        selector.add("waitpayamt");
        selector.add("transferpost");
        selector.add("issplit");
        selector.add("isexistchangedate");
        selector.add("splitno");
        selector.add("prescheduleid");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
       //什么业务逻辑都不做，只生成相关释放数据
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        //生成数据
        for (DynamicObject payScheBill : dataEntities) {
            // Empty entries are skipped, so the model list can be shorter than dataEntities.
            if (!EmptyUtil.isEmpty(payScheBill)) {
                PayScheDelDtxModel delDtxModel = new PayScheDelDtxModel();
                delDtxModel.setPayScheId(payScheBill.getLong("id"));
                //是否是拆分单据
                boolean isSplit = Optional.ofNullable(payScheBill.getString("splitno"))
                        .map(EmptyUtil::isNoEmpty).orElseGet(() -> Boolean.FALSE);
                // isSplit is true only when splitno is non-null and EmptyUtil sees it as
                // non-empty; a null splitno falls through orElseGet to false.
                delDtxModel.setSplit(isSplit);

                // issplit is read as its own flag, so it is stored apart from the splitno-based
                // flag.
                boolean isDiffSplit = payScheBill.getBoolean("issplit");
                delDtxModel.setDiffSplit(isDiffSplit);
                delDtxModels.add(delDtxModel);
            }
        }
        // The session is named psd_payschedelete and routed to the tmc database.
        ECSession ecSession = DtxFactory.createEC("psd_payschedelete");
        ecSession.setDbRoute(DBRoute.of("tmc"));
        // requiresNew wraps begin and register in a separate transaction, which try-with-resources
        // closes before commit is reached.
        try (TXHandle h = TX.requiresNew()) {
            ecSession.begin();
            PayScheDelDtxParam param = new PayScheDelDtxParam();
            param.setDtxParam(delDtxModels);
            // The release work runs in the psd service payScheBillDelDtxService under operation
            // payschedelete, with the collected models as its parameter.
            ecSession.register("tmc", "psd", "payScheBillDelDtxService", param, "payschedelete", "");
        } catch (Throwable throwable) {
            // A rollback error is only logged, so the original throwable from begin or register is
            // still rethrown.
            try {
                ecSession.rollback();
            } catch (Exception e) {
                logger.error("付款排程单删除分布式事务处理回滚失败:\n", e);
            }
            throw throwable;
        }

        // Commit runs only after registration succeeded; a commit exception is logged and not
        // propagated.
        try {
            ecSession.commit();
        } catch (Exception e) {
            logger.error("付款排程单删除分布式事务处理提交失败:", e);
        }
    }
}
