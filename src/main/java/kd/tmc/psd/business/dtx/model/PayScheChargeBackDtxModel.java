/*
 * Holds one payment schedule bill's header values, taken before a chargeback, so they can be
 * written back if the chargeback fails. The service's rollbackBillOriginalState reads every getter
 * and sets schedulstatus, draftno, batchnum, amount, draftamt, balanceamt and waitpayamt on the
 * bill. It implements Serializable so it can be stored in the transaction parameter's backUpMap.
 */
package kd.tmc.psd.business.dtx.model;

import java.io.Serializable;

public class PayScheChargeBackDtxModel implements Serializable {
    /**
     * The only String-typed field. The others are Object, so each value is put back into its bill
     * field just as it was captured.
     */
    private String schedulStatus = null;
    private Object draftNo = null;
    private Object batchNum= null;
    private Object amount = null;
    private Object draftAmt = null;
    private Object balanceAmt = null;
    private Object waitPayAmt = null;

    public String getSchedulStatus() {
        return schedulStatus;
    }

    public void setSchedulStatus(String schedulStatus) {
        this.schedulStatus = schedulStatus;
    }

    public Object getDraftNo() {
        return draftNo;
    }

    public void setDraftNo(Object draftNo) {
        this.draftNo = draftNo;
    }

    public Object getBatchNum() {
        return batchNum;
    }

    public void setBatchNum(Object batchNum) {
        this.batchNum = batchNum;
    }

    public Object getAmount() {
        return amount;
    }

    public void setAmount(Object amount) {
        this.amount = amount;
    }

    public Object getDraftAmt() {
        return draftAmt;
    }

    public void setDraftAmt(Object draftAmt) {
        this.draftAmt = draftAmt;
    }

    public Object getBalanceAmt() {
        return balanceAmt;
    }

    public void setBalanceAmt(Object balanceAmt) {
        this.balanceAmt = balanceAmt;
    }

    public Object getWaitPayAmt() {
        return waitPayAmt;
    }

    public void setWaitPayAmt(Object waitPayAmt) {
        this.waitPayAmt = waitPayAmt;
    }
}
