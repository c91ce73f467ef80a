/*
 * Sends draft lock changes and lock-or-release requests to the remote LockDraftService of the cdm
 * app, and can later undo the ones that succeeded. changeDraftLock and releaseOrLockDraft each
 * turn their request list into a JSON string and call the service with the strict flag. Each keeps
 * both the request and the parsed LockResult list in fields. rollback reads those fields and keys
 * the successful results by source bill id. It builds reverse requests through getChangeLockInfo
 * and getAddAndReleaseLockInfo and sends them back through the same two methods. An instance
 * therefore carries the state of one operation, and rollback only has something to undo after the
 * calls it reverses.
 */
package kd.tmc.psd.business.service.paysche.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.DraftAmountLockSubInfo;
import kd.tmc.psd.business.service.paysche.data.DraftLockInfo;
import kd.tmc.psd.business.service.paysche.data.LockResult;
import kd.tmc.psd.business.service.paysche.data.LogBizStatusEnum;
import kd.tmc.psd.business.service.paysche.data.LogBizTypeEnum;
import kd.tmc.psd.business.service.paysche.data.LogOperateTypeEnum;

public class DraftLockServiceHelper {

    private static Log logger = LogFactory.getLog(DraftLockServiceHelper.class);

    /**
     * Last request passed to changeDraftLock that had at least one sub-info; rollback rebuilds
     * swapped entries from it.
     */
    private List<DraftLockInfo> changeLockInfoList = new ArrayList<>();

    /**
     * Last non-empty request passed to releaseOrLockDraft; rollback reads it to tell which drafts
     * were locked and which were released.
     */
    private List<DraftLockInfo> lockOrReleaseInfoList = new ArrayList<>();

    /**
     * Parsed answer of the last lock-or-release call; it starts as an empty list, so rollback can
     * stream it without a null check.
     */
    private List<LockResult> resultList = new ArrayList<>();

    /**
     * Parsed answer of the last change call, kept apart from resultList so rollback can reverse
     * both kinds of request.
     */
    private List<LockResult> changeResultList = new ArrayList<>();

    /**
     * Passed as the second argument of both remote calls; true unless the boolean constructor sets
     * it false.
     */
    private boolean strict = true;

    private String opStr = "";

    public DraftLockServiceHelper(){
        this.strict = true;
    }

    public DraftLockServiceHelper(boolean strictMode){
        this.strict = strictMode;
    }

    /**
     * 修改票据的锁定
     * @param lockInfoList 锁定信息（票据维度的锁定信息）
     * @return 返回锁定结果
     */
    public List<LockResult> changeDraftLock(List<DraftLockInfo> lockInfoList){

        // A null or empty list skips the call and returns whatever changeResultList already holds,
        // which is an empty list on a fresh instance.
        if(!CollectionUtils.isEmpty(lockInfoList)){

            // 判断是否存在锁定明细
            boolean isExistLockBillIdList = false;

            // The remote call is made only if some entry has a sub-info; for example, two entries
            // with empty sub-info lists return the previous result unchanged.
            for(DraftLockInfo dli : lockInfoList){
                List<DraftAmountLockSubInfo> lockBillIdList = dli.getLockSubInfoList();

                if(lockBillIdList.size() > 0){
                    isExistLockBillIdList = true;
                    break;
                }
            }

            // 明细都为空直接返回
            if(isExistLockBillIdList){
                // Stored before the call so rollback can reverse it; it is replaced even when the
                // response turns out empty.
                this.changeLockInfoList = lockInfoList;

                // The request goes as a fastjson string together with the strict flag, and the
                // answer is read as a JSON array of LockResult.
                String resultListStr= (String) DispatchServiceHelper.invokeBizService("tmc","cdm", "LockDraftService",
                        "changeBillLockInfo",new Object[]{JSON.toJSONString(lockInfoList), strict});

                // An empty response leaves the previous changeResultList in place, so the caller
                // gets the older result.
                if(EmptyUtil.isNoEmpty(resultListStr)){
                    changeResultList = JSON.parseObject(resultListStr,new TypeReference<List<LockResult>>(){});
                }

            }
        }

        return changeResultList;
    }

