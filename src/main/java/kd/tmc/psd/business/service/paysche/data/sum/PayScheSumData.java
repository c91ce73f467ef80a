/*
 * Accumulates amounts for one currency's schedule summary: apply, schedule, draft and balance
 * amounts, plus positive and negative subtotals, next to a text percentage. Every amount field
 * starts at BigDecimal.ZERO, so callers can add to them at once. resetAmt sets all eight back to
 * zero so the same object can be filled again. Currency id and percent are not touched by resetAmt
 * and keep their values.
 */
package kd.tmc.psd.business.service.paysche.data.sum;

import java.math.BigDecimal;

public class PayScheSumData extends SumScheData {
    
    /**
     * 币别ID
     */
    private Long currencyId;
    
    /**
     * 占比，如：10%
     */
    private String percent;

    /**
     * 申请金额
     */
    private BigDecimal applyAmt = BigDecimal.ZERO;
    
    /**
     * 排程金额
     */
    private BigDecimal scheAmt = BigDecimal.ZERO;
    
    /**
     * 排程草稿金额
     */
    private BigDecimal draftAmt = BigDecimal.ZERO;
    
    /**
     * 排程余额
     */
    private BigDecimal scheBalance = BigDecimal.ZERO;
    
    /**
     * 正向金额合计
     */
    private BigDecimal positiveTotalAmt = BigDecimal.ZERO;
    
    /**
     * 负向金额合计
     */
    private BigDecimal negateTotalAmt = BigDecimal.ZERO;
    
    /**
     * 正向申请金额合计
     */
    private BigDecimal positiveApplyAmt = BigDecimal.ZERO;
    
    /**
     * 负向申请金额合计
     */
    private BigDecimal negateApplyAmt = BigDecimal.ZERO;
   
    /**
     * Clears only the eight amounts: for an object with currencyId 3 and percent "10%", both
     * survive a reset while scheAmt goes back to 0.
     */
    public void resetAmt() {
        this.applyAmt = BigDecimal.ZERO;
        this.scheAmt = BigDecimal.ZERO;
        this.draftAmt = BigDecimal.ZERO;
        this.scheBalance = BigDecimal.ZERO;
        this.positiveTotalAmt = BigDecimal.ZERO;
        this.negateTotalAmt = BigDecimal.ZERO;
        this.positiveApplyAmt = BigDecimal.ZERO;
        this.negateApplyAmt = BigDecimal.ZERO;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getPercent() {
        return percent;
    }

    /**
     * Plain text; nothing here derives it from the amounts, so the caller must set it to match
     * them.
     */
    public void setPercent(String percent) {
        this.percent = percent;
    }

    public BigDecimal getApplyAmt() {
        return applyAmt;
    }

    /**
     * Setters accept null, which undoes the zero start and makes a later BigDecimal addition on
     * this field throw NullPointerException.
     */
    public void setApplyAmt(BigDecimal applyAmt) {
        this.applyAmt = applyAmt;
    }

    public BigDecimal getScheAmt() {
        return scheAmt;
    }

    public void setScheAmt(BigDecimal scheAmt) {
        this.scheAmt = scheAmt;
    }
    
    public BigDecimal getScheBalance() {
        return scheBalance;
    }

    public void setScheBalance(BigDecimal scheBalance) {
        this.scheBalance = scheBalance;
    }

    public BigDecimal getDraftAmt() {
        return draftAmt;
    }

    public void setDraftAmt(BigDecimal draftAmt) {
        this.draftAmt = draftAmt;
    }

    public BigDecimal getPositiveTotalAmt() {
        return positiveTotalAmt;
    }

    public void setPositiveTotalAmt(BigDecimal positiveTotalAmt) {
        this.positiveTotalAmt = positiveTotalAmt;
    }

    public BigDecimal getNegateTotalAmt() {
        return negateTotalAmt;
    }

    public void setNegateTotalAmt(BigDecimal negateTotalAmt) {
        this.negateTotalAmt = negateTotalAmt;
    }

    public BigDecimal getPositiveApplyAmt() {
        return positiveApplyAmt;
    }

    public void setPositiveApplyAmt(BigDecimal positiveApplyAmt) {
        this.positiveApplyAmt = positiveApplyAmt;
    }

    public BigDecimal getNegateApplyAmt() {
        return negateApplyAmt;
    }

    public void setNegateApplyAmt(BigDecimal negateApplyAmt) {
        this.negateApplyAmt = negateApplyAmt;
    }
    
}
