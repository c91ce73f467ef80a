/*
 * Carries one payment-schedule record through automatic scheduling: the calculation model to be
 * scheduled, the rule that governs it, the requested amount, and two scheduling flags and a
 * balance that callers set. The fund executor reads the model, the rule and the amount, and writes
 * its results back into the model.
 */
package kd.tmc.psd.business.service.paysche.autosche.data;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;

public class WaitScheData {

    /**
     * Exposed through getPayScheData and setPayScheData. The fund executor writes the scheduled
     * amount, settlement type, account type, account and pay channel into this object.
     */
    private PayScheCalcModel payScheCalcModel;
    private PayScheCalcModel newScheData;

    private DynamicObject scheRule;
    /**
     * The requested amount. The fund executor caps it at the remaining total when a total is
     * given.
     */
    private BigDecimal amount;

    private boolean needDoFundSche;
    private boolean needDoBillSche;

    private BigDecimal balance;

    public PayScheCalcModel getPayScheData() {
        return payScheCalcModel;
    }

    public void setPayScheData(PayScheCalcModel payScheCalcModel) {
        this.payScheCalcModel = payScheCalcModel;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public DynamicObject getScheRule() {
        return scheRule;
    }

    public void setScheRule(DynamicObject scheRule) {
        this.scheRule = scheRule;
    }

    public PayScheCalcModel getNewScheData() {
        return newScheData;
    }

    public void setNewScheData(PayScheCalcModel newScheData) {
        this.newScheData = newScheData;
    }

    public boolean isNeedDoFundSche() {
        return needDoFundSche;
    }

    public void setNeedDoFundSche(boolean needDoFundSche) {
        this.needDoFundSche = needDoFundSche;
    }

    public boolean isNeedDoBillSche() {
        return needDoBillSche;
    }

    public void setNeedDoBillSche(boolean needDoBillSche) {
        this.needDoBillSche = needDoBillSche;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    @Override
    public String toString() {
        // Without a calculation model, that part is left out of the text. Otherwise the model is
        // rendered through serialize() rather than through its own toString.
        if (payScheCalcModel == null) {
            return "WaitScheData [newScheData=" + newScheData + ", scheRule=" + scheRule + ", amount=" + amount
                    + ", needDoFundSche=" + needDoFundSche + ", balance=" + balance + "]";
        } else {
            return "WaitScheData [payScheCalcModel=" + payScheCalcModel.serialize() + ", newScheData=" + newScheData + ", scheRule=" + scheRule + ", amount=" + amount
                    + ", needDoFundSche=" + needDoFundSche + ", balance=" + balance + "]";
        }

    }

}
