/*
 * Holds one draft's share of a payment schedule for calculation. Its core is the schedule id, the
 * draft id and the amount moved this time. Around that sit a currency id, a batch number, several
 * status strings and flags marked for asynchronous calls, a used amount and a draft log id. It has
 * no logic of its own: callers fill it through the three-argument constructor or the setters and
 * read it back through the getters, so the caller decides which fields are set and when.
 */
package kd.tmc.psd.business.service.paysche.data.calc;

import java.math.BigDecimal;

/**
 * @Description 付款计划汇票计算Info
 */
public class PayScheDraftInfo {

    /**
     * 付款计划ID
     */
    private Long payScheId;
    /**
     * 汇票ID
     */
    private Long draftId;
    /**
     * 本次转汇金额
     */
    private BigDecimal transferAmt;
    /**
     * 汇票币别ID
     */
    private Long currencyId;

    /**
     * 付款计划编号（异步调用使用）
     */
    private String payScheNumber;
    /**
     * 是否票交所汇票（异步调用使用）
     */
    private boolean isBillDibs;
    /**
     * 批次号（异步调用使用）
     */
    private String batchnum;

    /**
     * 归档合并状态（异步调用使用）
     * */
    private boolean isArchiveMerger;

    /**
     * 封装形式（异步调用使用）
     * */
    private String billmedium;

    /**
     * 记账类型（异步调用使用）
     * */
    private String rptype;

    /**
     * 拆分状态（异步调用使用）
     * */
    private boolean isSplit;

    /**
     * 流转状态（异步调用使用）
     * */
    private String elcCirculateStatus;

    /**
     * 包化额度使用金额
     * */
    private BigDecimal sonPakAmt;

    /**
     * 汇票日志的ID
     * */
    private Long draftLogId;


    /**
     * Leaves every object field null and every boolean false, so each value must be filled through
     * a setter before it is read.
     */
    public PayScheDraftInfo() {}

    /**
     * Sets only the schedule id, draft id and transfer amount. The currency, the async-call
     * fields, the used amount and the log id stay null or false until their setters run.
     */
    public PayScheDraftInfo(Long payScheId, Long draftId, BigDecimal transferAmt) {
        this.payScheId = payScheId;
        this.draftId = draftId;
        this.transferAmt = transferAmt;
    }

    public Long getPayScheId() {
        return payScheId;
    }

    public void setPayScheId(Long payScheId) {
        this.payScheId = payScheId;
    }

    public Long getDraftId() {
        return draftId;
    }

    public void setDraftId(Long draftId) {
        this.draftId = draftId;
    }

    /**
     * Returns null, not zero, when no amount was passed in or set, so callers doing arithmetic
     * must guard against null.
     */
    public BigDecimal getTransferAmt() {
        return transferAmt;
    }

    public void setTransferAmt(BigDecimal transferAmt) {
        this.transferAmt = transferAmt;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getPayScheNumber() {
        return payScheNumber;
    }

    public void setPayScheNumber(String payScheNumber) {
        this.payScheNumber = payScheNumber;
    }

    /**
     * The getter uses the is-prefix and the setter drops it, so bean tools that read property
     * names see this pair as a property called billDibs.
     */
    public boolean isBillDibs() {
        return isBillDibs;
    }

    public void setBillDibs(boolean billDibs) {
        isBillDibs = billDibs;
    }

    public String getBatchnum() {
        return batchnum;
    }

    public void setBatchnum(String batchnum) {
        this.batchnum = batchnum;
    }

    /**
     * Named the same way as the other boolean pairs: the field keeps the is-prefix and the setter
     * drops it.
     */
    public boolean isArchiveMerger() {
        return isArchiveMerger;
    }

    public void setArchiveMerger(boolean archiveMerger) {
        isArchiveMerger = archiveMerger;
    }

    public String getBillmedium() {
        return billmedium;
    }

    public void setBillmedium(String billmedium) {
        this.billmedium = billmedium;
    }

    public String getRptype() {
        return rptype;
    }

    public void setRptype(String rptype) {
        this.rptype = rptype;
    }

    public boolean isSplit() {
        return isSplit;
    }

    public void setSplit(boolean split) {
        isSplit = split;
    }

    public String getElcCirculateStatus() {
        return this.elcCirculateStatus;
    }

    public void setElcCirculateStatus(String elcCirculateStatus) {
        this.elcCirculateStatus = elcCirculateStatus;
    }

    /**
     * Stays null unless set; unlike transferAmt, no constructor sets it.
     */
    public BigDecimal getSonPakAmt() {
        return sonPakAmt;
    }

    public void setSonPakAmt(BigDecimal sonPakAmt) {
        this.sonPakAmt = sonPakAmt;
    }

    /**
     * Null until set, because neither constructor assigns it.
     */
    public Long getDraftLogId() {
        return draftLogId;
    }

    public void setDraftLogId(Long draftLogId) {
        this.draftLogId = draftLogId;
    }
}
