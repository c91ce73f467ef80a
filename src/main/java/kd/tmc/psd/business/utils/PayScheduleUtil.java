/*
 * Static helpers for payment schedule bills: finding which bills carry an entrust payment id and
 * which other bills share it, building validation messages from that, resetting bills whose
 * results are deleted, and preparing calculation models. The entrust helpers query
 * psd_schedulebill by id and key on entrustpayid. processPayScheduleBillDelete walks each bill,
 * collecting draft-lock releases and receipt releases while clearing the bill in memory. It then
 * saves all bills in one operation, and only afterwards releases the draft locks and the receipt
 * bills, in that order. processExpectDate rewrites each model's e_expectdate value from its
 * configured setting.
 */
package kd.tmc.psd.business.utils;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockSubInfo;
import kd.tmc.psd.business.service.paysche.data.DraftLockInfo;
import kd.tmc.psd.business.service.paysche.data.LockResult;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PaySchePropVal;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.business.service.paysche.service.DraftLockServiceHelper;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.helper.LoggerPrintHelper;
import kd.tmc.psd.common.untils.StringUtils;

/**
 * <p>支付排程 － 工具类</p>
 */
public class PayScheduleUtil {

    /**
     * Primary key field name shared by every query in this class.
     */
    private static final String ID = "id";

    private static Log logger = LogFactory.getLog(PayScheduleUtil.class);

    /**
     * <p>判断支付排程是否是委托</p>
     * @param scheduleBillIds 排程处理单IDs
     * @return java.util.Map<java.lang.Long, java.lang.Boolean>
     */
    public static Map<Long, Boolean> isEntrust(List<Long> scheduleBillIds) {
        // Only id and entrustpayid are read; ids with no matching bill get no map entry, so
        // callers must default missing keys, as the map-based message builder does with false.
        DynamicObjectCollection scheduleBills =
                QueryServiceHelper.query(
                        "psd_schedulebill",
                        String.join(",", ID, "entrustpayid"),
                        new QFilter(ID, "in", scheduleBillIds).toArray()
                );

        Map<Long, Boolean> isEntrustMap = new HashMap<>(16);
        // A bill counts as entrusted when its entrustpayid passes EmptyUtil.isNoEmpty.
        scheduleBills.forEach(paySchedule -> {
            isEntrustMap
                    .put(paySchedule.getLong(ID), EmptyUtil.isNoEmpty(paySchedule.getLong("entrustpayid")));
        });

        return isEntrustMap;
    }

    /**
     * <p>查询支付排程委托付款id</p>
     * @param scheduleBillIds
     * @return java.util.Set<java.lang.Long>
     */
    public static Set<Long> getEntrustPayIdSet(List<Long> scheduleBillIds) {
        DynamicObjectCollection scheduleBills =
                QueryServiceHelper.query(
                        "psd_schedulebill",
                        String.join(",", ID, "entrustpayid"),
                        new QFilter(ID, "in", scheduleBillIds).toArray()
                );
        // Bills without an entrust payment id are dropped and the set collapses duplicates, so two
        // bills sharing entrust id 500 yield {500}.
        return scheduleBills.stream()
                .filter(scheduleBill -> EmptyUtil.isNoEmpty(scheduleBill.getLong("entrustpayid")))
                .map(scheduleBill -> scheduleBill.getLong("entrustpayid"))
                .collect(Collectors.toSet());
    }

