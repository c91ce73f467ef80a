/*
 * Runs a payment schedule chargeback or deletion as an eventual-consistency transaction step.
 * execute loads the bills and calls the cas payScheService remotely. On success it adjusts the
 * bill entries, releases the locked drafts, releases the receive bills and saves. Each failure
 * path calls rollbackBillOriginalState, which restores the header fields, the entry pay ids and
 * the merged batch numbers from the parameter's backups and then clears those backup maps. Drafts
 * or receive bills already released are locked again. The order matters: draft release precedes
 * receive bill release, and the final save comes last.
 */
package kd.tmc.psd.business.dtx.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.dtx.model.PayScheChargeBackDtxModel;
import kd.tmc.psd.business.dtx.model.ReleaseReceiveBillModel;
import kd.tmc.psd.business.dtx.param.PayScheChargeBackDtxParam;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockInfo;
import kd.tmc.psd.business.service.paysche.data.DraftLockInfo;
import kd.tmc.psd.business.service.paysche.data.LockResult;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.business.service.paysche.helper.PayScheduleHelper;
import kd.tmc.psd.business.service.paysche.rpc.bean.ChargeBackInfo;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayRpcResult;
import kd.tmc.psd.business.service.paysche.rpc.bean.RpcStatus;
import kd.tmc.psd.business.service.paysche.service.DraftLockServiceHelper;
import kd.tmc.psd.common.helper.LoggerPrintHelper;

/**
 * 付款计划单退单,释放票据+收款单反写
 **/
public class PayScheBillChargeBackDtxService extends EventualConsistencyService {

	private static final Log logger = LogFactory.getLog(PayScheBillChargeBackDtxService.class);

	/**
	 * Returns null on success. When the remote call does not report SUCCESS, it rolls back every
	 * loaded bill and throws KDBizException with the remote error message.
	 */
	@Override
	public DtxResponse execute(Object param, Object lastReturn) throws Exception {
		PayScheChargeBackDtxParam chargeBackParam = (PayScheChargeBackDtxParam) param;
		List<Object> ids = chargeBackParam.getIds();
		Map<Long, List<Long>> entryMap = chargeBackParam.getEntryMap();
		List<DraftLockInfo> draftAmountLockInfos = chargeBackParam.getDraftAmountLockInfos();
		Map<Object, String> sameBatchNumBillMap = chargeBackParam.getSameBatchNumBillMap();
		Map<Long, PayScheChargeBackDtxModel> backUpMap = chargeBackParam.getBackUpMap();
		List<JSONObject> releaseReceiveBills = chargeBackParam.getReleaseReceiveBills();
		List<JSONObject> callbackReceiveBills = chargeBackParam.getCallbackReceiveBills();
		DynamicObject[] payScheBills = TmcDataServiceHelper.load(ids.toArray(new Object[0]),
				MetadataServiceHelper.getDataEntityType("psd_schedulebill"));
		// Only the exact type "delete" selects deletePayBill. For example, the type "chargeback"
		// still calls chargeBack.
		String opBizName = "chargeBack";
		if (chargeBackParam.getChargeBackDelType().equals("delete")) {
			opBizName = "deletePayBill";
		}
		// Each bill becomes one ChargeBackInfo carrying the same back reason, and the list is sent
		// to the remote service as a JSON array.
		List<ChargeBackInfo> infos = Arrays.stream(payScheBills).map(bill ->{
			ChargeBackInfo backInfo = PayScheHelper.createChargeBackInfo(bill);
			backInfo.setBackReason(chargeBackParam.getBackReason());
			return backInfo;
		}).collect(Collectors.toList());
		logger.info("执行退单微服务 chargeBack 调用，请求报文:{}", LoggerPrintHelper.printObjectLoggerByToString(infos));
		// This is a synchronous call. The String reply is parsed into PayRpcResult, and its status
		// decides the branch below.
		String invokeResult = (String) DispatchServiceHelper.invokeBizService("fi", "cas",
				"payScheService", opBizName, JSON.toJSONString(infos));
		PayRpcResult rpcResult = JSON.parseObject(invokeResult, PayRpcResult.class);
		logger.info("执行退单微服务 chargeBack 调用，响应报文:{}",LoggerPrintHelper.printObjectLoggerByToString(rpcResult));
		if (RpcStatus.SUCCESS == rpcResult.getStatus()) {
			// For deletion, every entry of entrys is emptied before the later save.
			if (chargeBackParam.getChargeBackDelType().equals("delete")) {
				for (DynamicObject data : payScheBills) {
					DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
					entrys.clear();
				}
			}
			// This matches only the exact lowercase "chargeback".
			if (chargeBackParam.getChargeBackDelType().equals("chargeback")) {
				for (DynamicObject data : payScheBills) {
					//是否拆分
					boolean isDiffSplit = data.getBoolean("issplit");
					// A null splitno maps to false through Optional. A non-null value counts only
					// if EmptyUtil reports it non-empty.
					boolean isSplit = Optional.ofNullable( data.getString("splitno"))
							.map(o->EmptyUtil.isNoEmpty(o)).orElseGet(() -> false);
					boolean isTransNext = Optional.ofNullable( data.getString("nextscheduleid"))
							.map(o->EmptyUtil.isNoEmpty(o)).orElseGet(() -> false);
					// Any one flag is enough. For example, issplit false, an empty splitno and a
					// non-empty nextscheduleid still clear e_payid on every entry whose e_billtype
					// is schebill.
					if(isDiffSplit || isSplit || isTransNext) {
						DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
						for (DynamicObject entry:entrys) {
							//付款计划单类型为 schebill 时，清空付款单id
							if(entry.getString("e_billtype").equals("schebill")) {
								entry.set("e_payid", null);
							}
						}
					}
				}
			}
			// Passes the bills together with the remote result to PayScheduleHelper before any
			// draft is released.
			PayScheduleHelper.getInstance().deletePaySchePayBillEntry(payScheBills, rpcResult);
			// The lock list is copied first because releaseDraft's finally block clears
			// draftAmountLockInfos, and releaseReceiveBill needs the copy to relock drafts.
			// releaseDraft also gets new HashMap copies of entryMap and backUpMap, because
			// rollback clears the maps it receives and the originals are still needed for the
			// receive bill step.
			List<DraftLockInfo> backDraftLockInfoLst = new ArrayList<>(draftAmountLockInfos.size());
			backDraftLockInfoLst.addAll(draftAmountLockInfos);
			//票据释放
			releaseDraft(payScheBills, draftAmountLockInfos, new HashMap<>(entryMap), new HashMap<>(backUpMap), sameBatchNumBillMap);
			// This model receives the original backup maps, not copies.
			ReleaseReceiveBillModel rrb = new ReleaseReceiveBillModel();
			rrb.setDataEntities(payScheBills);
			rrb.setDraftLockInfoLst(backDraftLockInfoLst);
			rrb.setEntryMap(entryMap);
			rrb.setBackUpMap(backUpMap);
			rrb.setSameBatchNumBillMap(sameBatchNumBillMap);

			rrb.setReleaseReceiveBills(releaseReceiveBills);
			rrb.setCallbackReceiveBills(callbackReceiveBills);

			// 释放收款单，在票据释放之后执行，失败时回滚并重新锁定收款单
			releaseReceiveBill(rrb);

			// 最后保存付款计划单
			SaveServiceHelper.save(payScheBills);
		} else {
			// When the call fails, all loaded bills are restored, not just some of them.
			rollbackBillOriginalState(payScheBills, entryMap, backUpMap, sameBatchNumBillMap);
		}
		if (RpcStatus.SUCCESS != rpcResult.getStatus())
			throw new KDBizException(rpcResult.getErrMsg());
		return null;
	}

