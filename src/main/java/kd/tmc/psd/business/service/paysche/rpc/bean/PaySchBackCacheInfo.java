/*
 * Serializable snapshot of schedule data: ids of newly created schedules, the old schedule headers
 * and their entries as field-name-to-value maps keyed by schedule id, the source and target bill
 * type and id, and a list of bill ids. Only billIdList starts non-null; every other field is null
 * until its setter runs.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Map values are typed Object, so serialization succeeds only if every stored value is itself
 * Serializable; otherwise a NotSerializableException is thrown.
 */
public class PaySchBackCacheInfo implements Serializable {

    private List<Long> newPaySchIdList;
    /** key paySchId, value paySchInfo*/
    private Map<Long, Map<String, Object>> oldPaySchInfoMap;

    /**
     * Holds one list per old schedule id, and each element of that list is one entry's fields as a
     * name-to-value map.
     */
    private Map<Long, List<Map<String, Object>>> oldPaySchEntryInfoMap;
    /** 源单标识 */
    private String sourceBillType;
    /** 源单Id */
    private Long sourceBillId;
    /** 目标单据标识*/
    private String targetBillType;
    /** 目标单Id */
    private Long targetBillId;

    /** 需要更新生成审核日志的单据 */
    private List<Long> billIdList = new ArrayList<Long>();

    public List<Long> getNewPaySchIdList() {
        return newPaySchIdList;
    }

    public void setNewPaySchIdList(List<Long> newPaySchIdList) {
        this.newPaySchIdList = newPaySchIdList;
    }

    public Map<Long, Map<String, Object>> getOldPaySchInfoMap() {
        return oldPaySchInfoMap;
    }

    public void setOldPaySchInfoMap(Map<Long, Map<String, Object>> oldPaySchInfoMap) {
        this.oldPaySchInfoMap = oldPaySchInfoMap;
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

    /**
     * Returns the live list, so callers can add bill ids to it without a null check unless
     * setBillIdList(null) has been called.
     */
    public List<Long> getBillIdList() {
        return billIdList;
    }

    public void setBillIdList(List<Long> billIdList) {
        this.billIdList = billIdList;
    }

    public Map<Long, List<Map<String, Object>>> getOldPaySchEntryInfoMap() {
        return oldPaySchEntryInfoMap;
    }

    public void setOldPaySchEntryInfoMap(Map<Long, List<Map<String, Object>>> oldPaySchEntryInfoMap) {
        this.oldPaySchEntryInfoMap = oldPaySchEntryInfoMap;
    }

    /**
     * Prints all eight fields, nested maps included, so the output grows with the number of
     * schedules and entries held.
     */
    @Override
    public String toString() {
        return "PaySchBackCacheInfo{" +
                "newPaySchIdList=" + newPaySchIdList +
                ", oldPaySchInfoMap=" + oldPaySchInfoMap +
                ", oldPaySchEntryInfoMap=" + oldPaySchEntryInfoMap +
                ", sourceBillType='" + sourceBillType + '\'' +
                ", sourceBillId=" + sourceBillId +
                ", targetBillType='" + targetBillType + '\'' +
                ", targetBillId=" + targetBillId +
                ", billIdList=" + billIdList +
                '}';
    }
}