    /**
     * <p>查询相同委托付款对应的排程处理单ID</p>
     * @param scheduleBillIds
     * @return java.util.List<java.lang.Long>
     */
    public static List<Long> addSameEntrustScheduleId(List<Long> scheduleBillIds) {
        // First gather the entrust ids of the given bills, then look for other bills carrying
        // those ids.
        Set<Long> entrustPayIdSet = getEntrustPayIdSet(scheduleBillIds);
        if(EmptyUtil.isNoEmpty(entrustPayIdSet)) {
            // Bills in the TONEXT, AFRESHSCHE or YETCHARGEBACK statuses are excluded from the
            // search for sibling bills.
            Set<String> scheduleStatusSet = new HashSet<>(8);
            scheduleStatusSet.add(ScheStatusEnum.TONEXT.getValue());
            scheduleStatusSet.add(ScheStatusEnum.AFRESHSCHE.getValue());
            scheduleStatusSet.add(ScheStatusEnum.YETCHARGEBACK.getValue());
            // The last filter removes the input ids, so only additional bills come back; for
            // example, input [1] with entrust id 500 shared by bills 1 and 2 yields [2].
            DynamicObjectCollection scheduleBills = QueryServiceHelper.query(
                    "psd_schedulebill",
                    ID,
                    new QFilter[]{
                            new QFilter("entrustpayid", "in", entrustPayIdSet),
                            new QFilter("schedulstatus", "not in", scheduleStatusSet),
                            new QFilter(ID, "not in", scheduleBillIds)
                    }
            );
            // The raw Collections.EMPTY_LIST is returned both when nothing matches and when no
            // input bill is entrusted; it is immutable, so callers must not add to the result.
            return EmptyUtil.isNoEmpty(scheduleBills)
                    ? scheduleBills.stream().map(s -> s.getLong(ID)).collect(Collectors.toList())
                    : Collections.EMPTY_LIST;
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * <p>查询相同的委托付款登记的支付排程数据</p>
     * @param scheduleBillIds
     * @return kd.bos.dataentity.entity.DynamicObjectCollection
     */
    public static DynamicObjectCollection querySameEntrustScheduleBill(List<Long> scheduleBillIds) {
        Set<Long> entrustPayIdSet = getEntrustPayIdSet(scheduleBillIds);
        if(EmptyUtil.isNoEmpty(entrustPayIdSet)) {
            Set<String> scheduleStatusSet = new HashSet<>(8);
            scheduleStatusSet.add(ScheStatusEnum.TONEXT.getValue());
            scheduleStatusSet.add(ScheStatusEnum.AFRESHSCHE.getValue());
            scheduleStatusSet.add(ScheStatusEnum.YETCHARGEBACK.getValue());
            // Unlike addSameEntrustScheduleId, the input ids are not excluded, so the selected
            // bills come back too, along with billno for building messages.
            DynamicObjectCollection scheduleBills = QueryServiceHelper.query(
                    "psd_schedulebill",
                    String.join(",", ID, "entrustpayid", "billno"),
                    new QFilter[]{
                            new QFilter("entrustpayid", "in", entrustPayIdSet),
                            new QFilter("schedulstatus", "not in", scheduleStatusSet)
                    }
            );
            return scheduleBills;
        }
        // Returns null rather than an empty collection when none of the given bills is entrusted,
        // so callers must check for null.
        return null;
    }

    /**
     * <p>用选中的排程id获取委托付款逻辑校验的错误信息</p>
     *
     * @param listSelectedData
     * @param msg
     * @return java.lang.String
     */
    public static String getEntrustScheduleValidateMsg(ListSelectedRowCollection listSelectedData, String msg){
        // Primary keys are parsed from their string form, so a non-numeric key throws
        // NumberFormatException.
        List<Long> selectedList = listSelectedData.stream()
                .map((row) -> Long.parseLong(row.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());

        Map<Long, Boolean> isEntrustMap = isEntrust(selectedList);
        return getEntrustScheduleValidateMsg(isEntrustMap, listSelectedData, msg);
    }

    /**
     * <p>获取委托付款逻辑校验的错误信息</p>
     *
     * @param isEntrustMap
     * @param listSelectedData
     * @param msg
     * @return java.lang.String
     */
    public static String getEntrustScheduleValidateMsg(Map<Long, Boolean> isEntrustMap,
                                                       ListSelectedRowCollection listSelectedData, String msg){
        StringBuilder errMsg = new StringBuilder();
        listSelectedData.forEach(row -> {
            boolean isEntrust =
                    isEntrustMap.getOrDefault(Long.parseLong(row.getPrimaryKeyValue().toString()), false);
            if(isEntrust) {
                // Entries are joined with CRLF, inserted only before the second and later ones;
                // msg is a format string whose %s receives the bill number, so "%s is entrusted"
                // for bills A and B gives "A is entrusted\r\nB is entrusted".
                if (EmptyUtil.isNoEmpty(errMsg.toString())) {
                    errMsg.append("\r\n");
                }
                errMsg.append(String.format(msg,  row.getBillNo()));
            }
        });
        return errMsg.toString();
    }


    /**
     * <p>获取委托付款逻辑校验的错误信息</p>
     *
     * @param entrustScheduleList
     * @param msg
     * @return java.lang.String
     */
    public static String getEntrustScheduleValidateMsg(List<DynamicObject> entrustScheduleList, String msg){
        StringBuilder errMsg = new StringBuilder();
        entrustScheduleList.forEach(paySchedule -> {
            // Same joining rule as the map-based overload, but the entrust id and bill number come
            // from the entry-level fields e_entrustpayid and e_billno.
            if(EmptyUtil.isNoEmpty(paySchedule.getLong("e_entrustpayid"))) {
                if (EmptyUtil.isNoEmpty(errMsg.toString())) {
                    errMsg.append("\r\n");
                }
                errMsg.append(String.format(msg, paySchedule.getString("e_billno")));
            }
        });
        return errMsg.toString();
    }

    //处理结果单修改
    public static void processPayScheduleBillDelete(DynamicObject[] payScheBills, DraftLockServiceHelper draftLockServiceHelper){
        // Both lists accumulate across the loop and are applied only after every bill has been
        // saved: draft-lock release requests and receipt-bill release instructions.
        List<DraftLockInfo> waitReleaseDraftInfos = new ArrayList<>(8);
        List<JSONObject> jsonObjectList = new ArrayList<>(payScheBills.length);
        for (DynamicObject payScheBill : payScheBills) {
            //释放票据锁
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            draftLockInfo.setSourceBillType(payScheBill.getDataEntityType().getName());
            draftLockInfo.setBizBillNo(payScheBill.getString("billno"));
            draftLockInfo.setSourceBillId(payScheBill.getLong("id"));

            String draftPayMethod = payScheBill.getString("draftpaymethod");

            boolean isDraftBook = "draftbook".equals(draftPayMethod);
            List<DynamicObject> draftInfoEntrys = payScheBill.getDynamicObjectCollection("draftinfoentry");
            boolean isOld = false;
            // A bill with no draft info entries that is master data or has an empty batch number
            // falls back to loading its drafts by the draftno ids; isOld records that the entries
            // are draft records rather than bill entries.
            if (EmptyUtil.isEmpty(draftInfoEntrys) && (payScheBill.getBoolean("ismasterdata") ||
                    !EmptyUtil.isNoEmpty(payScheBill.getString("batchnum")))) {//分录为空的老数据，按票据号查询票据
                DynamicObjectCollection draftnos = payScheBill.getDynamicObjectCollection("draftno");
                // Each draftno element wraps the referenced draft in fbasedataid, and that
                // reference must be non-null here.
                List<Long> draftnoIds = draftnos.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                DynamicObjectCollection draftArr = QueryServiceHelper.query("cdm_draftbillf7", "id,amount", new QFilter[]{new QFilter("id", "in", draftnoIds)});
                draftInfoEntrys = new ArrayList<>(draftArr);
                isOld = true;
            }

            List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(8);
            for (DynamicObject draftInfoEntry : draftInfoEntrys) {
                DraftAmountLockSubInfo needReleaseDraftAmountLockInfo = PayScheHelper.getReleaseLockInfo(payScheBill, isDraftBook, false, draftInfoEntry, isOld);
                draftAmountLockSubInfoList.add(needReleaseDraftAmountLockInfo);
            }

            // A bill with no draft entries adds no lock request, so releaseOrLockDraft is only
            // called for bills that held drafts.
            if(EmptyUtil.isNoEmpty(draftAmountLockSubInfoList)){
                draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
                waitReleaseDraftInfos.add(draftLockInfo);
            }
            //排程中的排程处理单改为未排程，并清零金额、票据号码和流水号
            String scheStatus = payScheBill.getString("schedulstatus");
            // schedulstatus must be non-null here. Only SCHEDULING bills are reset to NOSCHEDULE
            // with amounts zeroed and draft and arrival numbers cleared; bills in other statuses
            // keep their amounts.
            if(scheStatus.equals(ScheStatusEnum.SCHEDULING.getValue())) {
                logger.info("\u6392\u7a0b\u4e2d\u7684\u6392\u7a0b\u5904\u7406\u5355\uff0c\u72b6\u6001\u6539\u4e3a\u672a\u6392\u7a0b\uff0c\u91d1\u989d\u7968\u636e\u6e05\u96f6");
                payScheBill.set("schedulstatus", ScheStatusEnum.NOSCHEDULE.getValue());
                payScheBill.set("amount", BigDecimal.ZERO);
                payScheBill.set("draftamt", BigDecimal.ZERO);
                payScheBill.set("scheduletotalamt", BigDecimal.ZERO);
                payScheBill.set("draftno", null);
                payScheBill.set("lcarrivalno", null);
            }

            //还原接收单，释放余额
            Boolean isBillBids = payScheBill.getBoolean("isbilldibs");
            DynamicObject receiveBill = (DynamicObject) payScheBill.get("dibsbalance");
            // A receipt release is queued only when the bill is flagged isbilldibs and references
            // a receipt bill.
            if(isBillBids && EmptyUtil.isNoEmpty(receiveBill)){
                JSONObject object = new JSONObject();
                object.put("receiveBillId", receiveBill.get("id"));
                object.put("isUsed", false);//反勾选占用。
                // batchnum must be read here, before the reset below nulls it; with a batch number
                // the release is keyed by batch, otherwise by this bill's id.
                String batchNum = payScheBill.getString("batchnum");
                if(StringUtils.isNotEmpty(batchNum)){
                    object.put("batchNum", batchNum);
                }else {
                    object.put("usesourcebill", payScheBill.getLong("id"));
                }
                jsonObjectList.add(object);
            }

            //在修改结果单时，删除支付排程时，由于删除支付排程引起的排程处理单改变的数据需要清零
            payScheBill.set("schedealid", null);
            payScheBill.set("scheduleeditnum", null);
            payScheBill.set("summaryid", null);
            payScheBill.set("batchnum", null);
            payScheBill.set("ismasterdata",false);
            if(isBillBids){//是结算回单同步过来的，需要置空接收单相关字段。
                payScheBill.set("isbilldibs", false);
                payScheBill.set("dibsbalance", null);
                payScheBill.set("balance", BigDecimal.ZERO);
            }
            DynamicObjectCollection draftinfoEntryCol = payScheBill.getDynamicObjectCollection("draftinfoentry");
            // After the entries are cleared, the draft details gathered above exist only in
            // waitReleaseDraftInfos.
            draftinfoEntryCol.clear();

            logger.info("\u4fee\u6539\u540e\u7684\u6392\u7a0b\u5904\u7406\u5355:{}", LoggerPrintHelper.printDyObjLoggerByToString(new DynamicObject[]{payScheBill}));
        }

        // Passes mode=proc_del to a single save of all bills, which runs before any lock or
        // receipt release.
        OperateOption option = OperateOption.create();
        option.setVariableValue("mode", "proc_del");
        TmcOperateServiceHelper.execOperate("save", "psd_schedulebill", payScheBills, option);

        // Draft locks are released only after the save, and only if at least one bill had drafts.
        if (!waitReleaseDraftInfos.isEmpty()) {
            List<LockResult> lockResults = draftLockServiceHelper.releaseOrLockDraft(waitReleaseDraftInfos);
            logger.info("PayScheduleUtil Discard Result => " + LoggerPrintHelper.printCollectionLogger(lockResults));
        }

        //还原接收单（包含释放之前在排程的余额）
        logger.info("PayScheduleUtil:Release the receiving information::{}", jsonObjectList.toString());
        // Receipt bills are released last, and the call is made even when the list is empty.
        PayScheHelper.releaseReceiveBills(jsonObjectList);
    }

    public static List<PayScheCalcModel> getNotMergerScheduleDataList(List<PayScheCalcModel> allScheDataList) {
        // Drops null models and those flagged as archive-merged, keeping the original order.
        return allScheDataList.stream().filter(Objects::nonNull)
                .filter(o -> !o.isArchiveMerger())//不合并存档的排程处理单。
                .collect(Collectors.toList());
    }

    //期望到账日设置
    public static void processExpectDate(List<PayScheCalcModel> scheDatas) {
        scheDatas.stream().forEach(scheData -> {
            Map<String, PaySchePropVal> dataMap = scheData.getDataMap();
            PaySchePropVal paySchePropVal = dataMap.get("e_expectdate");

            // A null e_expectdate entry or a null setting throws here. An empty or "paysche"
            // setting keeps the existing value; "0" gives today's date at 00:00:00.000; any other
            // value must be all digits.
            String payScheDataConfig = paySchePropVal.getPayScheDataSetting().trim();
            Object val = paySchePropVal.getData();
            if(!EmptyUtil.isEmpty(payScheDataConfig) && !"paysche".equals(payScheDataConfig)){
                if("0".equals(payScheDataConfig)){
                    String timestamp = String.format("%s %s", DateUtils.formatString(new Date(), "yyyy-MM-dd"), "00:00:00.000");
                    val = Timestamp.valueOf(timestamp);
                }else if(payScheDataConfig.trim().matches("[0-9]+")){
                    Date nextDay = DateUtils.getNextDay(new Date(), Integer.parseInt(payScheDataConfig));
                    String timestamp = String.format("%s %s", DateUtils.formatString(nextDay, "yyyy-MM-dd"), "00:00:00.000");
                    val = Timestamp.valueOf(timestamp);
                }else{
                    throw new KDBizException(String.format("not support paysche data type: %s", payScheDataConfig));
                }
            }
            // The value is written back even when the setting left it unchanged.
            paySchePropVal.setData(val);
        });
    }

}
