/*
 * Keeps payment-schedule bills (psd_schedulebill) in step with payment bills (cas_paybill) for the
 * pay, cancel-pay, sync, charge-back and bill-return flows. The pay, cancel-pay and sync calls all
 * run through synPayInfo2PaySche: it loads the payment bills and the schedule bills whose entries
 * point at them, writes status, number and unpaid amounts onto the schedule bills, and saves them
 * through doSaveOp. That save reports failure as a list of results rather than throwing.
 * backPayBill splits each affected schedule bill into a cash part and a draft part. It records
 * every changed field name, snapshots the prior values into the distributed cache under
 * CACHE_KEY_BACKBILL plus the payment bill id, and saves in a separate transaction. It then moves
 * the draft lock from the payment bill to a schedule bill. backPayBillRollBack and the failure
 * paths replay that cache entry to undo both steps.
 */
package kd.tmc.psd.business.service.paysche.rpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcCacheHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockSubInfo;
import kd.tmc.psd.business.service.paysche.data.DraftLockInfo;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayBillBackRequest;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayBillBackResult;
import kd.tmc.psd.business.service.paysche.rpc.bean.PaySchBackCacheInfo;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayScheRpcResult;
import kd.tmc.psd.business.service.paysche.rpc.bean.RpcStatus;
import kd.tmc.psd.business.service.paysche.service.DraftLockServiceHelper;
import kd.tmc.psd.business.utils.CombineUtil;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.enums.SettleMentTypeEnum;
import kd.tmc.psd.common.helper.LoggerPrintHelper;

/**
 * Serves both as the PayScheRpcApi implementation and, through execute, as an eventual-consistency
 * service. Its only static state is the logger, the op codes and the field selector; each call
 * passes its data between methods through locals and the cache.
 */
public class PayScheRpcApiImpl extends EventualConsistencyService implements PayScheRpcApi {
    private static Log logger = LogFactory.getLog(PayScheRpcApiImpl.class);
    /**
     * These op codes select the status rule in synPayInfo2PaySche: cancel sets PAYING, pay sets
     * YETPAY, and synPaySche leaves schedulstatus as it is.
     */
    private static String OP_CANCELPAY = "cancelPay";
    private static String OP_SYNPAYSCHE = "synPaySche";
    private static String OP_PAY = "pay";

    /**
     * The full key is this prefix followed directly by the payment bill id. setCacheData stores
     * entries for 300 seconds, so a rollback requested after that finds no entry and returns
     * without doing anything.
     */
    private static final String CACHE_KEY_BACKBILL = "TMC:PSD:BACKBILL:";

    /**
     * Header fields loaded by chargeBack and by the first schedule-bill query in
     * synPayInfo2PaySche. That query only uses the result's ids and then reloads the bills in
     * full.
     */
    private static String[] SELECTOR = {
            "acctbanktype",
            "acctbank",
            "currency",
            "srcpaytotalamt",
            "sourcebillid",
            "sourcebilltype",
            "company",
            "billno",
            "payid",
            "payentryid",
            "schedulstatus",
            "nopayamt",
            "draftnopayamt",
            "checkamt",
            "paymentno",
            "paybillstatus"
    };

    /**
     * Expects a JSON object whose "payBillIds" value is itself a JSON array string of ids, plus an
     * optional "status". Returns the JSON of doSaveOp's result list, which is empty when the save
     * succeeded.
     */
    @Override
    public String cancelPay(String payBillIdListJson) {
        logger.info("开始执行取消付款操作: {}", payBillIdListJson);
        return synPayInfo2PaySche(payBillIdListJson, OP_CANCELPAY);
    }

    /**
     * Same input and output as cancelPay. It copies bill numbers, status and unpaid amounts onto
     * the schedule bills but never changes their schedulstatus.
     */
    @Override
    public String synPaySche(String payBillIdListJson) {
        logger.info("开始执行付款操作: {}", payBillIdListJson);
        return synPayInfo2PaySche(payBillIdListJson, OP_SYNPAYSCHE);
    }

    /**
     * Same as synPaySche, and additionally marks a schedule bill YETPAY once every payment bill
     * linked through its "paybill" entries is stored as PAYED.
     */
    @Override
    public String pay(String payBillIdListJson) {
        logger.info("开始执行付款操作: {}", payBillIdListJson);
        return synPayInfo2PaySche(payBillIdListJson, OP_PAY);
    }

    /**
     * True only while some schedule bill still has an entry that links this id with type
     * "paybill". Once buildCancelPay retypes such entries to "schebill", the same id no longer
     * matches.
     */
    @Override
    public boolean isSchePayBill(Long payBillId) {
        return TmcDataServiceHelper.exists("psd_schedulebill",
                new QFilter[]{new QFilter("entrys.e_payid", QCP.equals, payBillId), new QFilter("entrys.e_billtype", QCP.equals, "paybill")});
    }

    /**
     * 退单
     */
    @Override
    public void chargeBack(String payBillIdListJson) {
        // Parses the same two-level JSON as cancelPay. It matches schedule bills on the header
        // field payid, not on entry rows, and ignores any status value in the input.
        logger.info("开始执行退单操作: {}", payBillIdListJson);
        // 1. 取消付款一样的方式
        Map<String, String> params = JSON.parseObject(payBillIdListJson, new TypeReference<Map<String, String>>() {
        });
        List<Long> payBillIdList = JSON.parseObject(params.get("payBillIds"), new TypeReference<List<Long>>() {
        });
        // 2. 处理排程数据-排程状态走已退单

        DynamicObject[] payScheBills = TmcDataServiceHelper.load("psd_schedulebill",
                String.join(",", SELECTOR),
                new QFilter[]{new QFilter("payid", QCP.in, payBillIdList)});
        // Sets each bill to the charged-back status and clears every header link to the payment,
        // so later lookups by payid stop finding it.
        for (DynamicObject payScheBill : payScheBills) {
            payScheBill.set("schedulstatus", ScheStatusEnum.YETCHARGEBACK.getValue());
            payScheBill.set("paymentno",null);
            payScheBill.set("paybillstatus",null);
            payScheBill.set("payentryid",null);
            payScheBill.set("payid",null);
        }
        // doSaveOp never throws. A non-empty list means the whole save was rolled back; every
        // entry carries the same message, so the first one is rethrown to the caller.
        List<PayScheRpcResult> resultList = doSaveOp(payScheBills);
        if (!resultList.isEmpty()) {
            throw new KDBizException(resultList.get(0).getErrMsg());
        }
    }

