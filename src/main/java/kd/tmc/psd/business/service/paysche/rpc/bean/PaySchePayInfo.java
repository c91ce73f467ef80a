/*
 * Holds one payment schedule's data as it moves through the payment-schedule RPC path: amounts,
 * currency and rate ids, accounts, draft bill details, batch and source bill references, and the
 * pay ids tied to it. Every field is private, with a plain getter and setter that does no
 * checking, copying or conversion, so lists and maps are shared by reference with whoever set
 * them. No constructor sets anything, so every object field starts null and mergeFlag starts
 * false; readers must allow for unset values. toString prints every field for logging.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * There is no equals or hashCode override, so two instances with equal field values still compare
 * unequal and hash by identity as set members or map keys.
 */
public class PaySchePayInfo {
    private Long scheId;//付款计划编号
    private Long summaryId;//付款汇总ID
    private Date expectDate; //期望付款日期
    /**
     * Kept apart from expectDate; setting one never updates the other, and toString prints both.
     */
    private Date expectPayDate;//期望付款时间
    private Long currencyId;//币别
    private Long fundUsageId;//用途
    /**
     * Held as given with no scaling or rounding, so a caller passing 100.50 keeps that scale and
     * toString prints scheAmt=100.50, not 100.5.
     */
    private BigDecimal scheAmt;//额度/付款申请单金额
    private Long settleTypeId;
    private String businessType;
    private Long acctBankId;
    private Long cashAcctId;
    private String institutionCode;//付款单位编码
    private String institutionName; //付款单位名称
    private String payChannel;
    // 票据金额
    private BigDecimal draftBillAmt;//期望付款时间-收票额度部分选择的票据总金额
    private String draftPayMethod;
    private String draftpaychannel;
    private Long draftSettleTypeId;
    private String draftSettleType;
    /**
     * Only the list reference is kept, so later adds or removes on the caller's list show up here
     * too.
     */
    private List<Long> draftBillIds;
    // 付款申请单有的
    private BigDecimal applyAmt;
    private BigDecimal scheBalance;
    /**
     * Free String with no check against any fixed set of states.
     */
    private String scheStatus;
    private Long applyCurrencyId;//申请币别
    private Long exratetableId;
    private BigDecimal exchangerate;
    /**
     * The explicit null has the same effect as the default; getDraftInfoMap returns null until
     * setDraftInfoMap is called, so callers must null-check before iterating.
     */
    private Map<Long, BigDecimal> draftInfoMap = null;// 过程中使用, 最终会转换为draftBillIds和draftBillAmt记录到付款单上
    /**
     * Same null start as draftInfoMap; the two maps are separate and nothing here keeps their key
     * sets aligned.
     */
    private Map<Long, Long> draftIdLogIdMap = null;// 过程中使用, 记录票据汇票ID和日志ID的映射关系
    private String batchPayId;
    private String batchSeqNo;
    /**
     * Primitive, so it reads false when never set, while isbilldibs below is boxed and reads null.
     */
    private boolean mergeFlag;
    private String sourceBillType;
    private Long sourceBillId;
    private String sourceEntryId;
    private Long paymentType;
    private List<Long> payIdList;
    private List<Long> payEntryIdList;
    /**
     * Values are plain Object; the bean keeps whatever the caller put in, and toString prints each
     * one through its own toString.
     */
    private Map<String,Object> secondaryFields;//二次开发字段
    private String transferpost;//转账附言
    /**
     * Boxed Boolean: getIsbilldibs can return null, and unboxing that null into a boolean throws
     * NullPointerException.
     */
    private Boolean isbilldibs;//是否票据下单
    private Long receiveId;
    private String lcarrivalNo;//信用证到单号
    private Long draftPayAcctId;

    public Long getScheId() {
        return scheId;
    }

    public void setScheId(Long scheId) {
        this.scheId = scheId;
    }

    public Long getSummaryId() {
        return summaryId;
    }

    public void setSummaryId(Long summaryId) {
        this.summaryId = summaryId;
    }

    public Date getExpectDate() {
        return expectDate;
    }

    public void setExpectDate(Date expectDate) {
        this.expectDate = expectDate;
    }

    public Date getExpectPayDate() {
        return expectPayDate;
    }

