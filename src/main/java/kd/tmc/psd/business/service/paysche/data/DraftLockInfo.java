/*
 * Groups the lock and release data for one source bill of a payment schedule: its source and
 * target bills, the per-bill lock entries, and the ids of bills being locked or released. The
 * three lists start empty. Their getters return the lists themselves, so callers add to them in
 * place.
 */
package kd.tmc.psd.business.service.paysche.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 锁票释放日志信息
 * 用sourceBillId分组整理锁票数据
 */
public class DraftLockInfo implements Serializable {
    private static final long serialVersionUID = 4536038202315669757L;
    // 支付计划原单类型
    private String sourceBillType;
    // 支付计划原单id
    private Long sourceBillId;
    // 支付计划目标单类型
    private String targetBillType;
    // 支付计划目标单id
    private Long targetBillId;
    // 是否为在途数据
    private Boolean isOnwayData;
    // 电票的背书、贴现等操作生成的子单号，纸票传空即可
    private String bizBillNo;
    // 本次计算锁票数据列表
    private List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>();
    // 锁定票据id
    private List<Long> lockBillIdList = new ArrayList<>();
    // 释放票据id
    private List<Long> releaseBillIdList = new ArrayList<>();
    // 锁票信息是否用于主日志
    private Boolean isMasterData;
    // 批次号
    private String batchNum;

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

    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }

    public Long getTargetBillId() {
        return targetBillId;
    }

    public void setTargetBillId(Long targetBillId) {
        this.targetBillId = targetBillId;
    }

    public List<Long> getLockBillIdList() {
        return lockBillIdList;
    }

    public void setLockBillIdList(List<Long> lockBillIdList) {
        this.lockBillIdList = lockBillIdList;
    }

    public List<Long> getReleaseBillIdList() {
        return releaseBillIdList;
    }

    /**
     * Setting null here makes equals throw NullPointerException, because equals calls equals on
     * this list.
     */
    public void setReleaseBillIdList(List<Long> releaseBillIdList) {
        this.releaseBillIdList = releaseBillIdList;
    }

    /**
     * Equality looks only at releaseBillIdList, in order. Groups for source bills 10 and 20 that
     * both release [1, 2] are equal, and a HashSet keeps one of them. Lists [1, 2] and [2, 1] are
     * not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DraftLockInfo)) return false;
        DraftLockInfo that = (DraftLockInfo) o;
        return releaseBillIdList.equals(that.releaseBillIdList);
    }

    /**
     * Matches equals. Changing releaseBillIdList after the object is put in a hash set, or used as
     * a map key, changes its hash, so it may no longer be found.
     */
    @Override
    public int hashCode() {
        return Objects.hash(releaseBillIdList);
    }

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

    public Boolean getOnwayData() {
        return isOnwayData;
    }

    public void setOnwayData(Boolean onwayData) {
        isOnwayData = onwayData;
    }

    public String getBizBillNo() {
        return bizBillNo;
    }

    public void setBizBillNo(String bizBillNo) {
        this.bizBillNo = bizBillNo;
    }

    public List<DraftAmountLockSubInfo> getLockSubInfoList() {
        return lockSubInfoList;
    }

    public void setLockSubInfoList(List<DraftAmountLockSubInfo> lockSubInfoList) {
        this.lockSubInfoList = lockSubInfoList;
    }

    /**
     * Leaves out isMasterData and batchNum.
     */
    @Override
    public String toString() {
        return "DraftLockInfo{" +
                "sourceBillType='" + sourceBillType + '\'' +
                ", sourceBillId=" + sourceBillId +
                ", targetBillType='" + targetBillType + '\'' +
                ", targetBillId=" + targetBillId +
                ", lockBillIdList=" + lockBillIdList +
                ", releaseBillIdList=" + releaseBillIdList +
                ", isOnwayData=" + isOnwayData +
                ", bizBillNo=" + bizBillNo +
                ", lockSubInfoList=" + lockSubInfoList +
                '}';
    }
}
