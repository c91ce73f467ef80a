/*
 * Holds the summary of one combination of schedule records: a combination number, counts, receiver
 * details, the payment currency and two amount totals, on top of whatever SumScheData carries. The
 * class only stores values and does not compute or check the counts or totals, so callers must
 * keep them consistent with each other.
 */
package kd.tmc.psd.business.service.paysche.data.sum;

import java.math.BigDecimal;
import java.util.Map;

public class PayScheCombineSumData extends SumScheData {
    
    /**
     * 组合编号
     */
    private String combineNum;
    
    /**
     * 总数量
     */
    private int totalCnt;
    /**
     * 组合数量
     */
    private int groupCnt;
    /**
     * 未分组数量
     */
    private int errCnt;
    /**
     * key:errMsg, value:errCnt
     */
    private Map<String, Integer> groupedCntMap;
    
    private String receiver;
    
    private String recBank;
    
    private String recBankAcct;
    
    /**
     * Boxed type, so it stays null until it is set.
     */
    private Long payCurrencyId;
    
    /**
     * Unlike the amounts in PayScheSumData, these totals start as null rather than zero, so code
     * that adds to them must set a starting value first.
     */
    private BigDecimal totalApplyAmt;
    
    private BigDecimal totalScheAmt;

    public String getCombineNum() {
        return combineNum;
    }

    public void setCombineNum(String combineNum) {
        this.combineNum = combineNum;
    }

    public int getTotalCnt() {
        return totalCnt;
    }

    public void setTotalCnt(int totalCnt) {
        this.totalCnt = totalCnt;
    }

    public int getGroupCnt() {
        return groupCnt;
    }

    public void setGroupCnt(int groupCnt) {
        this.groupCnt = groupCnt;
    }

    public int getErrCnt() {
        return errCnt;
    }

    public void setErrCnt(int errCnt) {
        this.errCnt = errCnt;
    }

    public Map<String, Integer> getGroupedCntMap() {
        return groupedCntMap;
    }

    /**
     * Stores the given map itself, not a copy; later changes made through either reference are
     * seen by the other.
     */
    public void setGroupedCntMap(Map<String, Integer> groupedCntMap) {
        this.groupedCntMap = groupedCntMap;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getRecBank() {
        return recBank;
    }

    public void setRecBank(String recBank) {
        this.recBank = recBank;
    }

    public String getRecBankAcct() {
        return recBankAcct;
    }

    public void setRecBankAcct(String recBankAcct) {
        this.recBankAcct = recBankAcct;
    }

    public Long getPayCurrencyId() {
        return payCurrencyId;
    }

    public void setPayCurrencyId(Long payCurrencyId) {
        this.payCurrencyId = payCurrencyId;
    }

    public BigDecimal getTotalApplyAmt() {
        return totalApplyAmt;
    }

    public void setTotalApplyAmt(BigDecimal totalApplyAmt) {
        this.totalApplyAmt = totalApplyAmt;
    }

    public BigDecimal getTotalScheAmt() {
        return totalScheAmt;
    }

    public void setTotalScheAmt(BigDecimal totalScheAmt) {
        this.totalScheAmt = totalScheAmt;
    }
    
}