	/**
	 *释放票据
	 * @param dataEntities 释放票据的付款计划单
	 * @param draftLockInfoLst 释放票据时的释放信息(带锁定记录id)
	 * @param entryMap 保存回退备份的付款单id和分录id的关联关系
	 * @param backUpMap 暂时使用Model实体备份付款计划单票据备份实体
	 * @param sameBatchNumBillMap 退单时，付款计划单的批次号拼接合并
	 */
	private void releaseDraft(DynamicObject[] dataEntities,List<DraftLockInfo> draftLockInfoLst,
							  Map<Long, List<Long>> entryMap,Map<Long, PayScheChargeBackDtxModel> backUpMap,
							  Map<Object, String> sameBatchNumBillMap){

		// The successful release results are kept so the catch block can lock those drafts again.
		List<LockResult> successResults = new ArrayList<>();
		List<LockResult> failureResults = new ArrayList<>();
		try {
			logger.info("票据释放:{}",LoggerPrintHelper.printObjectLoggerByToString(draftLockInfoLst));
			// An empty lock list skips the service call, which leaves no results and nothing to
			// roll back.
			if (draftLockInfoLst.size() > 0) {
				DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper(false);
				List<LockResult> lockResults = draftLockServiceHelper.releaseOrLockDraft(draftLockInfoLst);
				for (LockResult result : lockResults) {
					boolean success = result.isSuccess();
					if (success) {
						successResults.add(result);
					} else {
						failureResults.add(result);
					}
				}
			}
			// On partial failure, only bills whose id appears in a failed result are restored. For
			// example, with bills 1, 2 and 3 where bill 2 fails, only bill 2 is restored. Drafts
			// of bills 1 and 3 stay released and nothing is thrown.
			if( failureResults != null && !failureResults.isEmpty()){
				Set<Long> failureIds = failureResults.stream().map(LockResult::getSourceBillId).collect(Collectors.toSet());
				// 仅回滚释放票据失败的付款计划单数据
				List<DynamicObject> rollbackdatas = Arrays.stream(dataEntities).filter(o->failureIds.contains(o.getPkValue())).collect(Collectors.toList());
				rollbackBillOriginalState(rollbackdatas.toArray(new DynamicObject[0]), entryMap, backUpMap, sameBatchNumBillMap);
			}
		} catch (Exception e) {
			// Any exception, including one raised by the partial rollback, restores every bill.
			// Then the drafts that were released successfully are relocked.
			rollbackBillOriginalState(dataEntities, entryMap, backUpMap, sameBatchNumBillMap);
			try {
				// 对释放成功的票据重新加锁
				if( successResults != null && !successResults.isEmpty()) {
					// Only lock infos whose source bill had a successful release are relocked.
					// They are switched to lock mode in place before the call.
					Set<Long> billIds = successResults.stream().map(LockResult::getSourceBillId).collect(Collectors.toSet());
					// 筛选释放成功的票据记录信息 用于反加锁
					List<DraftLockInfo> rollBackBills = draftLockInfoLst.stream().filter(o->billIds.contains(o.getSourceBillId())).collect(Collectors.toList());
					//变更操作模式为加锁
					DraftAmountLockInfo.changeDraftOpMode(rollBackBills, true);
					DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper(false);
					List<LockResult> lockResults = draftLockServiceHelper.releaseOrLockDraft(rollBackBills);

					//加锁成功的票据信息，处理对应的票据明细id
					Map<Object, List<DynamicObject>> waitDealScheMap = Arrays.stream(dataEntities).filter(Objects::nonNull).collect(Collectors.groupingBy( o -> o.getPkValue()));
					// For each successful relock, the new lock log id is written to the draft info
					// row with the same draft id as de_draftlogid. Rows without a new id keep
					// their old value.
					List<LockResult> successLockResults = lockResults.stream().filter(LockResult::isSuccess).collect(Collectors.toList());
					for (LockResult successResult : successLockResults) {
						Long sourceBillId = successResult.getSourceBillId();
						// The Long source id is looked up against the bills' primary keys, and the
						// first bill of that group is used.
						DynamicObject waitDealSche = waitDealScheMap.get(sourceBillId).get(0);
						Map<Long, Long> billIdLogIdMap = successResult.getBillIdLogIdMap();
						DynamicObjectCollection draftInfoEntry = waitDealSche.getDynamicObjectCollection("draftinfoentry");
						for (DynamicObject draftInfo : draftInfoEntry) {
							long draftId = PayScheHelper.getDraftId(draftInfo);
							Long draftLogId = billIdLogIdMap.get(draftId);
							if (EmptyUtil.isNoEmpty(draftLogId)) {
								draftInfo.set("de_draftlogid", draftLogId);
							}
						}
					}
				}
			}  catch (Exception e1) {
				// A relock error is rethrown, so execute stops before releasing receive bills or
				// saving.
				logger.error(e1.getMessage());
				throw new KDBizException(e1.getMessage());
			}
		}finally {
			// This runs in every case and empties the caller's lock list.
			draftLockInfoLst.clear();
		}
	}


