/*
 * Serializable parameter bean for a charge-back, naming the schedule, the payment flow key, the
 * payment bills and entries involved, the amount applied for and a reason. Setters store the
 * caller's objects as given, lists included.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * @title:  回退参数
 */
public class ChargeBackInfo implements Serializable {

    /** 原排程 */
    private Long scheId;
    /** 付款流程BizKey */
    private String batchPayId;
    /** 付款单Id */
    private List<Long> payIdList;
    /** 付款单分录Id */
    private List<Long> payEntryIdList;
    /** 申请金额 */
    private BigDecimal applyAmt;

    /**
     * Free-text reason; it is null until setBackReason is called, because no default is set.
     */
    private String backReason;

    public List<Long> getPayIdList() {
        return payIdList;
    }

    public void setPayIdList(List<Long> payIdList) {
        this.payIdList = payIdList;
    }

    public List<Long> getPayEntryIdList() {
        return payEntryIdList;
    }

    public void setPayEntryIdList(List<Long> payEntryIdList) {
        this.payEntryIdList = payEntryIdList;
    }

    public BigDecimal getApplyAmt() {
        return applyAmt;
    }

    public void setApplyAmt(BigDecimal applyAmt) {
        this.applyAmt = applyAmt;
    }

    public Long getScheId() {
        return scheId;
    }

    public void setScheId(Long scheId) {
        this.scheId = scheId;
    }

    public String getBatchPayId() {
        return batchPayId;
    }

    public void setBatchPayId(String batchPayId) {
        this.batchPayId = batchPayId;
    }

    public String getBackReason() {
        return backReason;
    }

    public void setBackReason(String backReason) {
        this.backReason = backReason;
    }

    @Override
    public String toString() {
        // Builds one line holding all six fields, with batchPayId in single quotes and backReason
        // without them; for example scheId 7, batchPayId "b1" and reason "dup" print as scheId=7,
        // batchPayId='b1', ... backReason=dup.
        return "ChargeBackInfo{" +
                "scheId=" + scheId +
                ", batchPayId='" + batchPayId + '\'' +
                ", payIdList=" + payIdList +
                ", payEntryIdList=" + payEntryIdList +
                ", applyAmt=" + applyAmt +
                ", backReason=" + backReason +
                '}';
    }
}