    /**
     * 锁定或释放票据
     * @param lockInfoList 锁定信息（票据维度的锁定信息）
     * @return 返回锁定结果
     */
    public List<LockResult> releaseOrLockDraft(List<DraftLockInfo> lockInfoList){

        // A null or empty list skips the call and returns the current resultList unchanged.
        if(!CollectionUtils.isEmpty(lockInfoList)){

            this.lockOrReleaseInfoList = lockInfoList;

            // Same remote service as changeDraftLock, but the lockOrReleaseBill method, which
            // handles both locks and releases in one request.
            String resultListStr= (String) DispatchServiceHelper.invokeBizService("tmc","cdm", "LockDraftService",
                    "lockOrReleaseBill",new Object[]{JSON.toJSONString(lockInfoList), strict });

            if(EmptyUtil.isNoEmpty(resultListStr)){
                resultList = JSON.parseObject(resultListStr,new TypeReference<List<LockResult>>(){});
            }
        }

        return resultList;
    }

    /**
     * 回滚锁定结果
     */
    public void rollback(){

        // When neither call produced results there is nothing to undo.
        if(EmptyUtil.isNoEmpty(this.resultList) || EmptyUtil.isNoEmpty(this.changeResultList)){

            // Only successful results are reversed; a failed result is taken to have left no lock
            // to undo.
            List<LockResult> successLockResult = this.resultList.stream().filter(LockResult::isSuccess).collect(Collectors.toList());
            List<LockResult> successChangeResult = this.changeResultList.stream().filter(LockResult::isSuccess).collect(Collectors.toList());

            if(EmptyUtil.isNoEmpty(successLockResult) || EmptyUtil.isNoEmpty(successChangeResult)){

                // 成功的结果,sourceBillId:当次锁定源单据
                Map<Long,LockResult> sourceIdAndDyMap = successLockResult.stream().collect(Collectors.toMap(LockResult::getSourceBillId,e->e));
                // Both maps key results by source bill id; Collectors.toMap throws
                // IllegalStateException if two successful results share an id.
                Map<Long,LockResult> changeSourceIdAndDyMap = successChangeResult.stream().collect(Collectors.toMap(LockResult::getSourceBillId,e->e));

                // Errors while building or sending the reverse requests are logged, not rethrown.
                try {
                    if(EmptyUtil.isNoEmpty(this.changeLockInfoList) && this.changeLockInfoList.size() > 0){

                        List<DraftLockInfo> newChangeLockList = new ArrayList<>(8);

                        // Must run before changeDraftLock below, which replaces changeLockInfoList
                        // with the reverse request and, on a non-empty answer, changeResultList
                        // too.
                        getChangeLockInfo(changeSourceIdAndDyMap,newChangeLockList);

                        // 执行回滚，解锁
                        changeDraftLock(newChangeLockList);
                    }

                    List<DraftLockInfo> newDraftLockReleaseList = new ArrayList<>(8);

                    if(EmptyUtil.isNoEmpty(this.lockOrReleaseInfoList) && this.lockOrReleaseInfoList.size()>0){

                        // Reads lockOrReleaseInfoList before releaseOrLockDraft overwrites it with
                        // the reverse list.
                        getAddAndReleaseLockInfo(sourceIdAndDyMap, newDraftLockReleaseList);

                        releaseOrLockDraft(newDraftLockReleaseList);
                    }

                } catch (Exception ex){
                   logger.error("rollback has error:",ex);
                }

            }
        }
    }

