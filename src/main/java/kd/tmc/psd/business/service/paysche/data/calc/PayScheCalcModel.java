/*
 * Holds one row of the schedule-processing entry as a map from entry property keys such as
 * "e_amount" to PaySchePropVal holders. Every typed getter and setter goes through getCalcPropVal
 * and setCalcPropVal, which throw when a key is absent. The balance methods derive amounts from
 * the apply amount times the exchange rate, minus the schedule and draft amounts, at a scale the
 * caller passes in. Copies are made by a fastjson round trip that also carries the draft-info list
 * and the merged-row list. createVirtualPaySche clones a master row into a summed merge row, and
 * initPayScheDraftInfo builds the per-draft transfer amounts.
 */
package kd.tmc.psd.business.service.paysche.data.calc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.StringUtils;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.common.enums.ScheStatusEnum;

/**
 * 排程计算实体
 *
 */
public class PayScheCalcModel implements Serializable {

    /**
     * Keyed by entry property key. Its key set decides which properties replaceData copies and
     * serialize writes, and the setters can only update keys that already exist here.
     */
    private Map<String, PaySchePropVal> dataMap;

    /**
     * Kept outside dataMap, so serialize writes it under the separate "draftInfo" key. Both
     * initPayScheDraftInfo overloads replace it as a whole.
     */
    List<PayScheDraftInfo> payScheDraftInfos;
    /**
     * 标识排程单是否匹配到排程规则
     */
    private boolean notMatchAutoScheRule;

    /**
     * The rows folded into a virtual merge row. serialize writes it under "mergeScheduleInfo", and
     * writes null there when the list is empty.
     */
    private List<PayScheCalcModel> mergeScheduleList;

    /**
     * A plain field that serialize does not write, so clone, cloneBean and deserialize return
     * copies with 0 here. notMatchAutoScheRule is likewise reset to false.
     */
    private long payBillId;

    public PayScheCalcModel(Map<String, PaySchePropVal> dataMap) {
        // The caller's map is stored as given, so the setters on this row change the same holders
        // the caller's map refers to.
        this.dataMap = dataMap;
    }

    public Map<String, PaySchePropVal> getDataMap(){
        return this.dataMap;
    }


    /**
     * Builds one virtual row that stands for all of originPaySches. The first non-null row flagged
     * as master is used, otherwise element 0, so the list must not be empty. The chosen original
     * row is changed in place: it gets the new master id and, if needed, the master flag. Its
     * clone then becomes the virtual row, with a fresh id, summary id -1 and the merge count set
     * to the list size. The sums of the originals' amounts are written onto the clone.
     */
    public static PayScheCalcModel createVirtualPaySche(List<PayScheCalcModel> originPaySches,boolean isFormDB){
        // One random id is shared by the chosen original and the virtual row, which links them
        // through e_masterdataid.
        String masterId = StringUtils.randomWord(32);
        Optional<PayScheCalcModel> first = originPaySches.stream().filter(Objects::nonNull).filter(PayScheCalcModel::isMasterData).findFirst();
        PayScheCalcModel mainPaySche = null;
        //如果没有主数据，默认取一条数据作为主数据，用以赋值虚拟排程数据
        if (!first.isPresent()){
            // No row was flagged as master, so the first element is promoted and keeps that flag
            // on the original.
            mainPaySche = originPaySches.get(0);
            mainPaySche.setMasterData(true);
        }else {
            mainPaySche = first.get();
        }
        mainPaySche.setMasterDataId(masterId);

        // 给虚拟数据赋值
        PayScheCalcModel virtualPaySche = PayScheCalcModel.clone(mainPaySche);
        virtualPaySche.setScheNumber(String.format("%s-VIRTUAL",virtualPaySche.getScheNumber()));
        virtualPaySche.setSummaryId(-1L);
        virtualPaySche.setMasterDataId(masterId);
        virtualPaySche.setMergerCnt(originPaySches.size());
        virtualPaySche.setMergeScheduleList(originPaySches);
        virtualPaySche.setArchiveMerger(true);
        // The id comes from the t_psd_schedulebill id sequence, so the virtual row never reuses
        // the master's e_id.
        virtualPaySche.setScheId(DB.genLongId("t_psd_schedulebill"));
        virtualPaySche.setNewScheData(true);
        // The master flag copied from the original is cleared, so the virtual row is never taken
        // as a master by a later call.
        virtualPaySche.setMasterData(false);
        virtualPaySche.setScheNumber(null);

        BigDecimal applyAmt = BigDecimal.ZERO;
        BigDecimal balanceAmt = BigDecimal.ZERO;
        BigDecimal draftAmt = BigDecimal.ZERO;
        BigDecimal scheAmt = BigDecimal.ZERO;
        List<Long> billDraftIds = new ArrayList<>(originPaySches.size());
        // Apply, schedule and draft amounts are summed raw. The balance goes through
        // getActualBalanceAmt, so rows in TONEXT or YETCHARGEBACK status add zero: balances of 100
        // and 50, with the second row in TONEXT, sum to 100.
        for (PayScheCalcModel originPaySch : originPaySches) {
            applyAmt = applyAmt.add(originPaySch.getApplyAmt());
            balanceAmt = balanceAmt.add(originPaySch.getActualBalanceAmt());
            draftAmt = draftAmt.add(originPaySch.getDraftBillAmt());
            scheAmt = scheAmt.add(originPaySch.getScheAmt());

            List<Long> draftBills = originPaySch.getDraftBillIds();
            if (draftBills != null && draftBills.size() > 0){
                billDraftIds.addAll(draftBills);
            }
        }


        virtualPaySche.setApplyAmt(applyAmt);
        virtualPaySche.setScheBalance(balanceAmt);
        virtualPaySche.setDraftBillAmt(draftAmt);
        virtualPaySche.setScheAmt(scheAmt);

        if (billDraftIds.size() > 0){
            // Duplicate draft ids across the originals are counted once before PayScheHelper
            // totals them. The balance is that total minus the summed apply amount, so drafts of
            // 1000 against an apply total of 800 give 200. A draft total of zero yields zero
            // instead of a negative balance.
            BigDecimal draftAmount = PayScheHelper.getDraftsAmts(billDraftIds.stream().distinct().collect(Collectors.toList()));
            BigDecimal balance = draftAmount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : draftAmount.subtract(applyAmt);
            // The draft balance is written only when the virtual row carries the split-payment
            // flag; otherwise e_balance keeps the value cloned from the master.
            if (virtualPaySche.isBillDibs()){
                virtualPaySche.setBalance(balance);
            }
        }

        // Only for data loaded from the database: the draft infos cloned from the master are moved
        // onto the virtual row's new id and marked as belonging to a merge.
        if(EmptyUtil.isNoEmpty(virtualPaySche.getPayScheDraftInfos()) && isFormDB){
            virtualPaySche.getPayScheDraftInfos().stream().forEach(o->{

                o.setPayScheId(virtualPaySche.getScheId());
                o.setArchiveMerger(true);
            });

        }

        return virtualPaySche;
    }


