/*
 * One bill's entry inside a DraftLockInfo group's lockSubInfoList: the bill, the amount locked or
 * deducted on it now, its log link and its trade status. DraftAmountLockInfo.changeDraftOpMode
 * rewrites billTradeStatus and operateType together when a group is locked or released.
 */
package kd.tmc.psd.business.service.paysche.data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 锁票类--子
 */
public class DraftAmountLockSubInfo implements Serializable {
    // 被锁单据id
    private Long billId;
    // 当前锁/扣减的金额
    private BigDecimal dealAmount;
    // 关联的主日志id
    private Long billLogId;
    // 是否重新生成
    private boolean isReGenerate;
    // 处理状态：process-处理中
    private String billTradeStatus;
    // 交易单号
    private String billTrade;
    // 操作类型：delete-删除
    private String operateType;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public BigDecimal getDealAmount() {
        return dealAmount;
    }

    public void setDealAmount(BigDecimal dealAmount) {
        this.dealAmount = dealAmount;
    }

    public Long getBillLogId() {
        return billLogId;
    }

    public void setBillLogId(Long billLogId) {
        this.billLogId = billLogId;
    }

    /**
     * A primitive boolean, so it reads false until set, unlike the Boolean flags in the group
     * classes, which start as null.
     */
    public boolean isReGenerate() {
        return isReGenerate;
    }

    public void setReGenerate(boolean reGenerate) {
        isReGenerate = reGenerate;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getBillTrade() {
        return billTrade;
    }

    public void setBillTrade(String billTrade) {
        this.billTrade = billTrade;
    }

    public String getBillTradeStatus() {
        return billTradeStatus;
    }

    public void setBillTradeStatus(String billTradeStatus) {
        this.billTradeStatus = billTradeStatus;
    }
}