    /**
     * Delegates with an empty reason and a null amount map. Because the map is null, no new
     * schedule bill is ever switched to the charge-back state on this path.
     */
    @Override
    public String backPayBill(Long backPayBillId, String payBillType, List<Long> draftIds, List<Long> schDataIdList) {
        return backPayBill(backPayBillId, payBillType, draftIds, schDataIdList, "", null);
    }

    /**
     * Unpacks a PayBillBackRequest JSON. getBackPayAmount maps a schedule bill id to the amount
     * being returned, which backPayBill compares against that bill's applyamt.
     */
    @Override
    public String backPayBillRollBackSchedule(String parameters) {
        PayBillBackRequest receive = JSON.parseObject(parameters, PayBillBackRequest.class);
        Long backPayBillId = receive.getBackPayBillId();
        String payBillType = receive.getPayBillType();
        List<Long> draftIds = receive.getDraftIds();
        List<Long> schDataIdList = receive.getSchDataIdList();
        String reason = receive.getReason();
        Map<Long, BigDecimal> backPayAmount = receive.getBackPayAmount();
        return backPayBill(backPayBillId, payBillType, draftIds, schDataIdList, reason, backPayAmount);
    }

    /**
     * Processes a returned payment bill in order: optionally release drafts, split or cancel each
     * schedule bill, cache the old values, save in its own transaction, then relock drafts. It
     * returns a PayBillBackResult JSON holding either an error message or the old and new schedule
     * bill ids.
     */
    private String backPayBill(Long backPayBillId, String payBillType, List<Long> draftIds, List<Long> schDataIdList, String reason, Map<Long, BigDecimal> backPayAmount) {
        logger.info(String.format("【排程付款单退单】付款单id：{%s}，付款单类型:{%s}，票据id：{%s}，排程单id：{%s}", backPayBillId, payBillType, LoggerPrintHelper.printCollectionLogger(draftIds), LoggerPrintHelper.printCollectionLogger(schDataIdList)));
        DynamicObject[] paySchDataArr = TmcDataServiceHelper.load(schDataIdList.toArray(), MetadataServiceHelper.getDataEntityType("psd_schedulebill"));

        // 释放排程单的票据信息
        if (EmptyUtil.isNoEmpty(paySchDataArr)) {
            // Only the first loaded schedule bill decides this step. If it holds no drafts in
            // draftno but the caller passed draft ids, the drafts locked by the payment bill are
            // released instead of being relocked later.
            DynamicObject paysche = paySchDataArr[0];
            String draftPayMethod = paysche.getString("draftpaymethod");
            boolean isDraftBook = "draftbook".equals(draftPayMethod);
            DynamicObjectCollection drafts = paysche.getDynamicObjectCollection("draftno");
            if (EmptyUtil.isEmpty(drafts) && EmptyUtil.isNoEmpty(draftIds)) {
                List<DraftLockInfo> releaseDraftInfos = new ArrayList<>(8);
                DynamicObject payBill = BusinessDataServiceHelper.loadSingle(backPayBillId, "cas_paybill");
                DraftLockInfo draftLockInfo = new DraftLockInfo();
                // 源单id
                draftLockInfo.setSourceBillId(payBill.getLong("id"));
                // 源单类型
                draftLockInfo.setSourceBillType(payBill.getDataEntityType().getName());
                draftLockInfo.setBizBillNo(payBill.getString("billno"));
                List<DynamicObject> draftInfoEntrys = payBill.getDynamicObjectCollection("cas_draftinfo");
                boolean isOld = false; // 是否是旧付款单
                // With no draft-info rows, the payment bill is treated as old-style. Its drafts
                // are then read from the draftbill base-data field, and id and amount are queried
                // from cdm_draftbillf7, so PayScheHelper receives rows of either shape.
                if (EmptyUtil.isEmpty(draftInfoEntrys)) {
                    // 旧付款单，按付款单的票据字段查询票据
                    isOld = true;
                    DynamicObjectCollection draftbills = payBill.getDynamicObjectCollection("draftbill");
                    Set<Long> needLockDraftIds = new HashSet<>();
                    draftbills.stream().filter(o -> (o.getDynamicObject("fbasedataid") != null)).forEach(o -> {
                        needLockDraftIds.add(o.getDynamicObject("fbasedataid").getLong("id"));
                    });
                    DynamicObjectCollection draftArr = QueryServiceHelper.query("cdm_draftbillf7","id,amount", new QFilter[]{new QFilter("id", QCP.in, needLockDraftIds)});
                    draftInfoEntrys = new ArrayList<DynamicObject>(draftArr);
                }
                List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<DraftAmountLockSubInfo>(8);
                for (DynamicObject draftInfo : draftInfoEntrys) {
                    DraftAmountLockSubInfo draftAmountLockSubInfo = PayScheHelper.getReleaseLockInfo(payBill, isDraftBook, false,
                            draftInfo, isOld);
                    draftAmountLockSubInfoList.add(draftAmountLockSubInfo);
                }
                if (EmptyUtil.isNoEmpty(draftAmountLockSubInfoList)) {
                    draftLockInfo.setLockSubInfoList(draftAmountLockSubInfoList);
                    releaseDraftInfos.add(draftLockInfo);
                }
                if (!CollectionUtils.isEmpty(releaseDraftInfos)) {
                    DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();
                    draftLockServiceHelper.releaseOrLockDraft(releaseDraftInfos);
                }
                // Clearing the caller's list in place makes setCacheData skip the draft fields and
                // skips the relock step below. The list passed in must therefore be modifiable.
                draftIds.clear();
            }
        }

        PayBillBackResult payBillBackResult = new PayBillBackResult();
        // 需要执行退单操作（或者是释放票据关联）的排程单
        List<DynamicObject> needCancelPayList = new ArrayList<>(2);
        // 旧排程单数据
        List<DynamicObject> oldPsySchDataList = new ArrayList<>(2);
        // 新排程单数据
        List<DynamicObject> newPsySchDataList = new ArrayList<>(2);
        // 满足退单条件的新排程单数据
        List<DynamicObject> changeStatusNewPaySch = new ArrayList<>(2);

        // 需要缓存的字段
        List<String> needCacheFiledList = new ArrayList<>(10);
        // 需要调用批量保存（这两个列表会包含上面部分列表）
        List<DynamicObject> needUpdateList = new ArrayList<>(2);

        // Reserves one id per loaded schedule bill in advance. index advances only when a bill is
        // actually split, so split bills take ids in order and any ids left over go unused.
        long[] newPkIds = null;
        if (EmptyUtil.isNoEmpty(paySchDataArr) && paySchDataArr.length > 0) {
            newPkIds = DB.genLongIds(EntityMetadataCache.getDataEntityType("psd_schedulebill").getAlias(), paySchDataArr.length);
        }
        int index = 0;
        Long curLoginOrg = RequestContext.get().getOrgId();
        // A single new batch number is shared by every old bill that keeps a batch in the
        // draft-payment branch below.
        String newBatchNum = CombineUtil.generateCombineNum(curLoginOrg);
        for (DynamicObject paySchData : paySchDataArr) {
            // 排程单的申请金额，用于判断是否需要走退单之外的逻辑
            BigDecimal applyAmount = paySchData.getBigDecimal("applyamt");
            // 付款申请批次
            String batchNum = paySchData.getString("batchnum");
            // 先复制原始数据
            DynamicObject oldPaySchData = TmcDataServiceHelper.clone(paySchData);
            // 克隆原数据识别不出来为旧数据
            oldPaySchData.set("id", paySchData.getPkValue());
            oldPsySchDataList.add(oldPaySchData);
            // 克隆一份数据配置新数据
            DynamicObject newPaySchData;
            // 排程金额
            BigDecimal amount = paySchData.getBigDecimal("amount");
            BigDecimal draftAmount = paySchData.getBigDecimal("draftamt");
            // 排程金额或者票据金额都不为0，才需要拆单
            if (new BigDecimal(0).compareTo(amount) == 0 || new BigDecimal(0).compareTo(draftAmount) == 0) {
                logger.info(String.format("【排程付款单退单】排程单只排款或只排票，无需拆单，直接退回，排程单id：{%s}", paySchData.getPkValue()));
                needCancelPayList.add(paySchData);
                needUpdateList.add(paySchData);
            } else {
                // The new bill is a full clone of the original that gets its reserved id and a
                // bill number from the coding rule for its company. Without the new id, the save
                // would target the original record.
                newPaySchData = TmcDataServiceHelper.clone(paySchData);
                if (newPkIds != null) {
                    Long newPkId = newPkIds[index];
                    String newBillNo = CodeRuleHelper.generateNumber("psd_schedulebill", newPaySchData, newPaySchData.getDynamicObject("company").getPkValue().toString(), "");
                    newPaySchData.set("id", newPkId);
                    newPaySchData.set("billno", newBillNo);
                    //更新原排程单的申请金额,合计金额，排程金额
                    buildOldPaySchData(needCacheFiledList, paySchData, "applyamt", oldPaySchData.getBigDecimal("applyamt").subtract(oldPaySchData.getBigDecimal("amount")));
                    buildOldPaySchData(needCacheFiledList, paySchData, "scheduletotalamt", oldPaySchData.getBigDecimal("draftamt"));
                    buildOldPaySchData(needCacheFiledList, paySchData, "amount", new BigDecimal(0));
                    buildOldPaySchData(needCacheFiledList, paySchData, "checkamt", new BigDecimal(0));
                    buildOldPaySchData(needCacheFiledList, paySchData, "checktotalamt", oldPaySchData.getBigDecimal("checktotalamt").subtract(oldPaySchData.getBigDecimal("checkamt")));
                    buildOldPaySchData(needCacheFiledList, paySchData, "paymentno", "");
                    buildOldPaySchData(needCacheFiledList, paySchData, "paybillstatus", "");
                    buildOldPaySchData(needCacheFiledList, paySchData, "nopayamt", new BigDecimal(0));
                    newPaySchData.set("draftpayno", "");
                    newPaySchData.set("draftpaystatus", "");
                    newPaySchData.set("draftnopayamt", new BigDecimal(0));
                    newPaySchData.set("draftamt", new BigDecimal(0));
                    newPaySchData.set("applyamt", oldPaySchData.getBigDecimal("applyamt").subtract(oldPaySchData.getBigDecimal("draftamt")));
                    newPaySchData.set("scheduletotalamt", oldPaySchData.getBigDecimal("amount"));
                    newPaySchData.set("checkdraftamt", new BigDecimal(0));
                    newPaySchData.set("checktotalamt", oldPaySchData.getBigDecimal("checktotalamt").subtract(oldPaySchData.getBigDecimal("checkdraftamt")));
                    newPaySchData.set("draftno", null);
                    newPaySchData.getDynamicObjectCollection("draftinfoentry").clear();
                    DynamicObjectCollection newPaySchDataPayEntry = newPaySchData.getDynamicObjectCollection("entrys");
                    // A check, business, bank or credit bill means the returned bill paid the
                    // draft part, so the old bill is cancelled and the new cash bill keeps its
                    // progress. PROMISSORY is not listed here and therefore takes the else branch.
                    if (SettleMentTypeEnum.CHECK.getValue().equals(payBillType)
                            || SettleMentTypeEnum.BUSINESS.getValue().equals(payBillType)
                            || SettleMentTypeEnum.BANK.getValue().equals(payBillType)
                            || SettleMentTypeEnum.CREDIT.getValue().equals(payBillType)) {
                        logger.info(String.format("【排程付款单退单】所退付款单为排票付款单，付款单id：{%s}", backPayBillId));
                        newPaySchData.set("balanceamt", oldPaySchData.getBigDecimal("balanceamt"));
                        // If the cash side had already been paid, the new cash bill starts as
                        // already paid rather than inheriting the pre-split status.
                        if (BillStatusEnum.PAYED.getValue().equals(oldPaySchData.get("paybillstatus"))) {
                            newPaySchData.set("schedulstatus", ScheStatusEnum.YETPAY.getValue());
                        }
                        buildOldPaySchData(needCacheFiledList, paySchData, "balanceamt", new BigDecimal(0));
                        // The balance moves to the new bill. It is subtracted from applyamt as
                        // already reduced above: 400 becomes 300 when balanceamt is 100.
                        buildOldPaySchData(needCacheFiledList, paySchData, "applyamt", paySchData.getBigDecimal("applyamt").subtract(oldPaySchData.getBigDecimal("balanceamt")));

                        DynamicObjectCollection paySchDataPayEntry = paySchData.getDynamicObjectCollection("entrys");
                        // 待更新的排程单
                        List<DynamicObject> payData = paySchDataPayEntry.stream().filter(i -> !i.get("e_payid").equals(backPayBillId) && i.get("e_billtype").equals("paybill") || i.get("e_billtype").equals("schebill")).collect(Collectors.toList());
                        paySchDataPayEntry.removeAll(payData);

                        // The new cash bill drops the returned bill's rows and keeps the rest.
                        List<DynamicObject> needRemoveData = newPaySchDataPayEntry.stream().filter(i -> i.get("e_payid").equals(backPayBillId)).collect(Collectors.toList());
                        newPaySchDataPayEntry.removeAll(needRemoveData);
                        // The old bill gets the shared new batch number only if it was already in
                        // a batch. Otherwise its batch is blanked.
                        if (StringUtils.isNotEmpty(batchNum)) {
                            buildOldPaySchData(needCacheFiledList, paySchData, "batchnum", newBatchNum);
                        }else
                        {
                            buildOldPaySchData(needCacheFiledList, paySchData, "batchnum", "");
                        }
                        needCancelPayList.add(paySchData);
                    } else {
                        // Here the returned bill paid the cash part. The new cash bill is the one
                        // cancelled, and the old draft bill is marked paid when its draft payment
                        // is already PAYED.
                        logger.info(String.format("【排程付款单退单】所退付款单为排款付款单，付款单id：{%s}", backPayBillId));
                        newPaySchData.set("applyamt", newPaySchData.getBigDecimal("applyamt").subtract(oldPaySchData.getBigDecimal("balanceamt")));
                        if (BillStatusEnum.PAYED.getValue().equals(oldPaySchData.get("draftpaystatus"))) {
                            buildOldPaySchData(needCacheFiledList, paySchData, "schedulstatus", ScheStatusEnum.YETPAY.getValue());
                        }
                        newPaySchData.set("balanceamt", new BigDecimal(0));

                        DynamicObjectCollection paySchDataPayEntry = paySchData.getDynamicObjectCollection("entrys");
                        // 待更新的排程单
                        List<DynamicObject> payData = paySchDataPayEntry.stream().filter(i -> i.get("e_payid").equals(backPayBillId)).collect(Collectors.toList());
                        paySchDataPayEntry.removeAll(payData);
                        List<DynamicObject> needRemoveData = newPaySchDataPayEntry.stream().filter(i -> !i.get("e_payid").equals(backPayBillId) && i.get("e_billtype").equals("paybill") || i.get("e_billtype").equals("schebill")).collect(Collectors.toList());
                        newPaySchDataPayEntry.removeAll(needRemoveData);
                        newPaySchData.set("batchnum", "");
                        needCancelPayList.add(newPaySchData);
                    }

                    // Both halves are saved, but only new bills are tracked separately. Their ids
                    // are cached for deletion on rollback and returned to the caller.
                    needUpdateList.add(newPaySchData);
                    needUpdateList.add(paySchData);
                    newPsySchDataList.add(newPaySchData);
                    // 退回金额等于原申请金额的，新排程单设置退单状态
                    if (backPayAmount != null) {
                        BigDecimal backAmount = backPayAmount.get(paySchData.getPkValue());
                        if (backAmount != null && applyAmount.compareTo(backAmount) == 0) {
                            changeStatusNewPaySch.add(newPaySchData);
                        }
                    }
                    index++;
                    logger.info(String.format("【排程付款单退单】旧排程单id：{%s}，新排程单id：{%s}", paySchData.getPkValue(), newPaySchData.getPkValue()));

                }
            }

        }
        // This must run before setCacheData, because buildCancelPay appends its field names to the
        // same list and those fields must be captured for rollback.
        buildCancelPay(needCacheFiledList, needCancelPayList, reason);
        // Every loaded bill adds exactly one entry to needCancelPayList, so get(0) needs at least
        // one schedule bill id. The first cancelled bill is cached as the draft-lock source for
        // rollback.
        setCacheData(backPayBillId, Long.valueOf(needCancelPayList.get(0).getPkValue().toString()), needCacheFiledList, oldPsySchDataList, newPsySchDataList, draftIds);
        // 对退完的新排程单进行排程状态设置
        addNewScheduleBillInfo(changeStatusNewPaySch, reason);
        OperationResult savePayResult = null;
        // The save runs in a separate transaction. On failure the error is returned as JSON, but
        // the cache entry stays in place so an external rollback can still restore the old bills.
        try (TXHandle h = TX.requiresNew("txsplitbillsave")) {
            try {
                savePayResult = TmcOperateServiceHelper.execOperate("save", "psd_schedulebill",
                        needUpdateList.toArray(new DynamicObject[0]),
                        OperateOption.create());
                if (!savePayResult.isSuccess()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("付款排程单保存失败：%s。", "PayScheRpcApiImpl_0", "tmc-psd-business", new Object[0]), TmcOperateServiceHelper.decodeErrorMsg(savePayResult)));
                }
            } catch (Exception e) {
                h.markRollback();
                logger.error("付款单退单-排程单拆单异常", e);
                payBillBackResult.setErrMsg(e.getMessage());
                return JSON.toJSONString(payBillBackResult);
            }
        }
        // 票据信息这边也要改
        if (savePayResult != null && savePayResult.isSuccess()) {
            // 需要对票据引用关系也设置一下
            logger.info(String.format("票据信息变更，付款单id：{%s}，票据信息：{%s}", backPayBillId, LoggerPrintHelper.printCollectionLogger(draftIds)));
            if (!CollectionUtils.isEmpty(draftIds)) {
                try (TXHandle h = TX.requiresNew("txsplitbillsave")) {
                    try {
                        // 过滤出需要锁定的
                        List<DynamicObject> filterDynamic = new ArrayList<>(1);
                        // With several cancelled bills, the first one flagged ismasterdata that
                        // also has a batch number receives the draft lock. With one bill, or no
                        // such bill, the first cancelled bill is used.
                        if (needCancelPayList.size() > 1) {
                            for (DynamicObject dynamicObject : needCancelPayList) {
                                Boolean isMasterData = dynamicObject.getBoolean("ismasterdata");
                                //主数据 和 批号
                                String batchNum = dynamicObject.getString("batchnum");
                                if (isMasterData && StringUtils.isNotEmpty(batchNum)) {
                                    filterDynamic.add(dynamicObject);
                                }
                            }
                        }
                        if (filterDynamic.size() == 0) {
                            filterDynamic.add(needCancelPayList.get(0));
                        }
                        changeDraftLock(draftIds, backPayBillId, Long.valueOf(filterDynamic.get(0).getPkValue().toString()));
                    } catch (Exception e) {
                        // A relock failure undoes the split using the cache entry written above,
                        // in its own committed transaction. If that restore throws, the exception
                        // leaves this method before the error result is built.
                        splitPsySchRollback(backPayBillId);
                        h.markRollback();
                        logger.error("付款单退单-更新锁票信息异常", e);
                        payBillBackResult.setErrMsg(e.getMessage());
                        return JSON.toJSONString(payBillBackResult);
                    }
                }
            }
        }

        // The casts assume primary keys are Long, which holds for the new bills because their ids
        // were set from genLongIds.
        List<Long> newPkList = newPsySchDataList.stream().map(i -> (Long) i.getPkValue()).collect(Collectors.toList());
        List<Long> oldPkList = oldPsySchDataList.stream().map(i -> (Long) i.getPkValue()).collect(Collectors.toList());
        payBillBackResult.setNewPaySchBillIdList(newPkList);
        payBillBackResult.setOldPaySchBillIdList(oldPkList);
        String resultStr = JSON.toJSONString(payBillBackResult);
        logger.info(String.format("【排程付款单退单】结果，{%s}", resultStr));
        return resultStr;
    }

    /**
     * The cache entry is the only record of what the split changed, so without it nothing can be
     * undone. The entry is not removed afterwards and remains until its 300-second expiry.
     */
    @Override
    public void backPayBillRollBack(Long backPayBillId) {
        logger.info(String.format("【排程付款单退单-回滚】，付款单id：{%s}", backPayBillId));
        //  对票据缓存中的票据数据进行回滚    排程单缓存中的数据进行回滚
        DistributeSessionlessCache cacheInstance = TmcCacheHelper.getSessionlessCacheInstance();
        String cacheStr = cacheInstance.get(String.format("%s%s", CACHE_KEY_BACKBILL, backPayBillId.toString()));
        // 缓存不存在，表明拆单肯定不成功
        if (StringUtils.isEmpty(cacheStr)) {
            logger.info(String.format("【排程付款单退单-回滚】缓存不存在，付款单id：{%s}", backPayBillId));
            return;
        }
        splitPsySchRollback(backPayBillId);
        // 回滚票据锁定信息
        changeDraftLockRollBack(backPayBillId);
    }

    /**
     * 根据付款单 id 来获取所有的生成的排程单id
     */
    @Override
    public Set<Long> getSchePayBills(Set<Long> payBillIds) {
        // Returns the subset of the given ids that still appear as "paybill" entries on some
        // schedule bill, or an empty set when none do. Duplicate rows collapse because the result
        // is a Set.
        QFilter[] qFilters = {
                new QFilter("entrys.e_payid", QCP.in, payBillIds),
                new QFilter("entrys.e_billtype", QCP.equals, "paybill"),
        };

        DynamicObjectCollection collection = QueryServiceHelper.query("psd_schedulebill",
                "entrys.e_payid", qFilters);
        if (EmptyUtil.isEmpty(collection)) {
            return new HashSet<>();
        }

        return collection.parallelStream()
                .map(d -> d.getLong("entrys.e_payid"))
                .collect(Collectors.toSet());
    }

    // 缓存退单信息
    private void setCacheData(Long backPayBillId, Long paySchId, List<String> needCacheFiledList, List<DynamicObject> oldPsySchDataList, List<DynamicObject> newPsySchDataList, List<Long> draftIds) {
        // Builds the rollback record: new bill ids to delete, each old bill's pre-change field
        // values, and its entry rows reduced to type, payment entry id and payment id.
        logger.info("存入缓存的数据（setCacheData）: backPayBillId={}, paySchId={}, needCacheFiledList={}, oldPsySchDataList={}, newPsySchDataList={}, draftIds={}",
                backPayBillId, paySchId, LoggerPrintHelper.printCollectionLogger(needCacheFiledList),
                LoggerPrintHelper.printDyObjLoggerByToString(oldPsySchDataList.toArray(new DynamicObject[0])),
                LoggerPrintHelper.printDyObjLoggerByToString(newPsySchDataList.toArray(new DynamicObject[0])),
                LoggerPrintHelper.printCollectionLogger(draftIds));

        DistributeSessionlessCache cacheInstance = TmcCacheHelper.getSessionlessCacheInstance();
        PaySchBackCacheInfo paySchBackCacheInfo = new PaySchBackCacheInfo();
        // 新排程单的id
        if (!CollectionUtils.isEmpty(newPsySchDataList)) {
            List<Long> newPkList = newPsySchDataList.stream().map(i -> (Long) i.getPkValue()).collect(Collectors.toList());
            paySchBackCacheInfo.setNewPaySchIdList(newPkList);
        }
        // 旧排程单发生变化的字段值，用于回滚操作
        Map<Long, Map<String, Object>> oldInfoMap = new HashMap<>(5);
        Map<Long, List<Map<String, Object>>> oldEntryInfoMap = new HashMap<>(5);
        for (DynamicObject oldPaySch : oldPsySchDataList) {
            Map<String, Object> currOldInfoMap = new HashMap<>(5);
            // Values come from the unmodified snapshots, so a restore writes back the original
            // numbers rather than the split results.
            for (String key : needCacheFiledList) {
                currOldInfoMap.put(key, oldPaySch.get(key));
            }
            oldInfoMap.put(oldPaySch.getLong("id"), currOldInfoMap);
            DynamicObjectCollection entryColl = oldPaySch.getDynamicObjectCollection("entrys");
            // 因为是整行删除，所以直接缓存关键字段即可
            List<Map<String, Object>> currOldEntryInfoList = new ArrayList<>(5);
            for (DynamicObject entry : entryColl) {
                Map<String, Object> currOldEntryInfoMap = new HashMap<>(3);
                currOldEntryInfoMap.put("e_billtype", entry.get("e_billtype"));
                currOldEntryInfoMap.put("e_payentryid", entry.get("e_payentryid"));
                currOldEntryInfoMap.put("e_payid", entry.get("e_payid"));
                currOldEntryInfoList.add(currOldEntryInfoMap);
            }
            oldEntryInfoMap.put(oldPaySch.getLong("id"), currOldEntryInfoList);
        }
        paySchBackCacheInfo.setOldPaySchInfoMap(oldInfoMap);
        paySchBackCacheInfo.setOldPaySchEntryInfoMap(oldEntryInfoMap);

        // 改票据占用信息
        if (!CollectionUtils.isEmpty(draftIds)) {
            paySchBackCacheInfo.setSourceBillId(paySchId);
            paySchBackCacheInfo.setSourceBillType("psd_schedulebill");
            paySchBackCacheInfo.setTargetBillId(backPayBillId);
            paySchBackCacheInfo.setTargetBillType("cas_paybill");
            paySchBackCacheInfo.setBillIdList(draftIds);
            logger.info("锁定的票据信息: {}", LoggerPrintHelper.printObjectLoggerByToString(paySchBackCacheInfo));
        }
        // Writing again for the same payment bill replaces the earlier entry, so only the latest
        // return can be rolled back.
        cacheInstance.put(CACHE_KEY_BACKBILL + backPayBillId, JSON.toJSONString(paySchBackCacheInfo), 300);
    }

    // 设置排程单字段值，并记录需要缓存的字段
    private List<String> buildOldPaySchData(List<String> needCacheFiledList, DynamicObject paySchData, String key, Object value) {
        // Setting a value and logging its name in one call keeps the cached field list in step
        // with every change. This helper must be used for any new field that the split modifies.
        needCacheFiledList.add(key);
        paySchData.set(key, value);
        return needCacheFiledList;
    }

    // 退单的排程单执行和取消付款一样的操作，附带退单理由
    private void buildCancelPay(List<String> needCacheFiledList, List<DynamicObject> needCancelPayList, String reason) {
        // Putting waitpayamt equal to applyamt as it stands after the split makes the whole
        // remaining amount payable again. Retyping "paybill" rows to "schebill" takes them out of
        // isSchePayBill, getSchePayBills and isAllPayed.
        for (DynamicObject payScheBill : needCancelPayList) {
            // 排程状态改回已排程
            buildOldPaySchData(needCacheFiledList, payScheBill, "schedulstatus", ScheStatusEnum.YETSCHEDULE.getValue());
            // 退单标识
            buildOldPaySchData(needCacheFiledList, payScheBill, "iscasexitbill", "1");
            // 退单理由
            buildOldPaySchData(needCacheFiledList, payScheBill, "backreason", reason);
            // 取消付款后，待付为申请金额
            BigDecimal applyAmt = payScheBill.getBigDecimal("applyamt");
            buildOldPaySchData(needCacheFiledList, payScheBill, "waitpayamt", applyAmt);

            DynamicObjectCollection entryColl = payScheBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entryColl) {
                if ("paybill".equals(entry.getString("e_billtype"))) {
                    // 参照取消付款的排程单状态
                    entry.set("e_billtype", "schebill");
                }
            }
        }
    }

    // 对新生成的退单自动创建排程单进行对排程状态的设置
    private void addNewScheduleBillInfo(List<DynamicObject> newScheduleBills, String reason) {
        // Applied only to new bills whose full original amount was returned. When no drafts are
        // referenced in draftno, the draft detail rows are cleared as well.
        for (DynamicObject newScheduleBill : newScheduleBills) {
            newScheduleBill.set("schedulstatus", ScheStatusEnum.YETSCHEDULE.getValue());
            newScheduleBill.set("iscasexitbill", "1");
            newScheduleBill.set("backreason", reason);
            // 释放票据信息
            DynamicObjectCollection drafts = newScheduleBill.getDynamicObjectCollection("draftno");
            if (EmptyUtil.isEmpty(drafts)) {
                DynamicObjectCollection draftinfoEntryCol = newScheduleBill.getDynamicObjectCollection("draftinfoentry");
                draftinfoEntryCol.clear();
            }
            DynamicObjectCollection entryColl = newScheduleBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entryColl) {
                if ("paybill".equals(entry.getString("e_billtype"))) {
                    // 参照取消付款的排程单状态
                    entry.set("e_billtype", "schebill");
                }
            }
        }
    }

    // 锁定票据-改锁定占用信息
    private void changeDraftLock(List<Long> draftIds, Long backPayBillId, Long paySchId) {

        // Builds the lock change from the payment bill to the schedule bill. The draft ids are
        // only logged, and when the helper returns no info nothing is changed.
        logger.info(String.format("【排程付款单退单】票据锁定信息变更，票据id：{%s}，付款单id：{%s}，排程单id：{%s}", JSON.toJSONString(draftIds), backPayBillId, paySchId));
        DraftLockInfo draftLockInfo = PayScheHelper.getPayToSchChangeLockInfo(backPayBillId, paySchId);
        if (EmptyUtil.isNoEmpty(draftLockInfo)) {
            DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();
            List<DraftLockInfo> linkInfoList = new ArrayList<>(1);
            linkInfoList.add(draftLockInfo);
            draftLockServiceHelper.changeDraftLock(linkInfoList);
        }
    }

    // 锁定票据回滚
    private void changeDraftLockRollBack(Long backPayBillId) {
        // Expects the cache entry to exist, since backPayBillRollBack checks for it first.
        // setCacheData always records psd_schedulebill as the source, which requests a
        // schedule-to-payment change and so undoes changeDraftLock.
        logger.info(String.format("付款单退单-票据锁定信息变更回滚，付款单id：{%s}", backPayBillId));
        DistributeSessionlessCache cacheInstance = TmcCacheHelper.getSessionlessCacheInstance();
        String cacheStr = cacheInstance.get(String.format("%s%s", CACHE_KEY_BACKBILL, backPayBillId.toString()));
        PaySchBackCacheInfo paySchBackCacheInfo = JSON.parseObject(cacheStr, PaySchBackCacheInfo.class);
        List<Long> billIdList = paySchBackCacheInfo.getBillIdList();
        if (!CollectionUtils.isEmpty(billIdList)) {
            List<DraftLockInfo> linkInfoList = new ArrayList<>(1);
            String sourceBillType = paySchBackCacheInfo.getSourceBillType();
            Long sourceBillId = paySchBackCacheInfo.getSourceBillId();
            Long targetBillId = paySchBackCacheInfo.getTargetBillId();
            if ("psd_schedulebill".equals(sourceBillType)) {
                DraftLockInfo draftLockInfo = PayScheHelper.getSchToPayChangeLockInfo(targetBillId, sourceBillId);
                linkInfoList.add(draftLockInfo);
            } else if ("cas_paybill".equals(sourceBillType)) {
                DraftLockInfo draftLockInfo = PayScheHelper.getPayToSchChangeLockInfo(sourceBillId, targetBillId);
                linkInfoList.add(draftLockInfo);
            }
            if (EmptyUtil.isNoEmpty(linkInfoList)) {
                DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();
                draftLockServiceHelper.changeDraftLock(linkInfoList);
            }
        }
    }

    // 拆分排程单回滚，利用之前存到缓存的数据进行恢复
    private void splitPsySchRollback(Long backPayBillId) {
        // Restores from the current database rows, not the cached snapshots. Only the cached
        // header fields are overwritten, and entry rows are rebuilt as new rows holding just the
        // three cached fields.
        logger.info("付款单退单-拆排程单回滚，付款单id：{%s}", backPayBillId);
        DistributeSessionlessCache cacheInstance = TmcCacheHelper.getSessionlessCacheInstance();
        String cacheStr = cacheInstance.get(String.format("%s%s", CACHE_KEY_BACKBILL, backPayBillId.toString()));
        PaySchBackCacheInfo paySchBackCacheInfo = JSON.parseObject(cacheStr, PaySchBackCacheInfo.class);
        List<Long> newPaySchIdList = paySchBackCacheInfo.getNewPaySchIdList();
        Map<Long, Map<String, Object>> oldPaySchInfoMap = paySchBackCacheInfo.getOldPaySchInfoMap();
        Map<Long, List<Map<String, Object>>> oldPaySchEntryInfoMap = paySchBackCacheInfo.getOldPaySchEntryInfoMap();
        Set<Long> oldPaySchIdS = oldPaySchInfoMap.keySet();
        DynamicObject[] oldPaySchDbDataArr = TmcDataServiceHelper.load(oldPaySchIdS.toArray(), MetadataServiceHelper.getDataEntityType("psd_schedulebill"));
        // 恢复原排程单的数据
        for (DynamicObject dbData : oldPaySchDbDataArr) {
            Map<String, Object> needSetDataMap = oldPaySchInfoMap.get(dbData.getPkValue());
            for (Iterator<Map.Entry<String, Object>> iterator = needSetDataMap.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Object> next = iterator.next();
                dbData.set(next.getKey(), next.getValue());
            }
            DynamicObjectCollection entryColl = dbData.getDynamicObjectCollection("entrys");
            entryColl.clear();
            List<Map<String, Object>> needSetEntryDataList = oldPaySchEntryInfoMap.get(dbData.getPkValue());
            for (Map<String, Object> needSetEntryDataMap : needSetEntryDataList) {
                Iterator<Map.Entry<String, Object>> entryIterator = needSetEntryDataMap.entrySet().iterator();
                DynamicObject entryData = entryColl.addNew();
                while (entryIterator.hasNext()) {
                    Map.Entry<String, Object> next = entryIterator.next();
                    entryData.set(next.getKey(), next.getValue());
                }
            }

        }
        // The delete and the restore save run in one separate transaction that is committed here.
        // Any failure is rethrown as KDBizException so callers know the schedule bills were not
        // restored.
        try (TXHandle h = TX.requiresNew("txsplitbill")) {
            try {
                if (!CollectionUtils.isEmpty(newPaySchIdList)) {
                    // 删除之前新生成的退单排程单
                    DeleteServiceHelper.delete(
                            MetadataServiceHelper.getDataEntityType("psd_schedulebill"),
                            newPaySchIdList.toArray());
                }
                // 还原更新过的原排程单
                SaveServiceHelper.save(oldPaySchDbDataArr);
                h.commit();
            } catch (Exception e) {
                h.markRollback();
                logger.error(String.format("付款单退单-排程单拆单-回滚异常,%s", JSON.toJSONString(e)));
                throw new KDBizException(String.format(ResManager.loadKDString("付款单退单拆分的排程单回滚失败：%s。", "PayScheRpcApiImpl_1", "tmc-psd-business", new Object[0]), e.getMessage()));
            }
        }
    }


    /**
     * The whole batch is saved in one operation, so any failure fails every bill. A missing status
     * becomes the empty string, and the TS bank status is treated as PAYED.
     */
    private String synPayInfo2PaySche(String payBillIdListJson, String opType) {
        logger.info("同步付款信息操作类型：{}", opType);
        // 一次失败全部失败
        Map<String, String> params = JSON.parseObject(payBillIdListJson, new TypeReference<Map<String, String>>() {
        });
        // 付款单状态
        String payBillStatus = String.valueOf(params.getOrDefault("status", ""));

        if (BeBillStatusEnum.TS.getValue().equals(payBillStatus)) {
            payBillStatus = BillStatusEnum.PAYED.getValue();
        }

        List<Long> payBillIdList = JSON.parseObject(params.get("payBillIds"), new TypeReference<List<Long>>() {
        });

        DynamicObject[] payBills = TmcDataServiceHelper.load(payBillIdList.toArray(new Object[payBillIdList.size()]), EntityMetadataCache.getDataEntityType("cas_paybill"));
        // This first query only finds which schedule bills reference the payment bills in their
        // entries. They are then reloaded in full by id, because entries and amount fields are
        // needed below.
        DynamicObject[] payScheBills = TmcDataServiceHelper.load("psd_schedulebill",
                String.join(",", SELECTOR),
                new QFilter[]{new QFilter("entrys.e_payid", QCP.in, payBillIdList)});
        if (payScheBills.length > 0) {
            List<Object> payScheIds = Stream.of(payScheBills).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            payScheBills = TmcDataServiceHelper.load(payScheIds.toArray(new Object[payScheIds.size()]), EntityMetadataCache.getDataEntityType("psd_schedulebill"));
        }

        // Keyed by the string form of the id so it can be matched directly against e_payid read as
        // a string.
        Map<String, DynamicObject> payBillMap = new HashMap<String, DynamicObject>();
        // 收集付款单
        Stream.of(payBills).forEach(
                v -> {
                    payBillMap.put(v.getString("id"), v);
                }
        );


        for (DynamicObject payScheBill : payScheBills) {
            // 判断同步状态，取消付款同步为支付中，付款同步为已支付
            if (opType.equals(OP_CANCELPAY)) {
                // isAllPayed loads the payment bills' stored status, so it reflects the database,
                // not the status passed in this call.
                if (!isAllPayed(payScheBill)) {
                    payScheBill.set("schedulstatus", ScheStatusEnum.PAYING.getValue());
                }
            } else if (opType.equals(OP_PAY)) { // pay
                if (isAllPayed(payScheBill)) {
                    payScheBill.set("schedulstatus", ScheStatusEnum.YETPAY.getValue());
                    logger.info("同步排程单状态为", payScheBill.getString("schedulstatus"));
                }
            }

            // 排程单子分录
            DynamicObjectCollection payScheEntrys = payScheBill.getDynamicObjectCollection("entrys");
            // 一个排程单明细对应一个付款,一个排程对应多个付款
            for (DynamicObject payScheEntry : payScheEntrys) {
                // 获取payid
                String ePayId = payScheEntry.getString("e_payid");
                String ePayEntryId = payScheEntry.getString("e_payentryid");

                // Entries linked to payment bills outside this batch are left untouched.
                DynamicObject payBill = payBillMap.get(ePayId);
                // 不在本次同步的付款单中则跳过
                if (null == payBill) {
                    continue;
                }
                DynamicObject settleType = payBill.getDynamicObject("settletype");
                String[] settlementtypes = {SettleMentTypeEnum.PROMISSORY.getValue(),SettleMentTypeEnum.CHECK.getValue(), SettleMentTypeEnum.BANK.getValue(), SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.CREDIT.getValue()};
                List<String> settlementtypeList = Arrays.asList(settlementtypes);
                // 付款单明细
                DynamicObjectCollection payBillEntrys = payBill.getDynamicObjectCollection("entry");

                // Draft settlement types write the draft-side number, status and unpaid amount,
                // and all other types write the cash side. A bill without a settlement type writes
                // nothing.
                if (settleType != null) {
                    if (settlementtypeList.contains(settleType.getString("settlementtype"))) {
                        // 票据付款同步回票据数据
                        payScheBill.set("draftpayno", payBill.getString("billno"));
                        payScheBill.set("draftpaystatus", payBillStatus);
                        setAmt(payBillEntrys, ePayEntryId, payScheBill, "draftnopayamt", "checkdraftamt");
                    } else {
                        // 否则同步付款数据
                        payScheBill.set("paymentno", payBill.getString("billno"));
                        payScheBill.set("paybillstatus", payBillStatus);
                        setAmt(payBillEntrys, ePayEntryId, payScheBill, "nopayamt", "checkamt");
                    }
                }
            }
        }
        // The status values set above are saved together with the amounts. A non-empty result list
        // means none of them were saved.
        List<PayScheRpcResult> resultList = doSaveOp(payScheBills);
        return JSON.toJSONString(resultList);
    }

    /**
     * Sets key1 to key2 minus the matching payment entry's payable amount. For example, checkamt
     * 1000 with e_payableamt 300 gives nopayamt 700. If no entry id matches, nothing changes, and
     * each call starts again from key2 rather than accumulating.
     */
    private void setAmt(DynamicObjectCollection payBillEntrys, String ePayEntryId, DynamicObject payScheBill, String key1, String key2) {
        // 查找对应的付款单分录
        for (DynamicObject entry : payBillEntrys) {
            if (ePayEntryId.equals(entry.getString("id"))) {
                BigDecimal writeBackAmt = entry.getBigDecimal("e_payableamt");
                payScheBill.set(key1, payScheBill.getBigDecimal(key2).subtract(writeBackAmt));
                break;
            }
        }
    }


    /**
     * 判断付款单是否全部付款完毕
     */
    private boolean isAllPayed(DynamicObject payScheBill) {
        // False when there are no entries or no "paybill" entries. Otherwise true only if every
        // payment bill that loads has billstatus PAYED.
        DynamicObjectCollection entrys = payScheBill.getDynamicObjectCollection("entrys");
        if (!CollectionUtils.isEmpty(entrys)) {
            List<Long> payBillIds = entrys.stream().filter(Objects::nonNull)
                    .filter(p -> p.getString("e_billtype").equals("paybill"))
                    .map(o -> Long.valueOf(o.getString("e_payid")))
                    .collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(payBillIds)) {
                // 当全部支付状态才返回true
                DynamicObject[] payBills = TmcDataServiceHelper.load(payBillIds.toArray(), EntityMetadataCache.getDataEntityType("cas_paybill"));
                for (DynamicObject payBill : payBills) {
                    // 存在未付款
                    if (!payBill.getString("billstatus").equals(BillStatusEnum.PAYED.getValue())) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The save runs in its own transaction. On failure the transaction is marked for rollback and
     * one ROLLBACK result is returned per bill, all sharing the exception message. An empty list
     * means success.
     */
    private List<PayScheRpcResult> doSaveOp(DynamicObject[] payScheBills) {
        List<PayScheRpcResult> resultList = new ArrayList<>();
        Map<Long, DynamicObject> billMap = new HashMap<>();
        //收集排程单
        Stream.of(payScheBills).forEach(
                v -> {
                    billMap.put(v.getLong("id"), v);
                }
        );
        //同步排程数据
        TXHandle tx = TX.requiresNew();
        try {
            OperationResult saveResult = TmcOperateServiceHelper.execOperate("save", "psd_schedulebill",
                    payScheBills,
                    OperateOption.create());
            if (!saveResult.isSuccess()) {
                String errMessage = TmcOperateServiceHelper.decodeErrorMsg(saveResult);
                throw new KDBizException(String.format(ResManager.loadKDString("付款排程单保存失败：%s。", "PayScheRpcApiImpl_0", "tmc-psd-business", new Object[0]), errMessage));
            }
        } catch (Exception e) {
            //系统异常,需保持整体事务一致性
            tx.markRollback();
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            resultList.addAll(Stream.of(payScheBills).map(
                    o -> {
                        PayScheRpcResult result = new PayScheRpcResult();
                        result.setPayScheId(o.getLong("id"));
                        result.setStatus(RpcStatus.ROLLBACK);
                        result.setPayBillId(o.getLong("payid"));
                        result.setPayBillEntryId(o.getLong("payentryid"));
                        result.setErrMsg(e.getMessage());
                        return result;
                    }
            ).collect(Collectors.toList()));
        } finally {
            tx.close();
        }
        return resultList;
    }

    /**
     * Entry point for the eventual-consistency framework. The "operation" value selects pay or
     * synPaySche, and the payload is read from the parameter of the same name; any other operation
     * does nothing. A failed save is rethrown so the framework sees an error, and null is returned
     * on success.
     */
    @Override
    public DtxResponse execute(Object commonParam, Object extraParam) throws Exception {
        CommonParam param = (CommonParam) commonParam;
        String operation = param.getString("operation");
        logger.info("操作参数operation：{}", operation);

        String result = null;
        if ("pay".equals(operation)) {
            result = pay((String) param.get("pay"));
        } else if ("synPaySche".equals(operation)) {
            result = synPaySche((String) param.get("synPaySche"));
        }
        List<PayScheRpcResult> resultList = JSON.parseArray(result, PayScheRpcResult.class);
        if (!CollectionUtils.isEmpty(resultList)) {
            throw new KDBizException(resultList.get(0).getErrMsg());
        }

        return null;
    }
}
