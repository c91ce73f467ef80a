/*
 * Outcome of locking bills for one source bill. It holds a success flag, the log id created for
 * each locked bill, and each bill's balance after locking. Both maps are keyed by bill id and
 * start empty.
 */
package kd.tmc.psd.business.service.paysche.data;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * @description: 锁单返回数据
 */
public class LockResult {
    // 原始单据ID
    private Long sourceBillId;
    // 锁单是否成功
    private boolean isSuccess;
    // 锁单成功的单据ID和对应的日志ID
    Map<Long, Long> billIdLogIdMap = new HashMap<>();
    // 锁单成功后单据余额
    private Map<Long, BigDecimal> billIdDiffAmountMap = new HashMap<>();
    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    /**
     * billIdLogIdMap has no access modifier, so classes in this package can also reach it without
     * this getter.
     */
    public Map<Long, Long> getBillIdLogIdMap() {
        return billIdLogIdMap;
    }

    public void setBillIdLogIdMap(Map<Long, Long> billIdLogIdMap) {
        this.billIdLogIdMap = billIdLogIdMap;
    }

    public Map<Long, BigDecimal> getBillIdDiffAmountMap() {
        return billIdDiffAmountMap;
    }

    public void setBillIdDiffAmountMap(Map<Long, BigDecimal> billIdDiffAmountMap) {
        this.billIdDiffAmountMap = billIdDiffAmountMap;
    }
}
