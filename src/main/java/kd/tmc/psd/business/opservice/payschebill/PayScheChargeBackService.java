/*
 * Charges back payment schedule bills. process backs up each bill's fields, marks it charged back
 * and moves its scheduled and draft amounts back into the balance. It clears the bill's draft and
 * batch, and collects the draft locks and the occupied receipt bills to release. Bills sharing a
 * batch with a charged-back bill are loaded: a lone remaining member loses its batch number, and
 * all remaining members are rescheduled. afterProcess passes the collected backups, locks, entry
 * map, batch map, receipt records, reason and delete mode to a distributed transaction service.
 * The instance fields carry this state from process to afterProcess, so process must run first on
 * the same instance.
 */
package kd.tmc.psd.business.opservice.payschebill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.dtx.model.PayScheChargeBackDtxModel;
import kd.tmc.psd.business.dtx.param.PayScheChargeBackDtxParam;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockSubInfo;
import kd.tmc.psd.business.service.paysche.data.DraftLockInfo;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.helper.LoggerPrintHelper;
import kd.tmc.psd.common.helper.PsdParameterHelper;

/**
 * 付款排程单退单
 * 1、修改“排程状态”为已退单
 * 2、释放占用的票据信息
 * 3、同批次的分期单据重新排程
 *
 */
