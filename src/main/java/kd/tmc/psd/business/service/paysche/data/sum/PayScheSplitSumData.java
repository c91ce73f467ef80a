/*
 * Stores four amounts on top of SumScheData with no logic of its own; every amount starts as null
 * until set.
 */
package kd.tmc.psd.business.service.paysche.data.sum;

import java.math.BigDecimal;

/**
 * 拆分状态排程合计
 */
public class PayScheSplitSumData extends SumScheData {
    
    /**
     * Fixed id value of 0; nothing in this class reads it.
     */
    public static final long SPLIT_SUMID = 0L;
    
    private BigDecimal balance;
    
    private BigDecimal scheAmt;
    
    private BigDecimal billAmt;
    
    private BigDecimal splitBalance;

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public BigDecimal getScheAmt() {
        return scheAmt;
    }

    public void setScheAmt(BigDecimal scheAmt) {
        this.scheAmt = scheAmt;
    }

    public BigDecimal getBillAmt() {
        return billAmt;
    }

    public void setBillAmt(BigDecimal billAmt) {
        this.billAmt = billAmt;
    }

    public BigDecimal getSplitBalance() {
        return splitBalance;
    }

    public void setSplitBalance(BigDecimal splitBalance) {
        this.splitBalance = splitBalance;
    }
    
}