	/**
	 * 释放收款单，失败后回滚付款计划单内容，恢复原始票据锁定信息
	 * @param rrb 释放收款单实体 封装在ReleaseReceiveBillModel中
	 */
	private void releaseReceiveBill(ReleaseReceiveBillModel rrb){
		DynamicObject[] dataEntities = rrb.getDataEntities();
		List<JSONObject> releaseReceiveBills = rrb.getReleaseReceiveBills();
		Map<Long, List<Long>> entryMap = rrb.getEntryMap();
		Map<Long, PayScheChargeBackDtxModel> backUpMap = rrb.getBackUpMap();
		Map<Object, String> sameBatchNumBillMap = rrb.getSameBatchNumBillMap();
		List<JSONObject> callbackReceiveBills = rrb.getCallbackReceiveBills();
		try {
			logger.info("PayScheBillChargeBackDtxService:Release the receiving information:{}",releaseReceiveBills.toString());
			// Only an exception here triggers the recovery below.
			PayScheHelper.releaseReceiveBills(releaseReceiveBills);
		} catch (Exception e) {
			// On failure, the bills are restored, which clears the original backup maps. All
			// drafts released earlier are then relocked from the copied list, and the receive
			// bills are locked again. The original exception is logged, not rethrown, so execute
			// goes on to save the bills.
			rollbackBillOriginalState(dataEntities, entryMap, backUpMap, sameBatchNumBillMap);
			try {
				List<DraftLockInfo> draftLockInfoLst = rrb.getDraftLockInfoLst();
				// The copied list holds every lock info that was sent for release, so all of them
				// are relocked.
				if (EmptyUtil.isNoEmpty(draftLockInfoLst)){
					DraftAmountLockInfo.changeDraftOpMode(draftLockInfoLst, true);
					DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper(false);
					List<LockResult> lockResults = draftLockServiceHelper.releaseOrLockDraft(draftLockInfoLst);

					//加锁成功的票据信息，处理对应的票据明细id
					Map<Object, List<DynamicObject>> waitDealScheMap = Arrays.stream(dataEntities).filter(Objects::nonNull).collect(Collectors.groupingBy(o -> o.getPkValue()));
					List<LockResult> successLockResults = lockResults.stream().filter(LockResult::isSuccess).collect(Collectors.toList());
					for (LockResult successResult : successLockResults) {
						Long sourceBillId = successResult.getSourceBillId();
						DynamicObject waitDealSche = waitDealScheMap.get(sourceBillId).get(0);
						Map<Long, Long> billIdLogIdMap = successResult.getBillIdLogIdMap();
						DynamicObjectCollection draftInfoEntry = waitDealSche.getDynamicObjectCollection("draftinfoentry");
						for (DynamicObject draftInfo : draftInfoEntry) {
							long draftId = PayScheHelper.getDraftId(draftInfo);
							Long draftLogId = billIdLogIdMap.get(draftId);
							if (EmptyUtil.isNoEmpty(draftLogId)) {
								draftInfo.set("de_draftlogid", draftLogId);
							}
						}
					}
				}
			}  catch (Exception e1) {
				// Relock errors are only logged here, so the receive bills below are still locked
				// again.
				logger.error(e1.getMessage());
			}

			logger.info("PayScheBillChargeBackDtxService:Lock the receiving information:{}",callbackReceiveBills.toString());
			// This call is outside the inner try, so an exception from it propagates to execute.
			PayScheHelper.lockReceiveBills(callbackReceiveBills);
			logger.error("release receive bills error:", e);
		} finally {
			// The lists shared with the transaction parameter are cleared on both success and
			// failure.
			releaseReceiveBills.clear();
			callbackReceiveBills.clear();
		}
	}


