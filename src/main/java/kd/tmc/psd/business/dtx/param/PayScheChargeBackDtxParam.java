/*
 * Carries a chargeback or delete request into PayScheBillChargeBackDtxService.execute. It holds
 * the psd_schedulebill ids to load, the operation type, the reason, the draft lock infos to
 * release, and the backups used to restore the bills on failure. execute dereferences ids and
 * chargeBackDelType unconditionally, so both must be set. On the success path the lock list and
 * both backup maps are also read directly. The two receive bill lists start empty rather than
 * null, and the service clears them after use.
 */
package kd.tmc.psd.business.dtx.param;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.kdtx.common.Param;
import kd.tmc.psd.business.dtx.model.PayScheChargeBackDtxModel;
import kd.tmc.psd.business.service.paysche.data.DraftLockInfo;

/**
 * 付款计划单退单时的备份信息
 */

public class PayScheChargeBackDtxParam implements Param {

	private static final long serialVersionUID = 1L;

	/**
	 * These are psd_schedulebill primary keys. execute turns them into an array and loads the
	 * bills.
	 */
	private List<Object> ids = null;

	/**
	 * The key is a schedule bill entry id. Each value list holds the old e_payid at index 0 and
	 * the old e_payentryid at index 1, which is how rollbackBillOriginalState reads them.
	 */
	private Map<Long, List<Long>> entryMap = null;

	/**
	 * Maps a bill primary key to its earlier batch number. On rollback each key is loaded and its
	 * batchnum is set back to this value.
	 */
	private Map<Object, String> sameBatchNumBillMap = null;

	/**
	 * 释放收款单时，锁定票据的锁定信息
	 */
	private List<DraftLockInfo> draftAmountLockInfos = null;

	/**
	 * Keyed by the bill id. Rollback expects an entry for every bill it restores.
	 */
	private  Map<Long, PayScheChargeBackDtxModel> backUpMap = null;

	/**
	 * 回退 chargeBack、删除 delete
	 */
	private String chargeBackDelType = null;

	/**
	 * These are the receive bills passed to PayScheHelper.releaseReceiveBills after the drafts are
	 * released.
	 */
	private List<JSONObject> releaseReceiveBills = new ArrayList<>(16);


	/**
	 * 释放时，待加锁回退的收款单信息
	 */
	private List<JSONObject> callbackReceiveBills = new ArrayList<>(16);

	/**
	 * 退单理由
	 */
	private String backReason;

	public List<Object> getIds() {
		return ids;
	}

	public void setIds(List<Object> ids) {
		this.ids = ids;
	}

	public Map<Long, List<Long>> getEntryMap() {
		return entryMap;
	}

	public void setEntryMap(Map<Long, List<Long>> entryMap) {
		this.entryMap = entryMap;
	}

	public Map<Object, String> getSameBatchNumBillMap() {
		return sameBatchNumBillMap;
	}

	public void setSameBatchNumBillMap(Map<Object, String> sameBatchNumBillMap) {
		this.sameBatchNumBillMap = sameBatchNumBillMap;
	}

	public Map<Long, PayScheChargeBackDtxModel> getBackUpMap() {
		return backUpMap;
	}

	public void setBackUpMap(Map<Long, PayScheChargeBackDtxModel> backUpMap) {
		this.backUpMap = backUpMap;
	}

	public String getChargeBackDelType() {
		return chargeBackDelType;
	}

	public void setChargeBackDelType(String chargeBackDelType) {
		this.chargeBackDelType = chargeBackDelType;
	}

	public List<JSONObject> getReleaseReceiveBills() {
		return releaseReceiveBills;
	}

	public void setReleaseReceiveBills(List<JSONObject> releaseReceiveBills) {
		this.releaseReceiveBills = releaseReceiveBills;
	}

	public List<JSONObject> getCallbackReceiveBills() {
		return callbackReceiveBills;
	}

	public void setCallbackReceiveBills(List<JSONObject> callbackReceiveBills) {
		this.callbackReceiveBills = callbackReceiveBills;
	}

	public List<DraftLockInfo> getDraftAmountLockInfos() {
		return draftAmountLockInfos;
	}

	public void setDraftAmountLockInfos(List<DraftLockInfo> draftAmountLockInfos) {
		this.draftAmountLockInfos = draftAmountLockInfos;
	}

	public String getBackReason() {
		return backReason;
	}

	public void setBackReason(String backReason) {
		this.backReason = backReason;
	}
}