    public void setExpectPayDate(Date expectPayDate) {
        this.expectPayDate = expectPayDate;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getFundUsageId() {
        return fundUsageId;
    }

    public void setFundUsageId(Long fundUsageId) {
        this.fundUsageId = fundUsageId;
    }

    public BigDecimal getScheAmt() {
        return scheAmt;
    }

    public void setScheAmt(BigDecimal scheAmt) {
        this.scheAmt = scheAmt;
    }

    public Long getSettleTypeId() {
        return settleTypeId;
    }

    public void setSettleTypeId(Long settleTypeId) {
        this.settleTypeId = settleTypeId;
    }

    public Long getAcctBankId() {
        return acctBankId;
    }

    public void setAcctBankId(Long acctBankId) {
        this.acctBankId = acctBankId;
    }

    public Long getCashAcctId() {
        return cashAcctId;
    }

    public void setCashAcctId(Long cashAcctId) {
        this.cashAcctId = cashAcctId;
    }

    public String getPayChannel() {
        return payChannel;
    }

    public void setPayChannel(String payChannel) {
        this.payChannel = payChannel;
    }

    public BigDecimal getDraftBillAmt() {
        return draftBillAmt;
    }

    public void setDraftBillAmt(BigDecimal draftBillAmt) {
        this.draftBillAmt = draftBillAmt;
    }

    public String getDraftPayMethod() {
        return draftPayMethod;
    }

    public void setDraftPayMethod(String draftPayMethod) {
        this.draftPayMethod = draftPayMethod;
    }

    /**
     * Separate field from payChannel despite the similar name; setting one leaves the other
     * unchanged.
     */
    public String getDraftpaychannel() {
        return draftpaychannel;
    }

    public void setDraftpaychannel(String draftpaychannel) {
        this.draftpaychannel = draftpaychannel;
    }

    public Long getDraftSettleTypeId() {
        return draftSettleTypeId;
    }

    public void setDraftSettleTypeId(Long draftSettleTypeId) {
        this.draftSettleTypeId = draftSettleTypeId;
    }

    public List<Long> getDraftBillIds() {
        return draftBillIds;
    }

    /**
     * For example, after setDraftBillIds(ids), a later ids.add(7L) by the caller makes
     * getDraftBillIds() return a list holding 7, since only the reference is stored.
     */
    public void setDraftBillIds(List<Long> draftBillIds) {
        this.draftBillIds = draftBillIds;
    }

    public BigDecimal getApplyAmt() {
        return applyAmt;
    }

    public void setApplyAmt(BigDecimal applyAmt) {
        this.applyAmt = applyAmt;
    }

    public BigDecimal getScheBalance() {
        return scheBalance;
    }

    public void setScheBalance(BigDecimal scheBalance) {
        this.scheBalance = scheBalance;
    }

    public String getScheStatus() {
        return scheStatus;
    }

    public void setScheStatus(String scheStatus) {
        this.scheStatus = scheStatus;
    }

    public String getBatchSeqNo() {
        return batchSeqNo;
    }

    public void setBatchSeqNo(String batchSeqNo) {
        this.batchSeqNo = batchSeqNo;
    }

    /**
     * Uses the is prefix for the primitive boolean, so bean-style property access by getter name
     * sees a property called mergeFlag.
     */
    public boolean isMergeFlag() {
        return mergeFlag;
    }

    public void setMergeFlag(boolean mergeFlag) {
        this.mergeFlag = mergeFlag;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceEntryId() {
        return sourceEntryId;
    }

    public void setSourceEntryId(String sourceEntryId) {
        this.sourceEntryId = sourceEntryId;
    }

    public Long getApplyCurrencyId() {
        return applyCurrencyId;
    }

    public void setApplyCurrencyId(Long applyCurrencyId) {
        this.applyCurrencyId = applyCurrencyId;
    }

    public Long getExratetableId() {
        return exratetableId;
    }

    public void setExratetableId(Long exratetableId) {
        this.exratetableId = exratetableId;
    }

    /**
     * Only stored; this class does no conversion between applyAmt and scheAmt with it.
     */
    public BigDecimal getExchangerate() {
        return exchangerate;
    }

    public void setExchangerate(BigDecimal exchangerate) {
        this.exchangerate = exchangerate;
    }

    public List<Long> getPayIdList() {
        return payIdList;
    }

    /**
     * Keeps the caller's list instance; the same holds for setPayEntryIdList, and nothing ties the
     * sizes or order of the two lists together.
     */
    public void setPayIdList(List<Long> payIdList) {
        this.payIdList = payIdList;
    }

    public List<Long> getPayEntryIdList() {
        return payEntryIdList;
    }

    public void setPayEntryIdList(List<Long> payEntryIdList) {
        this.payEntryIdList = payEntryIdList;
    }

    public String getTransferpost() {
        return transferpost;
    }

    public void setTransferpost(String transferpost) {
        this.transferpost = transferpost;
    }

    /**
     * Returns the live map, so entries put through it change this bean's state.
     */
    public Map<String, Object> getSecondaryFields() {
        return secondaryFields;
    }

    public void setSecondaryFields(Map<String, Object> secondaryFields) {
        this.secondaryFields = secondaryFields;
    }

    public String getBatchPayId() {
        return batchPayId;
    }

    public void setBatchPayId(String batchPayId) {
        this.batchPayId = batchPayId;
    }

    public Long getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(Long paymentType) {
        this.paymentType = paymentType;
    }

    public Boolean getIsbilldibs() {
        return isbilldibs;
    }

    public void setIsbilldibs(Boolean isbilldibs) {
        this.isbilldibs = isbilldibs;
    }

    public Long getReceiveId() {
        return receiveId;
    }

    public void setReceiveId(Long receiveId) {
        this.receiveId = receiveId;
    }

    public Long getDraftPayAcctId() {
        return draftPayAcctId;
    }

    public void setDraftPayAcctId(Long draftPayAcctId) {
        this.draftPayAcctId = draftPayAcctId;
    }

    /**
     * Returns the same map instance that was set, or null; changes made through it change this
     * bean's state.
     */
    public Map<Long, BigDecimal> getDraftInfoMap() {
        return draftInfoMap;
    }

    public void setDraftInfoMap(Map<Long, BigDecimal> draftInfoMap) {
        this.draftInfoMap = draftInfoMap;
    }

    public Map<Long, Long> getDraftIdLogIdMap() {
        return draftIdLogIdMap;
    }

    public void setDraftIdLogIdMap(Map<Long, Long> draftIdLogIdMap) {
        this.draftIdLogIdMap = draftIdLogIdMap;
    }

    public String getLcarrivalNo() {
        return lcarrivalNo;
    }

    public void setLcarrivalNo(String lcarrivalNo) {
        this.lcarrivalNo = lcarrivalNo;
    }

    public String getDraftSettleType() {
        return draftSettleType;
    }

    public void setDraftSettleType(String draftSettleType) {
        this.draftSettleType = draftSettleType;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getInstitutionCode() {
        return institutionCode;
    }

    public void setInstitutionCode(String institutionCode) {
        this.institutionCode = institutionCode;
    }

    public String getInstitutionName() {
        return institutionName;
    }

    public void setInstitutionName(String institutionName) {
        this.institutionName = institutionName;
    }

    @Override
    public String toString() {
        // Builds the text by concatenation in a fixed order that differs from declaration order.
        // String fields are wrapped in single quotes and others are not, and nulls print as null,
        // so an unset institutionCode shows as institutionCode='null' while an unset scheId shows
        // as scheId=null. Lists and maps print through their own toString, so a large
        // secondaryFields or draftInfoMap makes the line long.
        return "PaySchePayInfo{" +
                "scheId=" + scheId +
                ", summaryId=" + summaryId +
                ", expectDate=" + expectDate +
                ", expectPayDate=" + expectPayDate +
                ", currencyId=" + currencyId +
                ", fundUsageId=" + fundUsageId +
                ", scheAmt=" + scheAmt +
                ", settleTypeId=" + settleTypeId +
                ", businessType='" + businessType + '\'' +
                ", acctBankId=" + acctBankId +
                ", cashAcctId=" + cashAcctId +
                ", institutionCode='" + institutionCode + '\'' +
                ", institutionName='" + institutionName + '\'' +
                ", payChannel='" + payChannel + '\'' +
                ", draftBillAmt=" + draftBillAmt +
                ", draftPayMethod='" + draftPayMethod + '\'' +
                ", draftpaychannel='" + draftpaychannel + '\'' +
                ", draftSettleTypeId=" + draftSettleTypeId +
                ", draftSettleType='" + draftSettleType + '\'' +
                ", draftBillIds=" + draftBillIds +
                ", applyAmt=" + applyAmt +
                ", scheBalance=" + scheBalance +
                ", scheStatus='" + scheStatus + '\'' +
                ", applyCurrencyId=" + applyCurrencyId +
                ", exratetableId=" + exratetableId +
                ", exchangerate=" + exchangerate +
                ", transferpost='" + transferpost + '\'' +
                ", batchPayId='" + batchPayId + '\'' +
                ", batchSeqNo='" + batchSeqNo + '\'' +
                ", mergeFlag=" + mergeFlag +
                ", sourceBillType='" + sourceBillType + '\'' +
                ", sourceBillId=" + sourceBillId +
                ", sourceEntryId='" + sourceEntryId + '\'' +
                ", paymentType=" + paymentType +
                ", payIdList=" + payIdList +
                ", payEntryIdList=" + payEntryIdList +
                ", secondaryFields=" + secondaryFields +
                ", isbilldibs=" + isbilldibs +
                ", receiveId=" + receiveId +
                ", lcarrivalNo='" + lcarrivalNo + '\'' +
                ", draftPayAcctId=" + draftPayAcctId +
                ", draftInfoMap=" + draftInfoMap +
                ", draftIdLogIdMap=" + draftIdLogIdMap +
                '}';
    }
}
