/*
 * Bundles what PayScheBillChargeBackDtxService.releaseReceiveBill needs in one object. This covers
 * the bills being charged back, the draft lock infos to relock if the receive bill release fails,
 * the backup maps used to restore the bills, and the receive bills to release or relock. The
 * service fills it only after the drafts have been released. The lock list it puts here is a copy,
 * because releaseDraft empties the original. The setters keep the given references.
 */
package kd.tmc.psd.business.dtx.model;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.psd.business.service.paysche.data.DraftLockInfo;

/**
 * 付款计划单退单时，释放收款单实体
 **/

public class ReleaseReceiveBillModel {

    /**
     * 退单的付款计划单数据
     */
    private DynamicObject[] dataEntities;

    /**
     * 释放收款单时，锁定票据的锁定信息
     */
    private List<DraftLockInfo> draftLockInfoLst;

    /**
     * 释放收款单信息
     */
    private List<JSONObject> releaseReceiveBills;

    /**
     * 保存回退备份的付款单id和分录id的关联关系
     */
    private Map<Long,List<Long>> entryMap;

    /**
     * 暂时使用Model实体备份付款计划单票据备份实体
     */
    private Map<Long, PayScheChargeBackDtxModel> backUpMap;

    /**
     * 退单时，付款计划单的批次号拼接合并
     */
    private Map<Object, String> sameBatchNumBillMap;

    /**
     * These are the receive bills to lock again when the release fails. releaseReceiveBill passes
     * them to PayScheHelper.lockReceiveBills in that case and clears the list in its finally
     * block, whatever the outcome.
     */
    List<JSONObject> callbackReceiveBills;


    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public List<DraftLockInfo> getDraftLockInfoLst() {
        return draftLockInfoLst;
    }

    public void setDraftLockInfoLst(List<DraftLockInfo> draftLockInfoLst) {
        this.draftLockInfoLst = draftLockInfoLst;
    }

    public List<JSONObject> getReleaseReceiveBills() {
        return releaseReceiveBills;
    }

    /**
     * The list is stored, not copied. When releaseReceiveBill clears it, the same list held by the
     * transaction parameter becomes empty too.
     */
    public void setReleaseReceiveBills(List<JSONObject> releaseReceiveBills) {
        this.releaseReceiveBills = releaseReceiveBills;
    }

    public Map<Long, List<Long>> getEntryMap() {
        return entryMap;
    }

    public void setEntryMap(Map<Long, List<Long>> entryMap) {
        this.entryMap = entryMap;
    }

    public Map<Long, PayScheChargeBackDtxModel> getBackUpMap() {
        return backUpMap;
    }

    public void setBackUpMap(Map<Long, PayScheChargeBackDtxModel> backUpMap) {
        this.backUpMap = backUpMap;
    }

    public Map<Object, String> getSameBatchNumBillMap() {
        return sameBatchNumBillMap;
    }

    public void setSameBatchNumBillMap(Map<Object, String> sameBatchNumBillMap) {
        this.sameBatchNumBillMap = sameBatchNumBillMap;
    }

    public List<JSONObject> getCallbackReceiveBills() {
        return callbackReceiveBills;
    }

    public void setCallbackReceiveBills(List<JSONObject> callbackReceiveBills) {
        this.callbackReceiveBills = callbackReceiveBills;
    }
}