    /**
     * 遍历修改锁定信息（回滚）
     * @param sourceIdAndDyMap 当前成功的锁定结果（票据维度锁定）
     * @param newChangeLockList 收集回滚用的修改锁定信息
     */
    private void getChangeLockInfo(Map<Long,LockResult> sourceIdAndDyMap,List<DraftLockInfo> newChangeLockList){

        // Each original change becomes one reverse change with source and target swapped, listing
        // only the drafts the service reported in billIdLogIdMap.
        for(DraftLockInfo changeLockInfo : this.changeLockInfoList){
            String sourceBillType = changeLockInfo.getSourceBillType();
            Long sourceBillId = changeLockInfo.getSourceBillId();

            //　未成功的不用解锁
            if(!sourceIdAndDyMap.containsKey(sourceBillId)){
                continue;
            }

            LockResult lockResult = sourceIdAndDyMap.get(sourceBillId);
            Map<Long,Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
            DraftLockInfo newChangeDraftInfo = new DraftLockInfo();

            List<DraftAmountLockSubInfo> lockSubInfoList = changeLockInfo.getLockSubInfoList();
            Map<Long, DraftAmountLockSubInfo> draftIdAndSubDyInfoMap =
                    lockSubInfoList.stream().collect(Collectors.toMap(e -> e.getBillId(), e -> e));

            // Each successful draft is sent back with its originally requested deal amount and the
            // log id the service returned; for example, draft 1001 requested at 500 with log id 88
            // yields a PROCESS sub-info of 500 on log 88.
            for(Map.Entry<Long,Long> entry :billIdLogIdMap.entrySet()) {
                long successDraft = entry.getKey();
                long billLogId = entry.getValue();

                // 处理释放金额以及回写操作状态标识相反的
                DraftAmountLockSubInfo draftAmountReleaseSubInfo = new DraftAmountLockSubInfo();
                draftAmountReleaseSubInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                draftAmountReleaseSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());

                DraftAmountLockSubInfo preLockSubInfo = draftIdAndSubDyInfoMap.get(successDraft);
                BigDecimal dealAmount = preLockSubInfo.getDealAmount();

                draftAmountReleaseSubInfo.setDealAmount(dealAmount);
                draftAmountReleaseSubInfo.setBillLogId(billLogId);
                draftAmountReleaseSubInfo.setBillId(successDraft);

                newChangeDraftInfo.getLockSubInfoList().add(draftAmountReleaseSubInfo);
            }

            // Swapping source and target moves the lock back to the bill it came from.
            newChangeDraftInfo.setSourceBillType(changeLockInfo.getTargetBillType());
            newChangeDraftInfo.setSourceBillId(changeLockInfo.getTargetBillId());
            newChangeDraftInfo.setTargetBillType(sourceBillType);
            newChangeDraftInfo.setTargetBillId(sourceBillId);

            newChangeLockList.add(newChangeDraftInfo);
        }
    }

    /**
     * 遍历处理锁定和解锁信息（回滚）
     * @param sourceIdAndDyMap 当前成功的锁定结果（票据维度锁定）
     */
    private void getAddAndReleaseLockInfo(Map<Long,LockResult> sourceIdAndDyMap,List<DraftLockInfo> newDraftLockReleaseList){

        // 锁定（解锁）信息对象（源单维度的锁定单据， 所以可能包含多张票）
        for(DraftLockInfo lockOrReleaseInfo : this.lockOrReleaseInfoList){

            // Source bills without a successful result are skipped, so only bills the service
            // changed get a reverse entry.
            Long sourceBillId = lockOrReleaseInfo.getSourceBillId();

            //　未成功的不用解锁
            if(!sourceIdAndDyMap.containsKey(sourceBillId)){
                continue;
            }

            // 区别锁定明细和释放明细
            List<Long> lockBillIdList =  lockOrReleaseInfo.getLockSubInfoList().stream()
                            .filter(e -> LogBizStatusEnum.PROCESS.getValue().equals(e.getBillTradeStatus()))
                            .map(DraftAmountLockSubInfo::getBillId).collect(Collectors.toList());

            // Sub-infos in PROCESS trade status count as locks and those with any operate type
            // count as releases. The two filters are independent, so each list is handled in its
            // own block below, and each block adds its own DraftLockInfo for the same source bill.
            List<Long> releaseBillIdList =  lockOrReleaseInfo.getLockSubInfoList().stream()
                    .filter(e -> EmptyUtil.isNoEmpty(e.getOperateType()))
                    .map(DraftAmountLockSubInfo::getBillId).collect(Collectors.toList());

            // 锁定(可能是锁定、增加锁定金额、减少消除)
            if(EmptyUtil.isNoEmpty(lockBillIdList)){

                List<DraftAmountLockSubInfo> lockSubInfoList = lockOrReleaseInfo.getLockSubInfoList();

                // Keyed by draft id; toMap throws IllegalStateException if one source bill lists
                // the same draft twice among its lock sub-infos.
                Map<Long, DraftAmountLockSubInfo> draftIdAndSubDyInfoMap =
                        lockSubInfoList.stream().filter(e -> LogBizStatusEnum.PROCESS.getValue().equals(e.getBillTradeStatus()))
                                .collect(Collectors.toMap(e -> e.getBillId(), e -> e));

                DraftLockInfo draftLockInfo = new DraftLockInfo();
                LockResult lockResult= sourceIdAndDyMap.get(sourceBillId);
                // billIdDiffAmountMap gives, per draft, the amount the service reported as
                // changed; it picks one of the three reverse cases below.
                Map<Long,BigDecimal> billIdDiffAmountMap = lockResult.getBillIdDiffAmountMap();
                Map<Long,Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                draftLockInfo.setBizBillNo(lockOrReleaseInfo.getBizBillNo());
                draftLockInfo.setSourceBillId(lockOrReleaseInfo.getSourceBillId());
                draftLockInfo.setSourceBillType(lockOrReleaseInfo.getSourceBillType());

                for(Map.Entry<Long,Long> entry :billIdLogIdMap.entrySet()) {
                    Long successDraft = entry.getKey();
                    Long billLogId = entry.getValue();

                    // 释放明细在下面回滚
                    if(!draftIdAndSubDyInfoMap.containsKey(successDraft)){
                        // Drafts that were released, not locked, are reversed in the release
                        // block.
                        continue;
                    }

                    DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                    DraftAmountLockSubInfo preLockSubInfo = draftIdAndSubDyInfoMap.get(successDraft);

                    draftAmountLockSubInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                    draftAmountLockSubInfo.setBillId(successDraft);

                    // For a diff of 200 the reverse is a PROCESS sub-info of 200. For a diff of 0
                    // or an empty diff it is a DELETE of the original amount, for example 500.
                    // With no diff entry at all it is a PROCESS sub-info of the original 500.
                    if ( billIdDiffAmountMap.containsKey(successDraft)){
                        BigDecimal dealAmount = billIdDiffAmountMap.get(successDraft);

                        // 增加或者减少了新增的锁定
                        if(EmptyUtil.isNoEmpty(dealAmount) && BigDecimal.ZERO.compareTo(dealAmount) != 0 ){
                            draftAmountLockSubInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                            draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                            draftAmountLockSubInfo.setDealAmount(dealAmount);
                            draftAmountLockSubInfo.setBillLogId(billLogId);

                            draftLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
                        }else{

                            // 释放了新增的锁定
                            BigDecimal deleteDealAmount = preLockSubInfo.getDealAmount();
                            // The DELETE operate type marks this lock for removal; no trade status
                            // is set on this branch.
                            draftAmountLockSubInfo.setDealAmount(deleteDealAmount);
                            draftAmountLockSubInfo.setBillLogId(billLogId);
                            draftAmountLockSubInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
                            draftLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
                        }
                    }else{
                        // 新增了锁定
                        draftAmountLockSubInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                        draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                        BigDecimal addAmount = preLockSubInfo.getDealAmount();
                        draftAmountLockSubInfo.setDealAmount(addAmount);
                        draftAmountLockSubInfo.setBillLogId(billLogId);
                        draftLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
                    }

                }

                // Added once a source bill has any lock sub-info, even if every successful draft
                // was skipped and the sub-info list stays empty.
                newDraftLockReleaseList.add(draftLockInfo);
            }

            //　释放锁定（解锁）
            if(EmptyUtil.isNoEmpty(releaseBillIdList)){

                List<DraftAmountLockSubInfo> releaseSubInfoList = lockOrReleaseInfo.getLockSubInfoList();
                // Only sub-infos with an operate type are reversed here, keyed by draft id, with
                // the same duplicate-id rule as the lock map.
                Map<Long, DraftAmountLockSubInfo> draftIdAndSubDyInfoMap =
                        releaseSubInfoList.stream()
                                .filter(e -> EmptyUtil.isNoEmpty(e.getOperateType()))
                                .collect(Collectors.toMap(e -> e.getBillId(), e -> e));

                DraftLockInfo draftLockInfo = new DraftLockInfo();
                LockResult lockResult= sourceIdAndDyMap.get(sourceBillId);
                Map<Long,Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                draftLockInfo.setBizBillNo(lockOrReleaseInfo.getBizBillNo());
                draftLockInfo.setSourceBillId(lockOrReleaseInfo.getSourceBillId());
                draftLockInfo.setSourceBillType(lockOrReleaseInfo.getSourceBillType());

                // Each released draft that succeeded is locked again in PROCESS status under the
                // log id the service returned.
                for(Map.Entry<Long,Long> entry :billIdLogIdMap.entrySet()) {
                    long successDraft = entry.getKey();
                    long billLogId = entry.getValue();

                    // 锁定明细已在上面回滚
                    if(!draftIdAndSubDyInfoMap.containsKey(successDraft)){
                        continue;
                    }

                    DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();

                    draftAmountLockSubInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                    draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());

                    DraftAmountLockSubInfo preLockSubInfo = draftIdAndSubDyInfoMap.get(successDraft);
                    // A missing amount is sent as zero; for example, a release with no deal amount
                    // is relocked with 0.
                    BigDecimal dealAmount = preLockSubInfo.getDealAmount() == null ? BigDecimal.ZERO : preLockSubInfo.getDealAmount();

                    draftAmountLockSubInfo.setDealAmount(dealAmount);
                    draftAmountLockSubInfo.setBillLogId(billLogId);
                    draftAmountLockSubInfo.setBillId(successDraft);

                    draftLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
                }

                newDraftLockReleaseList.add(draftLockInfo);
            }
        }
    }
}