    /**
     * 标识排程单是否匹配到排程规则
     * @return
     */
    public boolean isNotMatchAutoScheRule(){
        return notMatchAutoScheRule;
    }

    /**
     * 标识排程单是否匹配到排程规则
     * @param notMatchAutoScheRule
     */
    public void setNotMatchAutoScheRule(boolean notMatchAutoScheRule){
        this.notMatchAutoScheRule = notMatchAutoScheRule;
    }

    /**
     * 获取该数据在指定排程时所允许列入付款申请单的实际申请金额
     * @param scale 本位币精度
     * @return
     */
    public BigDecimal getActualApplyAmt(int scale) {
        // Rows moved to the next schedule or already charged back contribute nothing. Otherwise
        // the apply amount is converted at e_exchangerate and rounded half-up: 100 at rate 6.5
        // with scale 2 gives 650.00.
        String scheStatus = getScheStatus();

        if (ScheStatusEnum.TONEXT.getValue().equals(scheStatus) || ScheStatusEnum.YETCHARGEBACK.getValue().equals(scheStatus)) {
            return BigDecimal.ZERO;
        }
        return this.getApplyAmt().multiply(this.getExchangerate()).setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 获取该数据在指定排程时所允许列入付款申请单的实际余额金额
     * @return
     */
    public BigDecimal getActualBalanceAmt() {
        // Applies the same status exclusion as getActualApplyAmt, but returns e_balanceamt
        // unconverted and unrounded.
        String scheStatus = getScheStatus();
        if (ScheStatusEnum.TONEXT.getValue().equals(scheStatus) || ScheStatusEnum.YETCHARGEBACK.getValue().equals(scheStatus)) {
            return BigDecimal.ZERO;
        }
        return this.getScheBalance();
    }

    /**
     * 重新计算余额
     * @param scale 本位币精度
     * @return 是否超付线
     */
    public boolean reCalcBalance(int scale) {
        // The total is the schedule amount plus the draft amount, and the balance is the converted
        // apply amount minus that total, all at the given scale. With apply 100, rate 1, schedule
        // 60 and draft 30, the total is 90, the balance is 10 and the result is false.
        BigDecimal totalAmt = this.getScheAmt().add(this.getDraftBillAmt()).setScale(scale, BigDecimal.ROUND_HALF_UP);
        BigDecimal applyAmt = this.getApplyAmt().multiply(this.getExchangerate()).setScale(scale, BigDecimal.ROUND_HALF_UP);
        BigDecimal balance = applyAmt.subtract(totalAmt).setScale(scale, BigDecimal.ROUND_HALF_UP);
        boolean isMoreThanApplyAmount = false;

        // Over-allocation case: with schedule 80 and draft 40 against 100, the balance is -20. It
        // becomes 120 + (-20) = 100, the whole converted apply amount. Both allocations are
        // released, the total becomes 0 and the method returns true.
        if (BigDecimal.ZERO.compareTo(balance) > 0) {
            balance = totalAmt.add(balance);
            totalAmt = BigDecimal.ZERO;
            this.setScheAmt(BigDecimal.ZERO);
            this.setDraftBillAmt(BigDecimal.ZERO);
            isMoreThanApplyAmount = true;
        }

        this.setScheBalance(balance);
        this.setTotalAmt(totalAmt);

        return isMoreThanApplyAmount;
    }

    /**
     * 仅判断 如果余额是负数 释放排程金额和支票金额
     * @param scale
     * @return
     */
    public boolean isNegativeBalance(int scale) {
        // Runs the same arithmetic as reCalcBalance, but on a negative balance it only zeroes the
        // schedule and draft amounts. e_balanceamt and e_totalamt are left unchanged in every
        // case.
        BigDecimal totalAmt = this.getScheAmt().add(this.getDraftBillAmt()).setScale(scale, BigDecimal.ROUND_HALF_UP);
        BigDecimal applyAmt = this.getApplyAmt().multiply(this.getExchangerate()).setScale(scale, BigDecimal.ROUND_HALF_UP);
        BigDecimal balance = applyAmt.subtract(totalAmt).setScale(scale, BigDecimal.ROUND_HALF_UP);
        boolean isMoreThanApplyAmount = false;

        if (BigDecimal.ZERO.compareTo(balance) > 0) {
            this.setScheAmt(BigDecimal.ZERO);
            this.setDraftBillAmt(BigDecimal.ZERO);
            isMoreThanApplyAmount = true;
        }

        return isMoreThanApplyAmount;
    }

    /**
     * 获取拆分父数据
     * @param payScheCalcModel 当前数据
     * @param payScheDataList 全部数据
     * @return
     */
    public static Long getTopSplitId(PayScheCalcModel payScheCalcModel, List<PayScheCalcModel> payScheDataList) {
        // Follows split sources through getPrevSplitId up to the earliest ancestor present in the
        // list. Returns that ancestor's id, or null when the row itself is the root, meaning it
        // has no split source in the list.
        Long prevId = getPrevSplitId(payScheCalcModel, payScheDataList);
        if (!payScheCalcModel.getScheId().equals(prevId)) {
            return prevId;
        }
        return null;
    }

    /**
     * 获取指定属性的计算器
     * @param scheCalcProp 排程处理单分录属性
     * @param <T> 排程处理单分录属性对应数据类型
     * @return
     */
    public <T> PaySchePropVal<T> getCalcProp(String scheCalcProp){
        // A key missing from dataMap is reported as a localized KDBizException naming the key. T
        // is not checked here, so a type mismatch shows up as a ClassCastException where the
        // caller uses the result.
        PaySchePropVal data = dataMap.get(scheCalcProp);
        if(data == null){
            throw new KDBizException(String.format(ResManager.loadKDString("排程处理单分录属性未找到：%s。", "PayScheCalcModel_0", "tmc-psd-business", new Object[0]), scheCalcProp));
        }
        return data;
    }

    /**
     * 获取指定属性的数据值
     * @param scheCalcProp 排程处理单分录属性
     * @param <T> 排程处理单分录属性对应数据类型
     * @return
     */
    public <T> T getCalcPropVal(String scheCalcProp){
        // Returns whatever the holder stores, which may be null; only the non-primitive getters
        // pass that null on unchanged.
        PaySchePropVal<T> calc = getCalcProp(scheCalcProp);
        return calc.getData();
    }

    /**
     * 更新指定属性的数据值
     * @param scheCalcProp 排程处理单分录属性
     * @param val 新的值
     * @param <T> 排程处理单分录属性对应数据类型
     */
    public <T> void setCalcPropVal(String scheCalcProp, T val){
        // Updates the existing holder in place; a property that is not already in dataMap cannot
        // be added this way, and the call throws instead.
        PaySchePropVal<T> data = getCalcProp(scheCalcProp);
        data.setData(val);
    }

    /**
     * 将指定数据的数据覆盖到该行
     * @param calcModel
     */
    public void replaceData(PayScheCalcModel calcModel) {
        // Walks this row's keys, so the source row must contain every one of them, or
        // getCalcPropVal throws partway and leaves the earlier properties already overwritten.
        for (String prop : this.dataMap.keySet()) {
            this.setCalcPropVal(prop, calcModel.getCalcPropVal(prop));
        }
    }

    /**
     * 将指定数据的数据覆盖到该行
     * @param calcModel 数据源
     * @param needProps 更新的属性
     */
    public void updateData(PayScheCalcModel calcModel, List<String> needProps) {
        // Only the listed properties are copied. Each one must exist in both rows.
        for (String prop : needProps) {
            this.setCalcPropVal(prop, calcModel.getCalcPropVal(prop));
        }
    }

    /**
     * Recursive walk up the split chain. It stops at a row whose split id is 0 or refers to an id
     * not in the list, and returns that row's own id. If C was split from B and B from A, and A
     * has split id 0, starting at C returns A's id.
     */
    private static Long getPrevSplitId(PayScheCalcModel payScheCalcModel, List<PayScheCalcModel> payScheDataList) {
        Long splitSourceId = payScheCalcModel.getSplitId();
        // The ids are collected once per call so that indexOf can tell whether the split source is
        // among the rows being processed.
        List<Long> payScheDataIds = payScheDataList.stream().map(PayScheCalcModel::getScheId).collect(Collectors.toList());
        if (splitSourceId == null || splitSourceId.equals(0L) || payScheDataIds.indexOf(splitSourceId) == -1) {
            return payScheCalcModel.getScheId();
        }
        for (PayScheCalcModel data : payScheDataList) {
            Long scheId = data.getScheId();
            if (scheId.equals(splitSourceId)) {
                return getPrevSplitId(data, payScheDataList);
            }
        }
        return null;
    }

    /**
     * 获取分组字段标识
     * @return
     */
    public String getGroupKey(List<String> groupCalcProps) {
        // Each grouping property's normalized value is appended followed by "___", and a null
        // value appends "null". Company 123 and amount 5 give "123___5.0000000000___", so rows
        // with equal keys fall into the same group.
        StringBuilder groupKey = new StringBuilder();
        for (String calcProp : groupCalcProps) {
            Object val = getGroupVal(calcProp);
            groupKey.append(val).append("___");
        }
        return groupKey.toString();
    }

    /**
     * 获取分组字段值
     * @param groupCalcProp
     * @return
     */
    public Object getGroupVal(String groupCalcProp) {
        // Normalizes values so that equal business values give equal group keys.
        Object val = this.getCalcPropVal(groupCalcProp);
        if (val instanceof Date) {
            // 对日期取值做规范化
            val = DateUtils.getDataFormat((Date) val, true);
            val = ((Date) val).getTime();
        } else if (val instanceof BigDecimal) {
            // 对金额取值做规范化
            val = ((BigDecimal) val).setScale(10, RoundingMode.HALF_UP);
        }
        return val;
    }

    /**
     * 获取分录类型
     * @return
     */
    public static DynamicObjectType getCalcEntryType() {
        // Reads the row type of the entryentity collection on the psd_schebillcalc entity from the
        // metadata cache, which is the entry type these property keys belong to.
        return ((DynamicCollectionProperty) EntityMetadataCache.getDataEntityType("psd_schebillcalc").getProperty("entryentity"))
                .getDynamicCollectionItemPropertyType();
    }

    /**
     * 序列化对象
     * @return
     */
    public String serialize() {
        // Produces a JSON object mapping each property key to that holder's own JSON string, so
        // the values are JSON nested inside strings. The keys "draftInfo" and "mergeScheduleInfo"
        // are added last and would replace any property with the same name.
        Map<String, String> serializedDataMap = new HashMap<>(10);
        for (Map.Entry<String, PaySchePropVal> entry : dataMap.entrySet()) {
            PaySchePropVal value = entry.getValue();
            // WriteClassName records the concrete types inside each holder, and
            // NotWriteRootClassName leaves the class name off the holder itself.
            String serializedVal = JSON.toJSONString(value, getSerializeFeature());
            serializedDataMap.put(entry.getKey(), serializedVal);
        }

        String draftInfoJSON = JSON.toJSONString(  getPayScheDraftInfos(),getSerializeFeature());
        serializedDataMap.put("draftInfo", draftInfoJSON);

        // The merged rows are written with fastjson's bean serialization of PayScheCalcModel, not
        // through this method.
        String mergeScheduleInfo = EmptyUtil.isNoEmpty(getMergeScheduleList())?JSON.toJSONString(  getMergeScheduleList(),getSerializeFeature()):null;
        serializedDataMap.put("mergeScheduleInfo", mergeScheduleInfo);

        return JSON.toJSONString(serializedDataMap);
    }

    /**
     * 克隆数据
     * @param originPaySche
     * @return
     */
    public static PayScheCalcModel clone(PayScheCalcModel originPaySche) {
        // Makes a deep copy through a full serialize and deserialize round trip, so only dataMap,
        // the draft infos and the merged rows survive into the copy.
        String originPayScheJsonStr = originPaySche.serialize();
        return deserialize(originPayScheJsonStr);
    }

    public static String serializeList(List<PayScheCalcModel> calcModelList) {
        // Each row becomes its own serialized string, and the list is written as a JSON array of
        // those strings, which is what deserializeList expects.
        List<String> serializedList = calcModelList.stream().map(PayScheCalcModel::serialize).collect(Collectors.toList());
        return JSON.toJSONString(serializedList);
    }

    /**
     * 反序列化成对象
     * @param serializeString
     * @return
     */
    public static PayScheCalcModel deserialize(String serializeString) {
        // Reverses serialize by dispatching on the key. The two reserved keys fill the side lists,
        // and every other key is parsed back into a PaySchePropVal.
        Map<String, PaySchePropVal> dataMap = new HashMap<>(10);
        Map<String, String> serializedDataMap = JSON.parseObject(serializeString, new TypeReference<Map<String, String>>(){});

        List<PayScheDraftInfo> payScheDraftInfos = null;
        List<PayScheCalcModel> mergeScheduleList = null;
        for (Map.Entry<String, String> entry : serializedDataMap.entrySet()) {
            if("draftInfo".equals(entry.getKey())){
                payScheDraftInfos = JSON.parseArray(entry.getValue(), PayScheDraftInfo.class);
            }else if("mergeScheduleInfo".equals(entry.getKey())){
                // An empty or null merge entry leaves mergeScheduleList null rather than an empty
                // list.
                if(EmptyUtil.isNoEmpty(entry.getValue())){
                    mergeScheduleList = JSON.parseArray(entry.getValue(), PayScheCalcModel.class);
                }
            }else {
                String serializedVal = entry.getValue();
                PaySchePropVal val = JSON.parseObject(serializedVal, PaySchePropVal.class);
                dataMap.put(entry.getKey(), val);
            }
        }
        PayScheCalcModel payScheCalcModel = new PayScheCalcModel(dataMap);

        payScheCalcModel.setPayScheDraftInfos(payScheDraftInfos);
        payScheCalcModel.setMergeScheduleList(mergeScheduleList);

        return payScheCalcModel;
    }

    public static List<PayScheCalcModel> deserializeList(String serializeString) {
        List<PayScheCalcModel> dataList = new ArrayList<>();
        // Null input, or a JSON null, gives an empty list. Null elements inside the array are
        // skipped instead of being deserialized.
        List<String> serializedList = JSON.parseArray(serializeString, String.class);
        if(null != serializedList){
            dataList = serializedList.stream().filter(Objects::nonNull).map(PayScheCalcModel::deserialize).collect(Collectors.toList());
        }
        return dataList;
    }

    /**
     * 克隆对象
     * @return
     */
    public PayScheCalcModel cloneBean() {
        // Does the same as clone(this), and likewise drops payBillId and the rule-match flag.
        return PayScheCalcModel.deserialize(this.serialize());
    }

    private static SerializerFeature[] getSerializeFeature() {
        // A new array is built on each call, so callers cannot change a shared feature set.
        return new SerializerFeature[]{SerializerFeature.IgnoreNonFieldGetter, SerializerFeature.WriteClassName, SerializerFeature.NotWriteRootClassName};
    }

    /**
     * 拆分标识
     * @return
     */
    public String getSplitno() {
        // Returns the raw e_splitno value. Splitting relationships are followed through getSplitId
        // instead.
        return getCalcPropVal("e_splitno");
    }

    public void setSplitno(String splitno) {
        setCalcPropVal("e_splitno", splitno);
    }

    public Long getApplySettlementTypeId() {
        // Read straight from e_applysettletype, with no conversion or default, so a missing value
        // comes back as null.
        return getCalcPropVal("e_applysettletype");
    }

    public void setApplySettlementTypeId(Long applySettlementTypeId) {
        setCalcPropVal("e_applysettletype", applySettlementTypeId);
    }

    /**
     * 申请日期
     * @return
     */
    public Date getApplyDate() {
        return getCalcPropVal("e_applydate");
    }

    public void setApplyDate(Date applyDate) {
        setCalcPropVal("e_applydate", applyDate);
    }

    /**
     * 排程处理单编号
     * @return
     */
    public String getScheNumber() {
        return getCalcPropVal("e_billno");
    }

    public void setScheNumber(String scheNumber) {
        setCalcPropVal("e_billno", scheNumber);
    }

    public Long getPaymenttypeId() {
        return getCalcPropVal("e_paymenttype");
    }

    public void setPaymenttypeId(Long paymenttypeId) {
        setCalcPropVal("e_paymenttype", paymenttypeId);
    }

    public String getAcctBankType() {
        return getCalcPropVal("e_acctbanktype");
    }

    public void setAcctBankType(String acctBankType) {
        setCalcPropVal("e_acctbanktype", acctBankType);
    }

    /**
     * 排程处理单分录id
     * @return
     */
    public Long getScheId() {
        // The row id used to link split rows, draft infos and virtual merge rows.
        return getCalcPropVal("e_id");
    }

    public void setScheId(Long scheId) {
        setCalcPropVal("e_id", scheId);
    }

    /**
     * 排程处理单id
     * @return
     */
    public Long getSummaryId() {
        return getCalcPropVal("e_summaryid");
    }

    public void setSummaryId(Long summaryId) {
        setCalcPropVal("e_summaryid", summaryId);
    }

    public Date getExpectDate() {
        return getCalcPropVal("e_expectdate");
    }

    public void setExpectDate(Date expectDate) {
        setCalcPropVal("e_expectdate", expectDate);
    }

    /**
     * 支付币种
     * @return
     */
    public Long getCurrencyId() {
        return getCalcPropVal("e_paycurrency");
    }

    public void setCurrencyId(Long currencyId) {
        setCalcPropVal("e_paycurrency", currencyId);
    }

    /**
     * 资金用途编号
     * @return
     */
    public Long getFundUsageId() {
        return getCalcPropVal("e_fundflowitem");
    }

    public void setFundUsageId(Long fundUsageId) {
        setCalcPropVal("e_fundflowitem", fundUsageId);
    }

    /**
     * 排程金额
     * @return
     */
    public BigDecimal getScheAmt() {
        // Feeds the totals in reCalcBalance and isNegativeBalance. Both methods can reset it to
        // zero.
        return getCalcPropVal("e_amount");
    }

    /**
     * 结算方式
     * @return
     */
    public Long getSettleTypeId() {
        return getCalcPropVal("e_settletype");
    }

    public void setScheAmt(BigDecimal scheAmt) {
        setCalcPropVal("e_amount", scheAmt);
    }

    public void setSettleTypeId(Long settleTypeId) {
        setCalcPropVal("e_settletype", settleTypeId);
    }

    public Long getAcctBankId() {
        return getCalcPropVal("e_acctbank");
    }

    public void setAcctBankId(Long acctBankId) {
        setCalcPropVal("e_acctbank", acctBankId);
    }

    public String getPayChannel() {
        return getCalcPropVal("e_paymentchannel");
    }

    public void setPayChannel(String payChannel) {
        setCalcPropVal("e_paymentchannel", payChannel);
    }

    /**
     * 支票金额
     * @return
     */
    public BigDecimal getDraftBillAmt() {
        // Both balance methods can reset this to zero, and initPayScheDraftInfo adds it to the
        // schedule balance to form the amount that drafts may take.
        return getCalcPropVal("e_draftamt");
    }

    public void setDraftBillAmt(BigDecimal draftBillAmt) {
        setCalcPropVal("e_draftamt", draftBillAmt);
    }

    public String getDraftPayMethod() {
        return getCalcPropVal("e_draftpaymethod");
    }

    public void setDraftPayMethod(String draftPayMethod) {
        setCalcPropVal("e_draftpaymethod", draftPayMethod);
    }

    public String getDraftpaychannel() {
        return getCalcPropVal("e_draftpaychannel");
    }

    public void setDraftpaychannel(String draftpaychannel) {
        setCalcPropVal("e_draftpaychannel", draftpaychannel);
    }

    public Long getDraftSettleTypeId() {
        return getCalcPropVal("e_draftsettletype");
    }

    public void setDraftSettleTypeId(Long draftSettleTypeId) {
        setCalcPropVal("e_draftsettletype", draftSettleTypeId);
    }

    public List<Long> getDraftBillIds() {
        // initPayScheDraftInfo removes dropped drafts from the list this returns.
        return getCalcPropVal("e_draftno");
    }

    /**
     * 限制指定银行
     * @return
     */
    public List<Long> getLimitbankIds() {
        return getCalcPropVal("e_limitbank");
    }

    public void setLimitbankIds(List<Long> limitbankIds) {
        setCalcPropVal("e_limitbank", limitbankIds);
    }


    public void setDraftBillIds(List<Long> draftBillIds) {
        setCalcPropVal("e_draftno", draftBillIds);
    }

    public BigDecimal getApplyAmt() {
        // Stored in the apply currency. getActualApplyAmt and the balance methods convert it with
        // getExchangerate, while createVirtualPaySche sums it unconverted.
        return getCalcPropVal("e_applyamt");
    }

    public void setApplyAmt(BigDecimal applyAmt) {
        setCalcPropVal("e_applyamt", applyAmt);
    }

    /**
     * 余额
     * @return
     */
    public BigDecimal getScheBalance() {
        // reCalcBalance writes this, and initPayScheDraftInfo reads it as the part of the
        // allocation that drafts may still cover.
        return getCalcPropVal("e_balanceamt");
    }

    public void setScheBalance(BigDecimal scheBalance) {
        setCalcPropVal("e_balanceamt", scheBalance);
    }

    public String getScheStatus() {
        // getActualApplyAmt and getActualBalanceAmt compare this against ScheStatusEnum values.
        return getCalcPropVal("e_schedulstatus");
    }

    public void setScheStatus(String scheStatus) {
        setCalcPropVal("e_schedulstatus", scheStatus);
    }

    public String getBatchnum() {
        return getCalcPropVal("e_batchnum");
    }

    public void setBatchnum(String batchnum) {
        setCalcPropVal("e_batchnum", batchnum);
    }

    public String getBatchnumBak() {
        return getCalcPropVal("e_batchnumbak");
    }

    public void setBatchnumBak(String batchnumBak) {
        setCalcPropVal("e_batchnumbak", batchnumBak);
    }

    /**
     * 拆分来源id
     * @return
     */
    public Long getSplitId() {
        // The stored value is converted through toString, so numbers or numeric strings all come
        // back as a Long. A missing value becomes 0, which getPrevSplitId treats as having no
        // split source.
        Long splitId =   Optional.ofNullable(getCalcPropVal("e_splitid"))
                .map(o -> Long.valueOf(o.toString()))
                .orElseGet(() -> 0L);
        return splitId;
    }

    public void setSplitId(Long splitId) {
        setCalcPropVal("e_splitid", splitId);
    }

    /**
     * 组织id
     * @return
     */
    public Long getOrgId() {
        return getCalcPropVal("e_company");
    }

    public void setOrgId(Long orgId){
        setCalcPropVal("e_company", orgId);
    }

    /**
     * 是否是新生成排程数据
     * @return
     */
    public boolean isNewScheData(){
        // A missing flag reads as false. getIsNeedFin, isDiffSplit and isArchiveMerger follow the
        // same rule.
        Boolean val = getCalcPropVal("e_newschedata");
        if(val == null){
            return false;
        }
        return val;
    }

    public void setNewScheData(boolean newScheData) {
        setCalcPropVal("e_newschedata", newScheData);
    }


    public Long getProjectId(){
        return getCalcPropVal("e_project");
    }

    public void setProjectId(Long projectId) {
        setCalcPropVal("e_project", projectId);
    }

    public Long getRecId(){
        return getCalcPropVal("e_recid");
    }

    public void setRecId(Long recId) {
        setCalcPropVal("e_recid", recId);
    }

    public String getRecType(){
        return getCalcPropVal("e_payeetype");
    }

    public void setRecType(String recType) {
        setCalcPropVal("e_payeetype", recType);
    }

    public Integer getPrimary(){return getCalcPropVal("e_prime");}

    public void setPrimary(Integer primary) {setCalcPropVal("e_prime",primary);}

    public Long getApplyCurrencyId(){return getCalcPropVal("e_currency");}

    public void setApplyCurrencyId(Long applyCurrencyId){setCalcPropVal("e_currency",applyCurrencyId);}

    public String getSourceBillNo() {return getCalcPropVal("e_sourcebillnumber");}

    public String getSourceBillType() {return getCalcPropVal("e_sourcebilltype");}



    /**
     * 是否需要支付立项
     * @return
     */
    public Boolean getIsNeedFin() {
        Boolean val = getCalcPropVal("e_isneedfin");
        if(val == null){
            return false;
        }
        return val;
    }

    public void setIsNeedFin(Boolean isNeedFin) {
        setCalcPropVal("e_isneedfin", isNeedFin);
    }

    /**
     * 数据创建时间
     * @return
     */
    public Date getCreateTime() {
        return getCalcPropVal("e_createtime");
    }

    public void setCreateTime(Date createTime) {
        setCalcPropVal("e_createtime", createTime);
    }

    /**
     * 汇率表
     * @return
     */
    public Long getExratetable() {
        return getCalcPropVal("e_exratetable");
    }

    public void setExratetable(Long exratetable) {
        setCalcPropVal("e_exratetable", exratetable);
    }

    /**
     * 汇率
     * @return
     */
    public BigDecimal getExchangerate() {
        // The multiplier from the apply currency into the currency that the scale argument of the
        // balance methods refers to.
        return getCalcPropVal("e_exchangerate");
    }

    public void setExchangerate(BigDecimal exchangerate) {
        setCalcPropVal("e_exchangerate", exchangerate);
    }

    public String getPayeeName() {
        return getCalcPropVal("e_payeename");
    }

    public void setPayeeName(String name) {
        setCalcPropVal("e_payeename", name);
    }

    public void setFreezeStatus(String freezeStatus) {
        setCalcPropVal("e_freezestatus",freezeStatus);
    }
    public String getFreezeStatus() {
        return getCalcPropVal("e_freezestatus");
    }
    public void setTotalAmt(BigDecimal totalAmt) {
        setCalcPropVal("e_totalamt",totalAmt);
    }
    /**
     * Set by reCalcBalance to the rounded schedule-plus-draft total, or to 0 when that total
     * exceeded the apply amount.
     */
    public BigDecimal getTotalAmt() {
        return getCalcPropVal("e_totalamt");
    }

    public void setPayeeAcct(Long acctId) {
        setCalcPropVal("e_payeeacct",acctId);
    }
    public Long getPayeeAcct() {
        return getCalcPropVal("e_payeeacct");
    }

    public void setPayeeBank(Long bankId) {
        setCalcPropVal("e_payeebank",bankId);
    }

    public Long getPayeeBank() {
        return getCalcPropVal("e_payeebank");
    }

    public void setApplyPayChannel(String applyPayChannel) {
        setCalcPropVal("e_applypaychannel",applyPayChannel);
    }

    public String getApplyPayChannel(){
        return getCalcPropVal("e_applypaychannel");
    }

    public void setDiffSplit(boolean diffSplit){
        setCalcPropVal("e_issplit",diffSplit);
    }

    public boolean isDiffSplit(){
        Boolean val = getCalcPropVal("e_issplit");
        if(val == null){
            return false;
        }
        return val;
    }

    public void setTransferPost(String transferPost) {
        // A null or empty value is ignored, so the previous transfer post is kept rather than
        // cleared.
        if(StringUtils.isEmpty(transferPost)){
            return;
        }
        setCalcPropVal("e_transferpost",transferPost);
    }

    public String getTransferPost(){
        return getCalcPropVal("e_transferpost");
    }

    public Date getExpectPayDate() {
        return getCalcPropVal("e_expectpaydate");
    }

    public void setExpectPayDate(Date expectPayDate) {
        setCalcPropVal("e_expectpaydate",expectPayDate);
    }

    public BigDecimal getWaitpayAmt() {
        return getCalcPropVal("e_waitpayamt");
    }

    public void setWaitpayAmt(BigDecimal waitpayamt) {
        setCalcPropVal("e_waitpayamt",waitpayamt);
    }

    public Long getApplyAcct() {
        return getCalcPropVal("e_applyacctbank");
    }

    public void setApplyAcct(Long applyAcct) {
        setCalcPropVal("e_applyacctbank",applyAcct);
    }

    public boolean isMasterData(){
        // The stored Boolean is unboxed as is, with no null default, unlike isArchiveMerger.
        // createVirtualPaySche relies on this to find the master row.
        return getCalcPropVal("e_ismasterdata");
    }

    public void setMasterData(boolean masterData){
        setCalcPropVal("e_ismasterdata",masterData);
    }

    public String getMasterDataId() {
        return getCalcPropVal("e_masterdataid");
    }

    /**
     * createVirtualPaySche writes the same random id to the master row and the virtual row.
     */
    public void setMasterDataId(String masterDataId) {
        setCalcPropVal("e_masterdataid",masterDataId);
    }

    public Integer getMergerCnt(){
        return getCalcPropVal("e_mergercnt");
    }

    public void setMergerCnt(Integer mergerCnt){
        setCalcPropVal("e_mergercnt",mergerCnt);
    }

    public boolean isArchiveMerger() {
        Boolean result = getCalcPropVal("e_isarchivemerger");
        return result == null ? false:result;
    }

    public void setArchiveMerger(boolean archiveMerger) {
        setCalcPropVal("e_isarchivemerger", archiveMerger);
    }

    /**
     * 拆付标识
     * @return
     */
    public Boolean isBillDibs(){
        // Returns the stored Boolean as is. createVirtualPaySche and initPayScheDraftInfo use it
        // as a condition.
        return getCalcPropVal("e_isbilldibs");
    }

    public void setBillDibs(Boolean isBillDibs){
        setCalcPropVal("e_isbilldibs",isBillDibs);
    }


    /**
     * 余额
     * @return
     */
    public BigDecimal getBalance(){
        // Separate from e_balanceamt. createVirtualPaySche sets it to the draft total minus the
        // apply total for split-payment rows.
        return getCalcPropVal("e_balance");
    }

    public void setBalance(BigDecimal balance){
        setCalcPropVal("e_balance",balance);
    }

    /**
     * 拆付余额
     * @return
     */
    public Long getDibsBalance(){
        return getCalcPropVal("e_dibsbalance");
    }

    public void setDibsBalance(Long dibsBalance){
        setCalcPropVal("e_dibsbalance",dibsBalance);
    }

    public Long getItemPayee(){
        return getCalcPropVal("e_itempayee");
    }

    public void setItemPayee(Long itemPayee){
        setCalcPropVal("e_itempayee",itemPayee);
    }

    public String getItemPayeeType() {
        return getCalcPropVal("e_itempayeetype");
    }

    public void setItemPayeeType(String type) {
        setCalcPropVal("e_itempayeetype",type);
    }

    public String getLcArrivalNo(){
        return getCalcPropVal("e_lcarrival");
    }

    public Long getDraftAcctBankId() {
        return getCalcPropVal("e_draftpayacct");
    }

    public void setDraftAcctBankId(Long draftPayAcctId) {
        setCalcPropVal("e_draftpayacct",draftPayAcctId);
    }

    public List<PayScheDraftInfo> getPayScheDraftInfos() {
        // Returns the held list itself, so changes made by callers also change this row's draft
        // infos.
        return this.payScheDraftInfos;
    }

    public void setPayScheDraftInfos(List<PayScheDraftInfo> payScheDraftInfos) {
        this.payScheDraftInfos = payScheDraftInfos;
    }

    /**
     * 根据票据数据初始化排程票据信息
     * @param draftMapRelation 票据id与票据数据的映射
     */
    public void initPayScheDraftInfo(Map<Long, DynamicObject> draftMapRelation) {

        // Spreads the row's draft allocation over its draft bills, in the order of
        // getDraftBillIds, and replaces the draft-info list with the result. draftMapRelation must
        // contain a draft object for every id in e_draftno, because draftDy is used without a null
        // check.
        List<PayScheDraftInfo> payScheDraftInfos = new ArrayList<>(0);

        // get draftids
        List<Long> draftBillIds = getDraftBillIds();
        List<PayScheDraftInfo> payScheDrafts = getPayScheDraftInfos();

        Map<Long, PayScheDraftInfo> draftInfoMap = new HashMap<>(16);
        if (payScheDrafts != null) {
            for (PayScheDraftInfo payScheDraftInfo : payScheDrafts) {
                Long draftId = payScheDraftInfo.getDraftId();
                draftInfoMap.put(draftId, payScheDraftInfo);
            }
        }

        // The amount drafts may cover is the draft amount (null counts as 0) plus the schedule
        // balance. originDraftAmount keeps that starting figure for the over-allocation check
        // below.
        BigDecimal remainDraftAmount = this.getDraftBillAmt() == null ? BigDecimal.ZERO : this.getDraftBillAmt();
        BigDecimal scheBalance = this.getScheBalance();
        remainDraftAmount = remainDraftAmount.add(scheBalance);
        BigDecimal originDraftAmount = BigDecimal.ZERO;
        originDraftAmount = originDraftAmount.add(remainDraftAmount);

        if (!EmptyUtil.isEmpty(draftBillIds)) {
            // 已有票据信息时沿用其转让金额
            Map<Long, BigDecimal> oldTransferAmtMap = Optional.ofNullable(this.getPayScheDraftInfos())
                    .map(draftInfos -> draftInfos.stream().collect(Collectors.toMap(o -> o.getDraftId(), o -> o.getTransferAmt()))).orElseGet(() -> new HashMap<Long, BigDecimal>(0));

            BigDecimal totalDraftAmount = BigDecimal.ZERO;

            Set<Long> removeIds = new HashSet<>(draftBillIds.size());
            for (Long draftBillId : draftBillIds) {

                DynamicObject draftDy = draftMapRelation.get(draftBillId);

                PayScheDraftInfo oldPayScheDraftInfo = draftInfoMap.get(draftBillId);

                PayScheDraftInfo payScheDraftInfo = new PayScheDraftInfo();
                payScheDraftInfo.setPayScheId(getScheId());
                payScheDraftInfo.setPayScheNumber(getScheNumber());
                payScheDraftInfo.setDraftId(draftBillId);

                BigDecimal oldTransferAmt = oldTransferAmtMap.get(draftBillId);

                BigDecimal draftAmt = BigDecimal.ZERO;
                boolean isOld = true;
                // A draft with a previous amount keeps it unchanged. A new draft starts from its
                // availableamount, with null counting as 0.
                if (EmptyUtil.isNoEmpty(oldTransferAmt)) {
                    draftAmt = oldTransferAmt;
                } else {
                    draftAmt = Optional.ofNullable(draftDy.getBigDecimal("availableamount"))
                            .orElseGet(() -> BigDecimal.ZERO);
                    isOld = false;
                }


                boolean isSplit = draftDy.getBoolean("issplit");
                // Cases are tried in order. Existing and non-splittable drafts take their full
                // amount, even if that drives the remainder negative. A splittable draft takes its
                // full amount if the remainder covers it. With nothing left it is dropped.
                // Otherwise it takes just the remainder: with 80 available, splittable drafts of
                // 60, 40 and 10 get 60, 20 and nothing.
                if (isOld) {
                    payScheDraftInfo.setTransferAmt(draftAmt);
                    totalDraftAmount = totalDraftAmount.add(draftAmt);
                    remainDraftAmount = remainDraftAmount.subtract(draftAmt);
                } else if (!isSplit) {
                    // 不可拆付,整张支付
                    payScheDraftInfo.setTransferAmt(draftAmt);
                    totalDraftAmount = totalDraftAmount.add(draftAmt);
                    remainDraftAmount = remainDraftAmount.subtract(draftAmt);
                } else if (remainDraftAmount.compareTo(draftAmt) >= 0) {
                    payScheDraftInfo.setTransferAmt(draftAmt);
                    totalDraftAmount = totalDraftAmount.add(draftAmt);
                    remainDraftAmount = remainDraftAmount.subtract(draftAmt);
                } else if (BigDecimal.ZERO.compareTo(remainDraftAmount) >= 0) {
                    // 没票可拆
                    removeIds.add(draftBillId);
                    continue;
                } else {
                    payScheDraftInfo.setTransferAmt(remainDraftAmount);
                    totalDraftAmount = totalDraftAmount.add(remainDraftAmount);
                    remainDraftAmount = remainDraftAmount.subtract(remainDraftAmount);
                }


                // A non-splittable draft that pushes the total above the starting amount is rolled
                // back and dropped, unless the row is a master or a split-payment row. With 80
                // available and a 60 already taken, a non-splittable 30 is dropped here.
                if (totalDraftAmount.compareTo(originDraftAmount) > 0 && !isSplit && !this.isMasterData() && !this.isBillDibs()){
                    totalDraftAmount = totalDraftAmount.subtract(draftAmt);
                    remainDraftAmount = remainDraftAmount.add(draftAmt);
                    removeIds.add(draftBillId);
                    continue;
                }

                payScheDraftInfo.setCurrencyId(this.getApplyCurrencyId());
                payScheDraftInfo.setBillDibs(this.isBillDibs());
                payScheDraftInfo.setBatchnum(this.getBatchnum());
                payScheDraftInfo.setRptype(draftDy.getString("rptype"));
                payScheDraftInfo.setElcCirculateStatus(draftDy.getString("elccirculatestatus"));
                payScheDraftInfo.setSplit(draftDy.getBoolean("issplit"));
                payScheDraftInfo.setSonPakAmt(draftDy.getBigDecimal("amount"));
                payScheDraftInfo.setArchiveMerger(this.isArchiveMerger());
                // Keeps the draft log id from the earlier info so the existing link is reused; a
                // new draft gets 0.
                if(oldPayScheDraftInfo!=null)
                    payScheDraftInfo.setDraftLogId(oldPayScheDraftInfo.getDraftLogId());
                else
                    payScheDraftInfo.setDraftLogId(0L);
                payScheDraftInfos.add(payScheDraftInfo);

            }
            // Dropped drafts are removed from the id list that getDraftBillIds returned, so those
            // ids end up without an info.
            if (removeIds.size() > 0) {
                draftBillIds.removeAll(removeIds);
            }
        }
        // Replaced even when there are no draft ids, which leaves an empty list rather than the
        // old infos.
        this.setPayScheDraftInfos(payScheDraftInfos);
    }

    /**
     * 根据票据分录初始化排程票据信息
     * @param draftEntrys
     */
    public void initPayScheDraftInfo(DynamicObjectCollection draftEntrys) {
        // Rebuilds the infos from saved draft entry rows, taking each de_transferamt as stored,
        // with no allocation. A null or empty collection yields an empty list.
        List<PayScheDraftInfo> payScheDraftInfos = new ArrayList<>(0);

        if(EmptyUtil.isNoEmpty( draftEntrys)){
            for (DynamicObject draftEntry : draftEntrys) {
                DynamicObject draftObj = draftEntry.getDynamicObject("de_draftinfo");
                PayScheDraftInfo payScheDraftInfo = new PayScheDraftInfo();
                payScheDraftInfo.setPayScheId(getScheId());
                payScheDraftInfo.setPayScheNumber(getScheNumber());
                // An entry without a linked draft gets draft id 0, and its draft-derived fields
                // (status, type, split flag, amount) stay unset.
                Long draftId = Optional.ofNullable(draftEntry.getDynamicObject("de_draftinfo")).map(o -> o.getLong("id")).orElseGet(() -> 0L);
                payScheDraftInfo.setDraftId(draftId);
                payScheDraftInfo.setTransferAmt(draftEntry.getBigDecimal("de_transferamt"));
                payScheDraftInfo.setCurrencyId(this.getApplyCurrencyId());
                payScheDraftInfo.setBillDibs(this.isBillDibs());
                payScheDraftInfo.setBatchnum(this.getBatchnum());
                payScheDraftInfo.setArchiveMerger(this.isArchiveMerger());
                if (draftObj != null) {
                    payScheDraftInfo.setElcCirculateStatus(draftObj.getString("elccirculatestatus"));
                    payScheDraftInfo.setRptype(draftObj.getString("rptype"));
                    payScheDraftInfo.setSplit(draftObj.getBoolean("issplit"));
                    payScheDraftInfo.setSonPakAmt(draftObj.getBigDecimal("amount"));
                }
                // The log id comes from the entry row, not from any earlier info on this model.
                payScheDraftInfo.setDraftLogId(draftEntry.getLong("de_draftlogid"));

                payScheDraftInfos.add(payScheDraftInfo);
            }

        }

        this.setPayScheDraftInfos(payScheDraftInfos);
    }

    public long getPayBillId() {
        // Not part of dataMap, so serialized copies of this row read 0 here.
        return payBillId;
    }

    public void setPayBillId(long payBillId) {
        this.payBillId = payBillId;
    }

    public Long getEntrustPayId() {
        return getCalcPropVal("e_entrustpayid");
    }

    public void setEntrustPayId(Long entrustPayId) {
        setCalcPropVal("e_entrustpayid", entrustPayId);
    }


    public List<PayScheCalcModel> getMergeScheduleList() {
        // For a virtual row these are the original rows passed to createVirtualPaySche; for other
        // rows it is usually null.
        return mergeScheduleList;
    }

    public void setMergeScheduleList(List<PayScheCalcModel> mergeScheduleList) {
        this.mergeScheduleList = mergeScheduleList;
    }
}