public class PayScheChargeBackService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(PayScheChargeBackService.class);

    /**
     * key：结算明细id
     * value：下标0 = 付款单id、下标1 = 付款单明细id
     */
    private Map<Long, List<Long>> entryMap = new HashMap<>();

    //同批次中需重新排程的单据，key：单据id，value：原批次号
    private Map<Object, String> sameBatchNumBillMap = new HashMap<>(16);

    /**
     * 待释放的票据锁定信息
     */
    List<DraftLockInfo> draftAmountLockInfos = new ArrayList<>(10);

    /**
     * 退单之前备份的数据，key：单据id
     */
    Map<Long, PayScheChargeBackDtxModel> backUpMap = new HashMap<>(16);

    /**
     * One record per distinct receipt bill occupied by a scheduled bill, with isUsed false. The
     * occupier is identified by batch number when the bill has one, otherwise by the bill's own
     * id.
     */
    private List<JSONObject> releaseReceiveBills = new ArrayList<>(16);
    /**
     * Built in step with releaseReceiveBills, with the same keys but isUsed true, and passed to
     * the transaction as the callback list.
     */
    private List<JSONObject> callbackReceiveBills = new ArrayList<>(16);
    @Override
    public List<String> getSelector() {

        // Adds every field that the charge-back reads, resets or backs up, including the
        // settlement entry fields and the master-data flag used to filter draft locks.
        List<String> selector = super.getSelector();
        selector.add("schedulstatus");
        selector.add("scheduleeditnum");
        selector.add("expectdate");
        selector.add("currency");
        selector.add("fundflowitem");       // 资金流向项目
        selector.add("amount");
        selector.add("settletype");
        selector.add("acctbank");
        selector.add("paymentchannel");     // 支付渠道
        selector.add("draftamt");
        selector.add("draftpaymethod");     // 票据支付方式
        selector.add("draftsettletype");
        selector.add("draftno");
        selector.add("applyamt");
        selector.add("balanceamt");
        selector.add("schedulstatus");
        selector.add("payid");
        selector.add("payentryid");
        selector.add("sourcebillid");
        selector.add("sourcebilltype");
        selector.add("sourcebillentryid");
        selector.add("acctbanktype");
        selector.add("scheduletotalamt");
        selector.add("paymentno");          //单据编号
        selector.add("draftpaystatus");
        selector.add("paybillstatus");
        selector.add("nopayamt");
        selector.add("batchnum");           //分期会生成批次号
        selector.add("entrys");             //结算明细
        selector.add("e_payid");             //结算明细
        selector.add("e_payentryid");             //结算明细
        selector.add("e_billtype");             //结算明细
        selector.add("paycurrency");        //支付币种
        selector.add("draftpaychannel");  //票据支付渠道
        selector.add("exchangerate");
        selector.add("exratetable");
        selector.add("draftno");
        selector.add("waitpayamt");
        selector.add("transferpost");//过账标识
        selector.add("isbilldibs");//是否单据占票
        selector.add("dibsbalance");//占用的收票单据

        selector.add("id");
        selector.add("e_id");  // 结算明细id

        selector.add("e_batchnum");





        selector.add("ismasterdata");//应付排程单是否主数据
        /**
         * 票据结算信息，用于释放占用的票据
         */
        selector.add("draftinfoentry");
        // Draft settlement subfields are named in "entry.field" form, so each row handed to
        // PayScheHelper.getReleaseLockInfo carries its transfer amount, draft and log id.
        selector.add(String.format("%s.%s", "draftinfoentry", "de_transferamt"));
        selector.add(String.format("%s.%s", "draftinfoentry", "de_draftinfo"));
        selector.add(String.format("%s.%s", "draftinfoentry", "de_draftlogid"));
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        //退单单据的批次号
        Set<String> batchNums =
                Arrays.stream(dataEntities)
                        .filter(v -> EmptyUtil.isNoEmpty(v.getString("batchnum")))
                        .map(v -> v.getString("batchnum")).collect(Collectors.toSet());

        //查询同批次的其他排程单
        List<Object> selectIds = Arrays.stream(dataEntities)
                .map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // Finds the other bills sharing a batch with any charged-back bill, excluding the
        // charged-back bills themselves; bills without a batch number add nothing to batchNums.
        DynamicObject[] sameBatchNumBills = TmcDataServiceHelper.load(
                "psd_schedulebill",
                "batchnum",
                new QFilter[]{
                        new QFilter("id", "not in", selectIds),
                        new QFilter("batchnum", "in", batchNums)});

        //加载完整的同批次单据数据，用于重新排程
        List<Object> sameBatchNumBillIds = Arrays.stream(sameBatchNumBills)
                .map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // The first load only yields ids, so the bills are reloaded by id with the full entity
        // type. Since the array variable is reassigned, grouping, draft collection and
        // rescheduling below all use the complete objects.
        sameBatchNumBills = TmcDataServiceHelper.load(
                sameBatchNumBillIds.toArray(),
                EntityMetadataCache.getDataEntityType("psd_schedulebill"));
        //按批次号分组
        Map<String, List<DynamicObject>> sameBatchNumBillsIndex = Arrays.stream(sameBatchNumBills)
                .collect(Collectors.groupingBy(v -> v.getString("batchnum")));

        // Remaining batch members whose batch number is cleared below; they are saved after the
        // charged-back bills.
        List<DynamicObject> waitSaveObjs = new ArrayList<>(16);
        // Tracks receipt bills already recorded, so several charged-back bills occupying the same
        // receipt bill produce only one release record and one rollback record.
        Set<Long> receiveBillIds = new HashSet<>(dataEntities.length);
        for (DynamicObject payScheBill : dataEntities) {
            Boolean isBillBids = payScheBill.getBoolean("isbilldibs");//是否单据占票
            DynamicObject receiveBill = (DynamicObject)payScheBill.get("dibsbalance");

            // Only bills in the scheduled state give up draft locks and receipt occupation; bills
            // in other states skip this block but are still backed up and charged back.
            if (ScheStatusEnum.YETSCHEDULE.getValue().equals(payScheBill.getString("schedulstatus"))) {
                //获得占用的票据信息
                DraftLockInfo draftLockInfo = obtainDraftInfo(payScheBill);
                if (null != draftLockInfo) {
                    draftAmountLockInfos.add(draftLockInfo);
                }
                // A record is made only when the bill occupies a whole receipt bill and that
                // receipt bill has not been recorded yet in this call.
                if(isBillBids && EmptyUtil.isNoEmpty(receiveBill) && !receiveBillIds.contains(receiveBill.getLong("id"))){
                    Long receiveId = receiveBill.getLong("id");
                    JSONObject object = new JSONObject();
                    object.put("receiveBillId",receiveBill.get("id"));
                    object.put("isUsed",false);
                    // For example, a bill in batch B1 records batchNum B1, while a bill without a
                    // batch records usesourcebill set to its own id.
                    String batchNum = payScheBill.getString("batchnum");
                    if(StringUtils.isNotEmpty(batchNum)){
                        object.put("batchNum",batchNum);
                    }else{
                        object.put("usesourcebill",payScheBill.getLong("id"));
                    }
                    releaseReceiveBills.add(object);
                    JSONObject rollback = new JSONObject();
                    rollback.put("receiveBillId",receiveBill.get("id"));
                    rollback.put("isUsed",true);
                    if(StringUtils.isNotEmpty(batchNum)){
                        rollback.put("batchNum",batchNum);
                    }else{
                        rollback.put("usesourcebill",payScheBill.getLong("id"));
                    }
                    callbackReceiveBills.add(rollback);
                    receiveBillIds.add(receiveId);
                }
            }

            //退单前备份
            DynamicObject clonePayScheBill = TmcDataServiceHelper.clone(payScheBill);
            PayScheChargeBackDtxModel payScheChargeBackDtxModel = obtainChargeBackDtxModel(clonePayScheBill);
            backUpMap.put(payScheBill.getLong("id"), payScheChargeBackDtxModel);

            //状态已退单
            payScheBill.set("schedulstatus", ScheStatusEnum.YETCHARGEBACK.getValue());
            payScheBill.set("draftno", null);
            // Everything scheduled returns to the balance: with balance 100, amount 300 and draft
            // 200, balance becomes 600 and amount and draft become 0. The waiting amount is reset
            // to the full applied amount.
            payScheBill.set("balanceamt", payScheBill.getBigDecimal("balanceamt")
                    .add(payScheBill.getBigDecimal("amount").add(payScheBill.getBigDecimal("draftamt"))));
            payScheBill.set("amount", new BigDecimal(0));
            payScheBill.set("draftamt",new BigDecimal(0));
            payScheBill.set("waitpayamt",payScheBill.getBigDecimal("applyamt"));

            //记录结算明细对应的付款单
            DynamicObjectCollection entrys = payScheBill.getDynamicObjectCollection("entrys");
            // Maps each settlement entry id to a fixed-size list of payment bill id and payment
            // entry id; a repeated entry id overwrites the earlier value.
            for (DynamicObject entry : entrys) {
                //付款单id和付款单明细id
                entryMap.put(entry.getLong("id"),
                        Arrays.asList(entry.getLong("e_payid"), entry.getLong("e_payentryid")));
            }

            //重新排程
            String batchnum = payScheBill.getString("batchnum");
            // Null when the bill has no batch number or no other bill shares its batch.
            List<DynamicObject> sameBatchNumBillList = sameBatchNumBillsIndex.get(batchnum);

            //同批次仅剩一张单据时，清空其批次号
            if (!CollectionUtils.isEmpty(sameBatchNumBillList) && sameBatchNumBillList.size() == 1) {
                DynamicObject sameBatchNumBill = sameBatchNumBillList.get(0);
                //记录该单据的原批次号
                sameBatchNumBillMap.put(sameBatchNumBill.getPkValue(), batchnum);
                //清空批次号
                sameBatchNumBill.set("batchnum", null);
                waitSaveObjs.add(sameBatchNumBill);
            }

            //解锁批次（清空批次号）
            payScheBill.set("batchnum", null);

            logger.info("执行退单操作，对应的单据ID:{}", payScheBill.getPkValue());

        }

        //收集同批次单据占用的票据信息
        for (DynamicObject payScheBill : sameBatchNumBills) {
            //获得占用的票据信息
            DraftLockInfo draftLockInfo = obtainDraftInfo(payScheBill);
            if (null != draftLockInfo) {
                draftAmountLockInfos.add(draftLockInfo);
            }
        }

        //只保留需要释放的票据锁定信息
        List<DraftLockInfo> filterDraftLockInfs = new ArrayList<>(draftAmountLockInfos.size());
        // Every master-data lock is kept. A non-master lock is kept only if it has no batch number
        // and its bill is not in sameBatchNumBillMap. In practice, that means charged-back bills
        // that had no batch; a lone member is excluded by the map, and batched bills are excluded
        // by their batch number.
        for (DraftLockInfo draftAmountLockInfo : draftAmountLockInfos) {
            String batchNum = draftAmountLockInfo.getBatchNum();
            //判断该单据是否是主数据
            Boolean isMasterData = draftAmountLockInfo.getMasterData();
            //如果该单据的批号是空的，且不是同批次的分期单，并且该单据不是主数据，则该单据的票据信息需要释放
            if ((StringUtils.isEmpty(batchNum)
                    && !sameBatchNumBillMap.containsKey(draftAmountLockInfo.getSourceBillId())) && !isMasterData) {
                filterDraftLockInfs.add(draftAmountLockInfo);
            } else if (isMasterData) {
                //主数据单据的票据信息需要释放
                filterDraftLockInfs.add(draftAmountLockInfo);
            }
        }
        // The field's contents are replaced in place, so afterProcess passes only the filtered
        // locks.
        draftAmountLockInfos.clear();
        draftAmountLockInfos.addAll(filterDraftLockInfs);
        logger.info("待释放的票据:{}", LoggerPrintHelper.printCollectionLogger(draftAmountLockInfos));
        // Charged-back bills are saved first, then the remaining members whose batch number was
        // cleared.
        SaveServiceHelper.save(dataEntities);
        SaveServiceHelper.save(waitSaveObjs.toArray(new DynamicObject[waitSaveObjs.size()]));
        //需要重新排程分期
        if (sameBatchNumBills.length > 0) {
            PayScheBillAfreshScheService psbass = new PayScheBillAfreshScheService();
            psbass.setStatus(ScheStatusEnum.NOSCHEDULE.getValue());
            //设置退单标识
            psbass.setChargeBack(true);
            psbass.process(sameBatchNumBills);
        }

    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        // The company of the first bill decides the delete setting for every bill in the call.
        Long pkId = dataEntities[0].getDynamicObject("company").getLong("id");
        // An operation variable of "1" marks an entrusted charge-back, which always uses
        // chargeback.
        String isEntrustChargeBack = this.operationVariable.getOrDefault("isEntrustChargeBack", "0");
        String chargeBackSet = PsdParameterHelper.getAppStringParameter(pkId, "chargebackset");
        //委托退单或未配置退单删除方式时，使用chargeback
        if ("1".equals(isEntrustChargeBack) || EmptyUtil.isEmpty(chargeBackSet)) {
            chargeBackSet = "chargeback";
        }
        List<Object> ids = Arrays.stream(dataEntities)
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());
        // The session is bound to the tmc database route. Registration happens inside a new local
        // transaction, and the commit follows after that transaction block closes.
        ECSession ecSession = DtxFactory.createEC("psd_payschechargeback");
        ecSession.setDbRoute(DBRoute.of("tmc"));
        //获取退单原因
        Map<String, String> operationVariable = getOperationVariable();
        // Missing operation variables or a missing reason give an empty string.
        String backReason = Optional.ofNullable(operationVariable).map(o -> o.get("backreason")).orElse("");
        try (TXHandle h = TX.requiresNew()) {
            ecSession.begin();
            PayScheChargeBackDtxParam param = new PayScheChargeBackDtxParam();
            param.setIds(ids);
            param.setBackUpMap(backUpMap);
            param.setDraftAmountLockInfos(draftAmountLockInfos);
            param.setSameBatchNumBillMap(sameBatchNumBillMap);
            param.setEntryMap(entryMap);
            param.setChargeBackDelType(chargeBackSet);
            param.setReleaseReceiveBills(releaseReceiveBills);
            param.setCallbackReceiveBills(callbackReceiveBills);
            param.setBackReason(backReason);
            // The parameter carries the backups, filtered locks, batch map, entry map, delete
            // mode, receipt records and reason gathered in process.
            ecSession.register("tmc", "psd",
                    "payScheBillChargeBackDtxService", param,
                    "payschechargeback", "");
        } catch (Throwable e) {
            // Any failure during begin or registration triggers a rollback attempt; a rollback
            // failure is only logged, so the original error is the one rethrown.
            try {
                ecSession.rollback();
            } catch (Exception exception) {
                logger.error("付款排程单退单分布式事务处理回滚失败:\n", exception);
            }
            throw e;
        }
        // The commit runs outside the try-with-resources block, after the local transaction handle
        // has closed. A commit failure is logged and not rethrown, so afterProcess returns
        // normally.
        try {
            ecSession.commit();
        } catch (Exception e) {
            logger.error("付款排程单退单分布式事务处理提交失败:", e);
        }
    }



    /**
     * 获得占用的票据信息
     */
    public DraftLockInfo obtainDraftInfo(DynamicObject payScheBill) {
        // Builds a lock record with the bill's master-data flag, batch number, id, entity name and
        // bill number, plus one release sub-record per draft row; it never returns null.
        DraftLockInfo draftLockInfo = new DraftLockInfo();
        //判断票据支付方式
        String draftPayMethod = payScheBill.getString("draftpaymethod");
        // Only the pay method "draftbook" sets the flag passed to
        // PayScheHelper.getReleaseLockInfo.
        boolean isDraftBook = "draftbook".equals(draftPayMethod);
        draftLockInfo.setMasterData(payScheBill.getBoolean("ismasterdata"));
        draftLockInfo.setBatchNum(payScheBill.getString("batchnum"));
        draftLockInfo.setSourceBillId(payScheBill.getLong("id"));
        draftLockInfo.setSourceBillType(payScheBill.getDataEntityType().getName());
        draftLockInfo.setBizBillNo(payScheBill.getString("billno"));
        //占用的票据结算信息，为空时按票据号查询票据
        List<DynamicObject> draftCol = payScheBill.getDynamicObjectCollection("draftinfoentry");
        boolean isOld = false;
        // With no draft settlement rows, draft ids are taken from draftno via fbasedataid, and
        // their id and amount are queried from cdm_draftbillf7. isOld tells getReleaseLockInfo
        // that the rows come from this query.
        if (EmptyUtil.isEmpty(draftCol)) {
            DynamicObjectCollection draftnos = payScheBill.getDynamicObjectCollection("draftno");
            List<Long> draftnoIds = draftnos.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            DynamicObjectCollection draftArr = QueryServiceHelper.query("cdm_draftbillf7",
                    "id,amount", new QFilter[]{new QFilter("id", "in", draftnoIds)});
            draftCol = new ArrayList<>(draftArr);
            isOld = true;
        }
        List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(8);
        for (DynamicObject draftInfo : draftCol) {
            //生成释放锁定信息
            DraftAmountLockSubInfo draftAmountLockInfo = PayScheHelper.getReleaseLockInfo(payScheBill, isDraftBook, false, draftInfo, isOld);
            draftAmountLockSubInfoList.add(draftAmountLockInfo);
        }
        // Sub-records are appended to the list held by the record; with no drafts, that list stays
        // as created.
        draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
        return draftLockInfo;
    }

    /**
     * 备份退单前的字段值
     */
    private PayScheChargeBackDtxModel obtainChargeBackDtxModel(DynamicObject payScheBill) {
        // Captures each field that process changes on the bill: status, draft, batch, amount,
        // draft amount, balance and waiting amount. It is called with the clone taken before those
        // changes.
        PayScheChargeBackDtxModel payScheChargeBackDtxModel = new PayScheChargeBackDtxModel();
        payScheChargeBackDtxModel.setSchedulStatus(payScheBill.getString("schedulstatus"));
        payScheChargeBackDtxModel.setDraftNo(payScheBill.get("draftno"));
        payScheChargeBackDtxModel.setBatchNum(payScheBill.get("batchnum"));
        payScheChargeBackDtxModel.setAmount(payScheBill.get("amount"));
        payScheChargeBackDtxModel.setDraftAmt(payScheBill.get("draftamt"));
        payScheChargeBackDtxModel.setBalanceAmt(payScheBill.get("balanceamt"));
        payScheChargeBackDtxModel.setWaitPayAmt(payScheBill.get("waitpayamt"));
        return payScheChargeBackDtxModel;
    }

}
