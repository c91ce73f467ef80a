/*
 * Holds one draft-bill lock or deduction record for bills sharing a sourceBillId, as a
 * serializable set of plain properties whose toString prints every field. The static
 * changeDraftOpMode does not touch this type. It walks a list of DraftLockInfo groups and rewrites
 * each DraftAmountLockSubInfo inside them in place. Each entry ends up marked either as an
 * in-progress lock or as a deletion.
 */
package kd.tmc.psd.business.service.paysche.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * 锁票扣减信息
 * sourceBillId相同的数据使用
 */
public class DraftAmountLockInfo implements Serializable {

    // 原始单据类型纸票/电票
    private String sourceBillType;
    // 电票的背书、贴现等操作生成的子单号，纸票传空即可
    private String bizBillNo;
    // 原始单据id
    private Long sourceBillId;
    // 被锁单据id
    private Long billId;
    // 交易金额，锁票、释放操作时为交易金额；解锁时为额外需要释放的金额
    private BigDecimal dealAmount;
    // 关联的主日志id
    private Long billLogId;
    // 处理状态：process-处理中
    private String billTradeStatus;
    // 交易单号
    private String billTrade;
    // 操作类型：delete-删除
    private String operateType;
    // 锁票信息是否用于主日志
    private Boolean isMasterData;
    // 批次号
    private String batchNum;

    /**
     * The list and each group's getLockSubInfoList must be non-null; an empty list changes
     * nothing. The branches keep billTradeStatus and operateType exclusive. Locking sets the
     * status to "process" and clears operateType. Releasing clears the status and sets operateType
     * to "delete", so an entry never carries both.
     */
    public static void changeDraftOpMode(List<DraftLockInfo> draftAmountLockInfos, boolean isLock){
        if(isLock){
            for (DraftLockInfo draftLockInfo : draftAmountLockInfos) {
                List<DraftAmountLockSubInfo> lockSubInfoList = draftLockInfo.getLockSubInfoList();
                for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
                    draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                    // Clearing this means an entry released by an earlier call and then locked
                    // again loses its delete mark.
                    draftAmountLockSubInfo.setOperateType(null);
                }
            }
        }
        else{
            for (DraftLockInfo releaseDraftLockInfo : draftAmountLockInfos) {
                List<DraftAmountLockSubInfo> lockSubInfoList = releaseDraftLockInfo.getLockSubInfoList();
                for (DraftAmountLockSubInfo draftAmountLockSubInfo : lockSubInfoList) {
                    draftAmountLockSubInfo.setBillTradeStatus(null);
                    draftAmountLockSubInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
                }
            }
        }
    }

    public String getBizBillNo() {
        return bizBillNo;
    }

    public void setBizBillNo(String bizBillNo) {
        this.bizBillNo = bizBillNo;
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

    public String getBillTradeStatus() {
        return billTradeStatus;
    }

    public void setBillTradeStatus(String billTradeStatus) {
        this.billTradeStatus = billTradeStatus;
    }

    public String getBillTrade() {
        return billTrade;
    }

    public void setBillTrade(String billTrade) {
        this.billTrade = billTrade;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    /**
     * The getter and setter drop the "is" prefix, so bean tools see the property masterData. It is
     * a Boolean and stays null unless set.
     */
    public Boolean getMasterData() {
        return isMasterData;
    }

    public void setMasterData(Boolean masterData) {
        isMasterData = masterData;
    }

    public String getBatchNum() {
        return batchNum;
    }

    public void setBatchNum(String batchNum) {
        this.batchNum = batchNum;
    }

    @Override
    public String toString() {
        return "DraftAmountLockInfo{" +
                "sourceBillType='" + sourceBillType + '\'' +
                ", bizBillNo='" + bizBillNo + '\'' +
                ", sourceBillId=" + sourceBillId +
                ", billId=" + billId +
                ", dealAmount=" + dealAmount +
                ", billLogId=" + billLogId +
                ", billTradeStatus='" + billTradeStatus + '\'' +
                ", billTrade='" + billTrade + '\'' +
                ", operateType='" + operateType + '\'' +
                ", isMasterData=" + isMasterData +
                ", batchNum='" + batchNum + '\'' +
                '}';
    }
}