	/**
	 * 回退 备份前的 付款计划单原始数据
	 * @param dataEntities 退单的付款计划单
	 * @param entryMap backUpEntryData
	 * @param backUpMap backUpData
	 * @param sameBatchNumBillMap 对应的批次号合并缓存备份
	 */
	private void rollbackBillOriginalState(DynamicObject[] dataEntities, Map<Long, List<Long>> entryMap,
			Map<Long, PayScheChargeBackDtxModel> backUpMap, Map<Object, String> sameBatchNumBillMap) {
		// Every bill passed in must have a backUpMap entry under its id. Every one of its entries
		// needs an entryMap list whose index 0 is e_payid and index 1 is e_payentryid.
		List<DynamicObject> waitSaveBills = new ArrayList<>(16);
		for (DynamicObject data : dataEntities) {
			DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
			PayScheChargeBackDtxModel model = backUpMap.get(data.getLong("id"));
			data.set("schedulstatus",model.getSchedulStatus());
			data.set("draftno", model.getDraftNo());
			data.set("batchnum", model.getBatchNum());
			data.set("amount",model.getAmount());
			data.set("draftamt",model.getDraftAmt());
			data.set("balanceamt",model.getBalanceAmt());
			data.set("waitpayamt",model.getWaitPayAmt());
			for (DynamicObject entry : entrys) {
				List<Long> oldEntryData = entryMap.get(entry.getLong("id"));
				entry.set("e_payid", oldEntryData.get(0));
				entry.set("e_payentryid", oldEntryData.get(1));
			}
		}
		// Every bill listed in sameBatchNumBillMap is reloaded, including bills not in
		// dataEntities, and its stored batch number is written back.
		List<Object> ids = sameBatchNumBillMap.entrySet().stream().map(o->o.getKey()).collect(Collectors.toList());
		DynamicObject[] sameBatchNumBills = TmcDataServiceHelper.load(ids.toArray(),
				EntityMetadataCache.getDataEntityType("psd_schedulebill"));
		for (DynamicObject sameBatchBill : sameBatchNumBills){
			Object batchNum = sameBatchNumBillMap.get(sameBatchBill.getPkValue());
			sameBatchBill.set("batchnum",batchNum);
			waitSaveBills.add(sameBatchBill);
		}
		// The restored bills are saved first, then the reloaded batch number bills.
		SaveServiceHelper.save(dataEntities);
		SaveServiceHelper.save(waitSaveBills.toArray(new DynamicObject[waitSaveBills.size()]));
		// Both maps are cleared after saving, so a caller that still needs them must pass copies,
		// as execute does for releaseDraft.
		backUpMap.clear();
		entryMap.clear();
	}
}
