package kd.tmc.psd.business.service.paysche.controller;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcAmountHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.IPayScheProcessorView;
import kd.tmc.psd.business.service.paysche.IPayScheService;
import kd.tmc.psd.business.service.paysche.ISumScheService;
import kd.tmc.psd.business.service.paysche.autosche.bill.DraftBillLockCache;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessorInfo;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheDraftInfo;
import kd.tmc.psd.business.service.paysche.data.sum.SumScheData;
import kd.tmc.psd.business.service.paysche.repo.PayScheDataRepository;
import kd.tmc.psd.business.service.paysche.service.PayScheServiceFactory;
import kd.tmc.psd.business.service.paysche.sumsche.data.SumScheInfo;
import kd.tmc.psd.common.enums.MergeTypeEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.enums.SettleMentTypeEnum;
import kd.tmc.psd.common.untils.StringUtils;

/**
 * 排程支付数据操作抽象类
 * - 含排程合并支付数据
 */
public abstract class PayScheCalcBaseHandler<T extends SumScheData> {
    protected PayScheDataRepository<T> dataRepository;

    protected IPayScheService payScheService;

    public PayScheCalcBaseHandler(String pageId) {
        // The type argument is read from the direct generic superclass. A subclass has to extend
        // this class with a concrete T; otherwise the cast or the lookup fails when it is
        // constructed.
        Type superClass = getClass().getGenericSuperclass();
        Type type = ((ParameterizedType) superClass).getActualTypeArguments()[0];
        dataRepository = new PayScheDataRepository<>(pageId,type);
        payScheService = PayScheServiceFactory.getPayScheService();
    }

    /**
     * 清空当前所有数据后，重新加载
     * @param dataList
     */
    protected void initData(List<PayScheCalcModel> dataList) {
        // The current-summary selection is cleared so it does not carry over into the freshly
        // loaded data.
        this.dataRepository.clearCurrSumId();
        reloadData(dataList);
        // 清空锁定的汇票数据
        DraftBillLockCache draftBillLockCache = new DraftBillLockCache(getView().getPageId());
        // All draft bill locks held under this page id are released after the reload.
        draftBillLockCache.releaseAll();
    }

    /**
     * 重新计算金额，汇总信息，并更新汇总单据及缓存
     * @param dataList
     */
    protected void reloadData(List<PayScheCalcModel> dataList) {
        //重新计算金额，汇总信息，并加载汇总单据缓存
        Map<Long, Integer> scaleMap = TmcAmountHelper.getScaleMap(dataList.stream()
                .map(PayScheCalcModel::getCurrencyId).collect(Collectors.toSet()));

        // Foreign-currency balances are summed per batch while looping. The totals are applied
        // only after the loop, because an archive-merge row needs the whole batch. For example,
        // batch B with balances 100 and 50 gives its merge row 150.
        Map<String,BigDecimal> batchScheAmount = new HashMap<>(16);
        for (PayScheCalcModel payScheCalcModel : dataList) {
            // The balance has to be recalculated before calSingleAmount reads it.
            payScheCalcModel.reCalcBalance(scaleMap.get(payScheCalcModel.getCurrencyId()));
            // 计算批次号对应的异币种金额，用于后续同批次的合并金额更新
            calSingleAmount( batchScheAmount,payScheCalcModel);
        }

        // 更新同批次对应金额
        changeMergeAmount(dataList, batchScheAmount);

        // Summaries are built after the amounts are recalculated, so their totals use the new
        // balances.
        List<T> sumDataList = getSumScheService().loadSummaryData(dataList);

        dataRepository.saveAll(sumDataList, dataList);

        getView().updateSummaryInfo(sumDataList, true);
    }

    public void directUpdateDataList(List<PayScheCalcModel> needUpdateDataList) {
        List<PayScheCalcModel> allScheDataList = dataRepository.getAllScheDataList();
        // If a schedule id appears twice, the first entry wins.
        Map<Long, PayScheCalcModel> scheDataMap = allScheDataList.stream().collect(Collectors.toMap(o -> o.getScheId(), o -> o, (a, b) -> a));
        List<PayScheCalcModel> newDataList = new ArrayList<>();
        for (PayScheCalcModel needUpdateData : needUpdateDataList) {
            PayScheCalcModel oldScheData = scheDataMap.get(needUpdateData.getScheId());
            if (oldScheData != null) {
                // A matched row is modified in place. Unmatched rows are appended and then
                // recalculated with the rest.
                oldScheData.replaceData(needUpdateData);
            } else {
                newDataList.add(needUpdateData);
            }
        }
        // 将新增的排程数据加入
        allScheDataList.addAll(newDataList);
        reloadData(allScheDataList);
    }

    public void directUpdateData(List<PayScheCalcModel> needDeleteDataList) {
        if (EmptyUtil.isNoEmpty(needDeleteDataList)) {
            List<PayScheCalcModel> allScheDataList = dataRepository.getAllScheDataList();
            // Archive-merge rows are dropped from the reloaded set, regardless of the deletion
            // list.
            allScheDataList = allScheDataList.stream().filter(Objects::nonNull)
                    .filter(o -> !o.isArchiveMerger()).collect(Collectors.toList());
            Set<String> deleteScheBillNoSet = needDeleteDataList.stream().map(s-> s.getCalcPropVal("e_billno").toString()).collect(Collectors.toSet());
            // Matching is by bill number string, so every row sharing a listed bill number is
            // removed. An empty input list does nothing.
            allScheDataList.removeIf(scheData -> deleteScheBillNoSet.contains(scheData.getCalcPropVal("e_billno").toString()));
            reloadData(allScheDataList);
        }
    }

    public void loadScheDataList(Long sumId) {
        // The stored id is the fallback for whole-list operations that pass no sumId.
        this.dataRepository.setCurrSumId(sumId);
        List<PayScheCalcModel> scheDataList = this.dataRepository.getScheDataList(sumId);
        getView().updateScheDataList(scheDataList, true);
    }

    public void autoSchedule() {
        doScheFormOperate(new PayScheFormOperate<T, Void>(ResManager.loadKDString("自动排程", "PayScheProcessorHandler_01", "tmc-psd-business", new Object[0])) {
            public void filterScheData(List<PayScheCalcModel> scheDataList) {
                // Auto scheduling takes only rows in scheduling status with a zero schedule amount
                // and a zero draft amount, with no batch number and no entrust payment, and not
                // settled through a digital wallet. A row whose settlement type is missing or not
                // found is kept.
                List<PayScheCalcModel> needUpdateList = scheDataList.stream().filter(Objects::nonNull).filter((v) -> {
                    return BigDecimal.ZERO.compareTo(v.getScheAmt()) == 0 && BigDecimal.ZERO.compareTo(v.getDraftBillAmt()) == 0 && ScheStatusEnum.SCHEDULING.getValue().equals(v.getScheStatus());
                }).filter((o) -> {
                    return EmptyUtil.isEmpty(o.getBatchnum());
                }).filter((o) -> {
                    return EmptyUtil.isEmpty(o.getEntrustPayId());
                }).filter((o) -> {
                    Long applySettlementTypeId = o.getApplySettlementTypeId();
                    if (applySettlementTypeId == null) {
                        return true;
                    } else {
                        DynamicObject settleType = BusinessDataServiceHelper.loadSingleFromCache(applySettlementTypeId, "bd_settlementtype");
                        if (EmptyUtil.isNoEmpty(settleType)) {
                            String typeString = settleType.getString("settlementtype");
                            return !SettleMentTypeEnum.DIGITALWALLET.getValue().equals(typeString);
                        } else {
                            return true;
                        }
                    }
                }).collect(Collectors.toList());
                scheDataList.clear();
                scheDataList.addAll(needUpdateList);
            }

            @Override
            public PayScheProcessResult<Void> doOperate(List<T> sumDataList, List<PayScheCalcModel> scheDataList) {
                return payScheService.autoSchedule(getView().getOrgId(), scheDataList, getView().getPageId());
            }
        });
    }

    public void sumSchedule(Long sumId, SumScheInfo sumScheInfo) {
        doScheFormOperate(new PayScheFormOperate<T, Void>(sumId, ResManager.loadKDString("汇总排程", "PayScheProcessorHandler_11", "tmc-psd-business", new Object[0])) {
            @Override
            public void filterScheData(List<PayScheCalcModel> scheDataList) {
                // These are the same conditions as auto scheduling, except that amounts already
                // scheduled do not exclude a row.
                List<PayScheCalcModel> needUpdateList = scheDataList.stream().filter((v) ->
                        ScheStatusEnum.SCHEDULING.getValue().equals(v.getScheStatus())).filter((o) -> {
                    Long applySettlementTypeId = o.getApplySettlementTypeId();
                    if (applySettlementTypeId == null) {
                        return true;
                    } else {
                        DynamicObject settleType = BusinessDataServiceHelper.loadSingleFromCache(applySettlementTypeId, "bd_settlementtype");
                        if (EmptyUtil.isNoEmpty(settleType)) {
                            String typeString = settleType.getString("settlementtype");
                            return !SettleMentTypeEnum.DIGITALWALLET.getValue().equals(typeString);
                        } else {
                            return true;
                        }
                    }
                }).filter((o) -> {
                    return EmptyUtil.isEmpty(o.getEntrustPayId());
                }).filter((o) -> {
                    return EmptyUtil.isEmpty(o.getBatchnum());
                }).collect(Collectors.toList());

                scheDataList.clear();
                scheDataList.addAll(needUpdateList);
            }

            @Override
            public PayScheProcessResult<Void> doOperate(List<T> sumDataList, List<PayScheCalcModel> scheDataList) {
                // The summary list must not be empty; its first entry takes the new name.
                T sumData = sumDataList.get(0);
                // 排程名称更新到名称中
                sumData.setDimName(sumScheInfo.getName());
                return payScheService.sumSchedule(getView().getOrgId(), scheDataList, sumScheInfo, getView().getPageId());
            }
        });
    }

    public List<Long> updateScheInfo(Long sumId, List<PayScheCalcModel> payScheDataList, String pageId, String changeProp, boolean isMergerArchive, BigDecimal draftTransAmounts) {
        List<Long> scheIdList = payScheDataList.stream().map(PayScheCalcModel::getScheId).collect(Collectors.toList());
        // With isMergerArchive set, doScheFormOperate also loads every row that shares a batch
        // number with the listed ids.
        final PayScheProcessResult<List<Long>> result = doScheFormOperate(new PayScheFormOperate<T, List<Long>>(isMergerArchive, sumId, scheIdList) {
            public PayScheProcessResult<List<Long>> doOperate(List<T> sumDataList, List<PayScheCalcModel> needUpdateScheDataLst) {
                PayScheProcessorInfo payScheProcessorInfo = getView().getProcessorInfo();
                payScheProcessorInfo.setPageIdForBids(getView().getPageId());
                if (!isMergerArchive) {
                    return payScheService.updateScheData(needUpdateScheDataLst, payScheDataList, payScheProcessorInfo, pageId, draftTransAmounts);
                }
                //对于合并归档处理汇票变更
                dealMergeDraftChg(needUpdateScheDataLst, changeProp, payScheDataList);
                return payScheService.batchUpdateScheData(needUpdateScheDataLst, payScheDataList, payScheProcessorInfo, pageId, draftTransAmounts);
            }
        });
        return result.getResult();
    }

    /**
     * 现在汇票变更只会处理汇票字段(报价)的更新，其他没动，
     * 故可以这样做，如果出现其它更新情况，需要处理
     * @param needUpdateScheDataLst
     * @param changeProp
     * @param payScheDataList
     */
    private void dealMergeDraftChg(List<PayScheCalcModel> needUpdateScheDataLst, String changeProp, List<PayScheCalcModel> payScheDataList) {
        // Only "mergeDraftChg" triggers the copy. Updated rows with no draft info keep their
        // existing drafts, and duplicate ids keep the first row.
        if (!StringUtils.isEmpty(changeProp) && "mergeDraftChg".equals(changeProp)) {
            Map<Long, PayScheCalcModel> scheIdToMap = needUpdateScheDataLst.stream().collect(Collectors.toMap(PayScheCalcModel::getScheId, Function.identity(), (a, b) -> a));
            for (Map.Entry<Long, PayScheCalcModel> sche : scheIdToMap.entrySet()) {
                Long scheId = sche.getKey();
                PayScheCalcModel payScheCalcModel = sche.getValue();
                for (PayScheCalcModel psc : payScheDataList) {
                    Long pscId = psc.getScheId();
                    if (pscId.compareTo(scheId) == 0) {
                        List<PayScheDraftInfo> draftInfos = payScheCalcModel.getPayScheDraftInfos();
                        if (draftInfos == null || draftInfos.size() == 0) {
                            continue;
                        }
                        List<PayScheDraftInfo> payScheDraftInfos = psc.getPayScheDraftInfos();
                        if  (payScheDraftInfos != null && payScheDraftInfos.size() > 0) {
                            // The existing list object is emptied and refilled, so other
                            // references to it see the new drafts.
                            payScheDraftInfos.clear();
                        } else {
                            payScheDraftInfos = new ArrayList<>(16);
                        }
                        payScheDraftInfos.addAll(draftInfos);
                        psc.setPayScheDraftInfos(payScheDraftInfos);
                        // Bill ids are rebuilt from the new draft infos so the two stay aligned.
                        List<Long> draftBillIds = payScheDraftInfos.stream().map(o->o.getDraftId()).collect(Collectors.toList());
                        if (psc.getDraftBillIds() != null) {
                            psc.getDraftBillIds().clear();
                        }
                        psc.setDraftBillIds(draftBillIds);
                    }
                }
            }
        }
    }

    public void autoFillPayInfo(final Long fillId, Long sumId, final List<Long> scheIdList) {
        doScheFormOperate(new PayScheFormOperate<T, Void>(sumId, scheIdList, ResManager.loadKDString("批量排款", "PayScheProcessorHandler_15", "tmc-psd-business", new Object[0])) {
            public PayScheProcessResult<Void> doOperate(List<T> sumDataList, List<PayScheCalcModel> scheDataList) {
                return payScheService.autoFillPayInfo(getView().getOrgId(), fillId, scheDataList, getView().getPageId());
            }

            // 排款后，自动同步合并支付排程数据
            @Override
            void afterDoOpreation(List<PayScheCalcModel> scheCalcModels) {
                super.afterDoOpreation(scheCalcModels);
                // 合并支付排款后，更新合并信息数据
                List<PayScheCalcModel> virtualPaySches = scheCalcModels.stream().filter(Objects::nonNull).filter(PayScheCalcModel::isArchiveMerger)
                        // 此处过滤掉电子钱包
                        .filter((o) -> {
                            Long applySettlementTypeId = o.getApplySettlementTypeId();
                            if (applySettlementTypeId == null) {
                                return true;
                            } else {
                                DynamicObject settleType = BusinessDataServiceHelper.loadSingleFromCache(applySettlementTypeId, "bd_settlementtype");
                                if (EmptyUtil.isNoEmpty(settleType)) {
                                    String typeString = settleType.getString("settlementtype");
                                    return !SettleMentTypeEnum.DIGITALWALLET.getValue().equals(typeString);
                                } else {
                                    return true;
                                }
                            }
                        }).collect(Collectors.toList());

                if (EmptyUtil.isNoEmpty(virtualPaySches)) {
                    // 需要批量更新的数据，无需更新合并信息数据
                    List<String> batchNums = virtualPaySches.stream().filter(Objects::nonNull)
                            .filter(o -> scheIdList.contains(o.getScheId()))
                            .map(PayScheCalcModel::getBatchnum).collect(Collectors.toList());
                    for (String batchNum : batchNums) {
                        List<PayScheCalcModel> payScheDataByBatchNum = dataRepository.getPayScheDataByBatchNum(batchNum);
                        // Batch rows appended to scheCalcModels become part of the list
                        // doScheFormOperate persists.
                        scheCalcModels.addAll(payScheDataByBatchNum);
                    }

                    PayScheProcessorInfo payScheProcessorInfo = getView().getProcessorInfo();
                    payScheProcessorInfo.setPageIdForBids(getView().getPageId());
                    payScheService.batchUpdateScheData(scheCalcModels, virtualPaySches, payScheProcessorInfo, getView().getPageId(), null);
                }
            }
        });
    }

    public void autoFillTradeBillInfo(final Long fillId, Long sumId, final List<Long> scheIdList) {
        doScheFormOperate(new PayScheFormOperate<T, Void>(sumId, scheIdList, ResManager.loadKDString("批量排票", "PayScheProcessorHandler_16", "tmc-psd-business", new Object[0])) {
            public PayScheProcessResult<Void> doOperate(List<T> sumDataList, List<PayScheCalcModel> scheDataList) {
                return payScheService.autoFillTradeBillInfo(getView().getOrgId(), fillId, scheDataList, getView().getPageId());
            }
            // 排款后，自动同步合并支付排程数据
            @Override
            void afterDoOpreation(List<PayScheCalcModel> scheCalcModels) {
                super.afterDoOpreation(scheCalcModels);
                // 合并支付排款后，更新合并信息数据
                List<PayScheCalcModel> virtualPaySches = scheCalcModels.stream().filter(Objects::nonNull).filter(PayScheCalcModel::isArchiveMerger).filter((o) -> {
                    // 此处过滤掉电子钱包
                    Long applySettlementTypeId = o.getApplySettlementTypeId();
                    if (applySettlementTypeId == null) {
                        return true;
                    } else {
                        DynamicObject settleType = BusinessDataServiceHelper.loadSingleFromCache(applySettlementTypeId, "bd_settlementtype");
                        if (EmptyUtil.isNoEmpty(settleType)) {
                            String typeString = settleType.getString("settlementtype");
                            return !SettleMentTypeEnum.DIGITALWALLET.getValue().equals(typeString);
                        } else {
                            return true;
                        }
                    }
                }).collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(virtualPaySches)) {
                    // 需要批量更新的数据，无需更新合并信息数据
                    List<String> batchNums = virtualPaySches.stream().filter(Objects::nonNull).filter(o -> scheIdList.contains(o.getScheId())).map(PayScheCalcModel::getBatchnum).collect(Collectors.toList());
                    for (String batchNum : batchNums) {
                        List<PayScheCalcModel> payScheDataByBatchNum = dataRepository.getPayScheDataByBatchNum(batchNum);
                        scheCalcModels.addAll(payScheDataByBatchNum);
                    }
                    PayScheProcessorInfo payScheProcessorInfo = getView().getProcessorInfo();
                    payScheProcessorInfo.setPageIdForBids(getView().getPageId());
                    payScheService.batchUpdateScheData(scheCalcModels, virtualPaySches, payScheProcessorInfo, getView().getPageId(), null);
                }
            }
        });
    }

    public void transToNextPeriod(Long sumId, List<Long> scheIdList) {
        doScheFormOperate(new PayScheFormOperate<T, Void>(sumId, scheIdList, ResManager.loadKDString("转下期", "PayScheProcessorHandler_04", "tmc-psd-business", new Object[0])) {
            public PayScheProcessResult<Void> doOperate(List<T> sumDataList, List<PayScheCalcModel> scheDataList) {
                return payScheService.transToNextPeriod(scheDataList);
            }
        });
    }

    public void cancelTrans(Long sumId, List<Long> scheIdList) {
        doScheFormOperate(new PayScheFormOperate<T, Void>(sumId, scheIdList, ResManager.loadKDString("取消转下期", "PayScheProcessorHandler_05", "tmc-psd-business", new Object[0])) {
            public PayScheProcessResult<Void> doOperate(List<T> sumDataList, List<PayScheCalcModel> scheDataList) {
                return payScheService.cancelTrans(scheDataList);
            }
        });
    }

    public void refusePay(Long sumId, List<Long> scheIdList) {
        doScheFormOperate(new PayScheFormOperate<T, Void>(sumId, scheIdList, ResManager.loadKDString("拒付", "PayScheProcessorHandler_06", "tmc-psd-business", new Object[0])) {
            public PayScheProcessResult<Void> doOperate(List<T> sumDataList, List<PayScheCalcModel> scheDataList) {
                return payScheService.refusePay(scheDataList);
            }
        });
    }

    public void cancelRefusePay(Long sumId, List<Long> scheIdList) {
        doScheFormOperate(new PayScheFormOperate<T, Void>(sumId, scheIdList, ResManager.loadKDString("取消拒付", "PayScheProcessorHandler_07", "tmc-psd-business", new Object[0])) {
            public PayScheProcessResult<Void> doOperate(List<T> sumDataList, List<PayScheCalcModel> scheDataList) {
                return payScheService.cancelRefusePay(scheDataList);
            }
        });
    }

    public List<PayScheCalcModel> getAllScheDataList() {
        return dataRepository.getAllScheDataList();
    }

    public List<PayScheCalcModel> getAllCombineDataList(String combineNum) {
        List<PayScheCalcModel> allScheDataList = dataRepository.getAllScheDataList();
        // Objects.equals is used, so a null combineNum returns the rows that have no batch number.
        return allScheDataList.stream().filter(o -> Objects.equals(o.getBatchnum(), combineNum)).collect(Collectors.toList());
    }

    public List<PayScheCalcModel> getAllCombineDataList() {
        List<PayScheCalcModel> allScheDataList = dataRepository.getAllScheDataList();
        return allScheDataList.stream().filter(o -> EmptyUtil.isNotEmpty(o.getBatchnum())).collect(Collectors.toList());
    }

    public void release() {
        // Both the repository cache and this page's draft bill locks are cleared.
        this.dataRepository.clearCache();
        // 清空锁定的汇票数据
        DraftBillLockCache draftBillLockCache = new DraftBillLockCache(getView().getPageId());
        draftBillLockCache.releaseAll();
    }

    public void clearDraftBillCache(){
        DraftBillLockCache draftBillLockCache = new DraftBillLockCache(getView().getPageId());
        draftBillLockCache.releaseAll();
    }

    protected abstract IPayScheProcessorView<T> getView();

    protected abstract ISumScheService<T> getSumScheService();

    protected <R> PayScheProcessResult<R> doScheFormOperate(PayScheFormOperate<T,R> operate) {
        // 获取始排程单数据，如果不是按汇总单排程就取所有排程单
        // 如果是过汇总单排程就只排当前汇总单所有排程单
        List<PayScheCalcModel> scheOldDataList = new ArrayList<>(10);
        List<T> scheSumInfoList = new ArrayList<>();
        // For a whole-list operation with a null sumId, every row and every summary is loaded.
        // With a sumId, only that summary and its rows are loaded. A partial operation loads just
        // the listed ids.
        if (operate.isEntireOperate()) {
            Long sumId = operate.getSumId();
            if(sumId != null) {
                scheOldDataList = dataRepository.getScheDataList(operate.getSumId());
                scheSumInfoList.add(dataRepository.getScheSumInfo(operate.getSumId()));
            } else {
                scheOldDataList = dataRepository.getAllScheDataList();
                scheSumInfoList = dataRepository.getAllScheSumInfoList();
            }
        } else {
            scheOldDataList = dataRepository.getScheDataList(operate.getSumId(), operate.getScheIdList());
            // Summary id -1 is where archive-merge virtual rows live. No summary record is loaded
            // for it, so scheSumInfoList stays empty.
            if (Long.valueOf(-1L).compareTo(operate.getSumId()) != 0) {
                scheSumInfoList.add(dataRepository.getScheSumInfo(operate.getSumId()));
            }
        }
        // Old data is taken before the merge-batch expansion. freeze and thaw append virtual and
        // linked rows to it here.
        operate.beforeDoOpreation(scheOldDataList); // 先获取老数据，后面会删除合并支付排程老数据

        List<Long> scheIdList = operate.getScheIdList();
        // 更新数据前进行数据过滤
        if (operate.isMergerArchive()) {
            // Every loaded row whose id is in scheIdList pulls in all rows that share its batch
            // number, so one merged payment is handled as a unit.
            List<String> batchNums = scheOldDataList.stream().filter(Objects::nonNull)
                    .filter(o -> scheIdList.contains(o.getScheId())).map(PayScheCalcModel::getBatchnum).collect(Collectors.toList());
            for (String batchNum : batchNums) {
                List<PayScheCalcModel> payScheDataByBatchNum = dataRepository.getPayScheDataByBatchNum(batchNum);
                scheOldDataList.addAll(payScheDataByBatchNum);
            }
        }
        // filterScheData returns nothing, so every override has to filter the list in place
        // (clear, then addAll). Reassigning the parameter would leave this list unchanged.
        operate.filterScheData(scheOldDataList);
        // 先进行深复制
        List<PayScheCalcModel> needUpdateNewData = scheOldDataList.stream().map(PayScheCalcModel::serialize)
                .map(PayScheCalcModel::deserialize).collect(Collectors.toList());

        final PayScheProcessResult<R> result = operate.doOperate(scheSumInfoList, needUpdateNewData);
        // afterDoOpreation gets the same list object that is persisted below. Rows that an
        // override appends here are inserted or updated along with the operation's own rows.
        operate.afterDoOpreation(needUpdateNewData);
        List<PayScheCalcModel> needDeleteDataList = result.getNeedDeleteDataList();
        if (needDeleteDataList == null) {
            needDeleteDataList = new ArrayList<>();
        }
        // 需要删除的数据不放入更新
        needUpdateNewData.removeAll(needDeleteDataList);
        if (!result.isSuccess() && result.isStrictValidate()) {
        }
        // 如果需要交互，直接返回
        if (result.isNeedConfirm()) {
            return result;
        }

        //针对合并归档排程需要对其对应的虚拟排程数据需要同时更新，另可能会有合并批次号和取消支付批次号
        // 首先处理合并和取消合并支付，根据更新的合并支付批次号(在results中放着)，将对应的合并单和原支付单同时更新，同时也要删除合并单，
        // 目前只有拆分、合并、取消合并时才会需要

        // 合并 取消合并分开处理
        Map<String, List<PayScheCalcModel>> mergePaySches = new HashMap<>(16);
        Map<String, List<PayScheCalcModel>> cancleMergePaySches = new HashMap<>(16);
        Map<Long, List<PayScheCalcModel>> updatePayScheMap = needUpdateNewData.stream()
                .filter(Objects::nonNull).collect(Collectors.groupingBy(o -> o.getScheId()));
        for (PayScheCalcModel bakPaySche : scheOldDataList) {
            List<PayScheCalcModel> updatePaySches = updatePayScheMap.get(bakPaySche.getScheId());
            // Only the first updated copy per schedule id is compared against the old row.
            if (updatePaySches != null && updatePaySches.size() > 0) {
                // 理论上每次对需要更新数据进行操作的只会有一个排程单，所以只存第一个即可
                PayScheCalcModel updatePaySche = updatePaySches.get(0);
                // 此处处理合并和取消合并的数据，更新信息时需要更改，就更新到同批次的合并单上，无论是 多更多 还是 单对单都这么处理
                String bakBatchNum = Optional.ofNullable(bakPaySche.getBatchnum()).map(o->o.trim()).orElseGet(()->"");
                String upBatchNum = Optional.ofNullable(updatePaySche.getBatchnum()).map(o->o.trim()).orElseGet(()->"");
                if (!bakBatchNum.equals(upBatchNum)) {
                    // 默认存在合并和取消合并支付只存在单对单的情况
                    //存在合并支付批次号，说明为合并操作
                    if (EmptyUtil.isNoEmpty(upBatchNum)) {
                        boolean exist = mergePaySches.containsKey(upBatchNum);
                        List<PayScheCalcModel> paySches = null;
                        if (exist) {
                            paySches = mergePaySches.get(upBatchNum);
                        } else {
                            paySches = new ArrayList<>(10);
                        }
                        paySches.add(updatePaySche);
                        mergePaySches.put(upBatchNum, paySches);
                    }else {
                        boolean exist = cancleMergePaySches.containsKey(bakBatchNum);
                        List<PayScheCalcModel> paySches = null;
                        if (exist) {
                            paySches = cancleMergePaySches.get(bakBatchNum);
                        } else {
                            paySches = new ArrayList<>(10);
                        }
                        paySches.add(updatePaySche);
                        cancleMergePaySches.put(bakBatchNum, paySches);
                    }
                }
            }
        }

        List<PayScheCalcModel> upPaySches = new ArrayList<>(10);

        //处理虚拟合并支付排程单  上半部分为合并更新，下半部分为取消合并更新
        if (mergePaySches != null && mergePaySches.size() > 0) {
            // Merges are processed before cancellations. Both write into upPaySches and
            // needDeleteDataList.
            updateVirtMergerPayScheModel(mergePaySches, upPaySches,needDeleteDataList, MergeTypeEnum.MERGE);
        }
        if (cancleMergePaySches != null && cancleMergePaySches.size() > 0) {
            updateVirtMergerPayScheModel(cancleMergePaySches, upPaySches,needDeleteDataList, MergeTypeEnum.CANCLE_MERGE);
        }

        // 寻找出需要更新的篇修改id，从更新列表中移除，同时添加原先操作需要更新的数据
        if (upPaySches != null && upPaySches.size() > 0) {
            // Rows produced by the merge handling replace the operation's copies that have the
            // same schedule id.
            List<Long> changeIds = upPaySches.stream().filter(Objects::nonNull).map(PayScheCalcModel::getScheId).collect(Collectors.toList());
            needUpdateNewData = needUpdateNewData.stream().filter(Objects::nonNull).filter(o -> !changeIds.contains(o.getScheId())).collect(Collectors.toList());
            needUpdateNewData.addAll(upPaySches);
        }
        // 对需要同步删除的合并支付信息，为了避免上面修改了批次号，导致找不到合并支付主单，这里统一将其过滤出来
        if (needDeleteDataList != null && needDeleteDataList.size() > 0) {
            Set<Long> delIds = needDeleteDataList.stream().filter(Objects::nonNull).map(PayScheCalcModel::getScheId).collect(Collectors.toSet());
            List<PayScheCalcModel> tureUpPaySches = needUpdateNewData.stream().filter(Objects::nonNull).filter(o -> !delIds.contains(o.getScheId())).collect(Collectors.toList());
            needUpdateNewData.clear();
            needUpdateNewData.addAll(tureUpPaySches);
        }

        // 合并数据重新计算
        Map<Long, Integer> scaleMap = TmcAmountHelper.getScaleMap(needUpdateNewData.stream()
                .map(PayScheCalcModel::getCurrencyId).collect(Collectors.toSet()));

        // 更新归档合并虚拟数据,只有当合并排程数据有变化时才会
        List<String> updateProps = new ArrayList<>(10);
        // Only these three properties are copied from a master row onto its virtual archive-merge
        // row.
        updateProps.add("e_fundflowitem");
        updateProps.add("e_department");
        updateProps.add("e_project");
        List<PayScheCalcModel> waitUpVirPaySches = new ArrayList<>(10);

        Map<String,BigDecimal> batchScheAmount = new HashMap<>(16);
        for (PayScheCalcModel scheData : needUpdateNewData) {
            scheData.reCalcBalance(scaleMap.get(scheData.getCurrencyId()));

            // 排款-修改归档合并虚拟的排程单信息，其他操作暂时不会影响
            if (scheIdList != null && scheIdList.contains(scheData.getScheId()) && scheData.isMasterData()) {
                Optional<PayScheCalcModel> first = needUpdateNewData.stream()
                        .filter(PayScheCalcModel::isArchiveMerger)
                        .filter(o -> scheData.getBatchnum().equals(o.getBatchnum()))
                        .findFirst();
                PayScheCalcModel virtualPaySche = null;
                if (first.isPresent()) {
                    // 当前归档合并支付排程单不为空，进行更新
                    virtualPaySche = first.get();
                } else {
                    virtualPaySche = dataRepository.getVirtualPaySche(-1L, scheData.getBatchnum());
                }
                if (virtualPaySche != null) {
                    // 如果原虚拟排程非空，将虚拟排程数据更新到实际需要更新数据
                    virtualPaySche.updateData(scheData, updateProps);
                    waitUpVirPaySches.add(virtualPaySche);
                }
            }

            // 由于汇总单Id 列表可能会有所更改，所以此处马上更新同批次的金额
            calSingleAmount( batchScheAmount,scheData);
        }

        // 更新同批次对应金额
        changeMergeAmount(needUpdateNewData, batchScheAmount);

        // 还要根据排款操作更新的归档合并数据进行合并，将其加入需要更新列表
        addNewPaySches(needUpdateNewData, waitUpVirPaySches);

        // This must follow every replacement and removal so that the summaries reflect the final
        // row set.
        getSumScheService().calculateSumInfo(scheSumInfoList, scheOldDataList, needUpdateNewData, needDeleteDataList);

        operate.updateCacheBeforeOpreation(needUpdateNewData);
        // Collectors.groupingBy rejects a null key, so every row to persist must have a summary
        // id.
        Map<Long, List<PayScheCalcModel>> sumIdMap = needUpdateNewData.stream().collect(Collectors.groupingBy(PayScheCalcModel::getSummaryId));
        for (Map.Entry<Long, List<PayScheCalcModel>> entry : sumIdMap.entrySet()) {
            Long sumId = entry.getKey();
            // This is a copy, so removing inserted rows does not alter the grouped list.
            List<PayScheCalcModel> needUpdateScheDataList = new ArrayList<>(entry.getValue());
            List<PayScheCalcModel> needInsertDataList = needUpdateScheDataList.stream().filter(PayScheCalcModel::isNewScheData).collect(Collectors.toList());
            if (needInsertDataList.size() > 0) {
                // The repository decides which flagged rows are really new. Those are inserted and
                // removed from the update list, and the rest fall through to update.
                List<PayScheCalcModel> realInsertDataList = dataRepository.isNewScheData(sumId, needInsertDataList);
                Set<Long> realInsertDataIdSet = realInsertDataList.stream().map(PayScheCalcModel::getScheId).collect(Collectors.toSet());
                for (PayScheCalcModel payScheCalcModel : needInsertDataList) {
                    if (realInsertDataIdSet.contains(payScheCalcModel.getScheId())) {
                        needUpdateScheDataList.remove(payScheCalcModel);
                    }
                }
                if (realInsertDataList.size() > 0) {
                    dataRepository.insertScheDataList(sumId, realInsertDataList);
                }
            }

            if (needUpdateScheDataList.size() > 0) {
                dataRepository.updateScheDataList(sumId, needUpdateScheDataList);
            }
        }

        if (needDeleteDataList.size() > 0) {
            Map<Long, List<PayScheCalcModel>> needDeleteDataMap = needDeleteDataList.stream().collect(Collectors.groupingBy(PayScheCalcModel::getSummaryId));
            for (Map.Entry<Long, List<PayScheCalcModel>> entry : needDeleteDataMap.entrySet()) {
                dataRepository.removeScheDataList(entry.getKey(), entry.getValue().stream().map(PayScheCalcModel::getScheId).collect(Collectors.toList()));
            }
        }
        if (result.isReload()) {
            // The reload path rebuilds every summary from the repository and clears the current
            // summary id. When no summary remains, the detail list is emptied explicitly.
            List<PayScheCalcModel> reloadScheDataList = dataRepository.getAllScheDataList();
            List<T> rebuildSumDataList = getSumScheService().rebuildSummaryData(reloadScheDataList);
            dataRepository.saveAll(rebuildSumDataList, reloadScheDataList);
            dataRepository.clearCurrSumId();
            getView().updateSummaryInfo(rebuildSumDataList, true);
            if (rebuildSumDataList.size() == 0) {
                getView().updateScheDataList(new ArrayList<>(), true);
            }
        } else {
            if (scheSumInfoList.size() > 0) {
                dataRepository.updateScheSumInfo(scheSumInfoList);
                getView().updateSummaryInfo(scheSumInfoList, false);
            }
            // 维护当前汇总单Id
            if (operate.isEntireOperate()) {
                // For a whole-list operation without a sumId, the currently displayed summary is
                // used, and only rows belonging to it are redisplayed.
                Long sumId = operate.getSumId();
                if(sumId == null) {
                    sumId = dataRepository.getCurrSumId();
                }
                if (sumId != null) {
                    List<PayScheCalcModel> needUpdateScheDataList = new ArrayList<>();
                    for (PayScheCalcModel needUpdateData : needUpdateNewData) {
                        if (needUpdateData.getSummaryId().equals(sumId)) {
                            needUpdateScheDataList.add(needUpdateData);
                        }
                    }
                    if (needUpdateScheDataList.size() > 0) {
                        getView().updateScheDataList(needUpdateScheDataList, false);
                    }
                }
            } else {
                if (needUpdateNewData.size() > 0) {
                    getView().updateScheDataList(needUpdateNewData, false);
                }
            }
            if (needDeleteDataList.size() > 0) {
                getView().deleteScheData(needDeleteDataList);
            }
        }
        // Messages come after persistence, so a failed result still has its updates and deletions
        // applied.
        if (!result.isSuccess()) {
            getView().showErrorMessage(result.getErrMsgList());
        } else if (operate.getOpName() != null) {
            getView().showSuccessMessage(String.format(ResManager.loadKDString("%s操作成功", "PayScheProcessorHandler_08", "tmc-psd-business", new Object[0]), operate.getOpName()));
        }
        return result;
    }

    /**
     * 归档合并排程新生成的支付排程数据加入需求更新的新数据中
     * @param needUpdateNewData 原支付排程单数据
     * @param waitUpVirPaySches 归档合并排程数据
     */
    private void addNewPaySches(List<PayScheCalcModel> needUpdateNewData, List<PayScheCalcModel> waitUpVirPaySches) {
        List<Long> changeIds = waitUpVirPaySches.stream().filter(Objects::nonNull).map(PayScheCalcModel::getScheId).collect(Collectors.toList());
        // Rows are replaced by schedule id, and the updated virtual rows are appended at the end.
        needUpdateNewData.removeIf(o -> o != null && changeIds.contains(o.getScheId()));
        needUpdateNewData.addAll(waitUpVirPaySches);
    }

    public void freeze( Long sumId, final List<Long> scheIdList, final boolean isRemove, final boolean isMegerArchivePaySche) {
        // Ids are de-duplicated before the operation is built.
        List<Long> distinctScheIdList = scheIdList.stream().distinct().collect(Collectors.toList());
        doScheFormOperate(new PayScheFormOperate<T, Void>(sumId, distinctScheIdList, ResManager.loadKDString("冻结", "PayScheProcessorHandler_13", "tmc-psd-business", new Object[0])) {


            @Override
            void beforeDoOpreation(List<PayScheCalcModel> scheDataList) {
                super.beforeDoOpreation(scheDataList);
                if (isMegerArchivePaySche) {
                    // 如果是归档合并排程操作，则需要加入归档合并生成排程数据
                    List<PayScheCalcModel> needFreezeVirPaySches = dataRepository
                            .getScheDataList(-1L,getScheIdList());
                    scheDataList.addAll(needFreezeVirPaySches);
                    getScheIdList().addAll(getScheIdList());
                    for (PayScheCalcModel needFreezeVirPaySch : needFreezeVirPaySches) {
                        String batchnum = needFreezeVirPaySch.getBatchnum();
                        List<PayScheCalcModel> linkBatchNumPayScheLst =
                                dataRepository.getPayScheDataByBatchNum(batchnum);
                        List<Long> linkIds = linkBatchNumPayScheLst.stream().map(PayScheCalcModel::getScheId).collect(Collectors.toList());
                        scheDataList.addAll(linkBatchNumPayScheLst);
                        // 此处不同于其它操作，多加一个关联ID列的过滤，已经排除重操作的风险，这里不重去重
                        getScheIdList().addAll(linkIds);
                    }
                }
            }

            @Override
            PayScheProcessResult<Void> doOperate(List<T> sumDataList, List<PayScheCalcModel> scheDataList) {
                if (!isMegerArchivePaySche) {
                    // 非归档合并排程进行拦截过滤
                    scheDataList = scheDataList.stream().filter(o -> {
                        String batchNum = o.getBatchnum();
                        // When isRemove is set, rows that belong to a batch are not passed to
                        // freeze.
                        if (isRemove && StringUtils.isNotEmpty(batchNum)) {
                            return false;
                        }
                        return true;
                    }).collect(Collectors.toList());
                }
                // 去重
                scheDataList =  scheDataList.stream().distinct().collect(Collectors.toList());
                PayScheProcessResult<Void> result = payScheService.freeze(scheDataList, getView().getPageId());
                return result;
            }
        });
    }

    public void thaw( Long sumId, final List<Long> scheIdList, final Date userExpectDate, final boolean isMegerArchivePaySche) {
        doScheFormOperate(new PayScheFormOperate<T, Void>(sumId, scheIdList, ResManager.loadKDString("解冻", "PayScheProcessorHandler_14", "tmc-psd-business", new Object[0])) {

            @Override
            void beforeDoOpreation(List<PayScheCalcModel> scheDataList) {
                super.beforeDoOpreation(scheDataList);
                if (isMegerArchivePaySche) {
                    // 如果是归档合并排程操作，则需要加入归档合并生成排程数据
                    List<PayScheCalcModel> needFreezeVirPaySches = dataRepository
                            .getScheDataList(-1L,getScheIdList());
                    scheDataList.addAll(needFreezeVirPaySches);
                    getScheIdList().addAll(getScheIdList());

                    for (PayScheCalcModel needFreezeVirPaySch : needFreezeVirPaySches) {
                        String batchnum = needFreezeVirPaySch.getBatchnum();
                        List<PayScheCalcModel> linkBatchNumPayScheLst =
                                dataRepository.getPayScheDataByBatchNum(batchnum);
                        List<Long> linkIds = linkBatchNumPayScheLst.stream().map(PayScheCalcModel::getScheId).collect(Collectors.toList());
                        scheDataList.addAll(linkBatchNumPayScheLst);
                        // 此处不同于其它操作，多加一个关联ID列的过滤，已经排除重操作的风险，这里不重去重
                        getScheIdList().addAll(linkIds);
                    }
                }
            }

            @Override
            PayScheProcessResult<Void> doOperate(List<T> sumDataList, List<PayScheCalcModel> scheDataList) {
                // 原预期排款日为空或早于当前时间时，使用用户指定的预期排款日
                for (PayScheCalcModel scheData : scheDataList) {
                    Date expectDate = scheData.getExpectDate();
                    Date currentDate = new Date(System.currentTimeMillis());
                    // An expected date on or after now is kept. A null or past date is replaced by
                    // userExpectDate when one is given. For example, yesterday becomes the user's
                    // date, and next week stays.
                    if (expectDate != null && Long.compare(expectDate.getTime(), currentDate.getTime()) >= 0) {
                        continue;
                    }
                    if (userExpectDate == null) {
                        continue;
                    }
                    // This changes the shared row objects, so the new date is persisted.
                    scheData.setExpectDate(userExpectDate);
                }
                PayScheProcessResult<Void> result = payScheService.thaw(scheDataList);
                return result;
            }
        });
    }

    /**
     * 更新合并支付根据批次号分组过后的归档合并支付排程数据和对应的排程单数据
     * @param scheDataMap 归档合并支付排程单数据缓存
     * @param upPaySches 归档合并支付排程单更新数据
     * @param deletePaySches 归档合并支付排程单删除缓存
     * @param mergeType 合并支付类型
     */
    private void updateVirtMergerPayScheModel(Map<String, List<PayScheCalcModel>> scheDataMap,
                                              List<PayScheCalcModel> upPaySches, List<PayScheCalcModel> deletePaySches, MergeTypeEnum mergeType) {
        for (Map.Entry<String, List<PayScheCalcModel>> combinePayScheEntry : scheDataMap.entrySet()) {
            String batchnum = combinePayScheEntry.getKey();
            List<PayScheCalcModel> paySches = combinePayScheEntry.getValue();
            PayScheCalcModel virPaySche = null;
            // 合并
            if (MergeTypeEnum.MERGE == mergeType) {
                // 获取当前批次号对应的合并支付主单，如果没有那么说明需要进行创建
                virPaySche = dataRepository.getVirtualPaySche(-1L, batchnum);
                if (virPaySche == null) {
                    // 创建新的归档合并支付排程支付
                    virPaySche = PayScheCalcModel.createVirtualPaySche(paySches, false);
                } else {
                    // 更新归档合并单的金额(申请金额的增加) 不考虑重复操作
                    BigDecimal applyAmtTotal = paySches.stream().filter(Objects::nonNull).map(PayScheCalcModel::getApplyAmt).reduce(BigDecimal::add).orElseGet(()->BigDecimal.ZERO);
                    // The joining rows' apply amounts are added to the existing total. For
                    // example, a virtual row at 300 with count 2, joined by rows of 100 and 50,
                    // becomes 450 with count 4.
                    applyAmtTotal = applyAmtTotal.add(virPaySche.getApplyAmt());
                    virPaySche.setApplyAmt(applyAmtTotal);
                    virPaySche.setMergerCnt(virPaySche.getMergerCnt() + paySches.size());
                }
                upPaySches.add(virPaySche);
            } else if (MergeTypeEnum.CANCLE_MERGE == mergeType) {
                // If the archive-merge row itself is among the cancelled rows, the whole batch is
                // dissolved. Every row in that batch loses its batch number and master flags, and
                // the virtual row is deleted.
                Optional<PayScheCalcModel> existArchiveMegerData = paySches.stream().filter(Objects::nonNull)
                        .filter(PayScheCalcModel::isArchiveMerger).findAny();
               if  (existArchiveMegerData.isPresent()) {
                   virPaySche = existArchiveMegerData.get();
                   List<PayScheCalcModel> payScheByBatchNums = dataRepository.getPayScheDataByBatchNum(batchnum);
                   for (PayScheCalcModel payScheByBatchNum : payScheByBatchNums) {
                       payScheByBatchNum.setBatchnum(null);
                       payScheByBatchNum.setMasterDataId(null);
                       payScheByBatchNum.setArchiveMerger(false);
                       payScheByBatchNum.setMasterData(false);
                   }

                   upPaySches.addAll(payScheByBatchNums);
                   deletePaySches.add(virPaySche);
               } else {
                   // 取消合并支付排程单数据
                   virPaySche = dataRepository.getVirtualPaySche(-1L, batchnum);
                   String tips = ResManager.loadKDString("未找到合并批次号“%s”对应的虚拟合并排程单数据。",
                           "PayScheCalcBaseHandler_01", "tmc-psd-business", new Object[0]);
                   // If no virtual row exists for a batch that is being cancelled, this is a
                   // business error naming the batch number, and it stops the whole operation
                   // before anything is persisted.
                   if (virPaySche == null) {
                       throw new KDBizException(String.format(tips, batchnum));
                   }
                   // 目前合并单与排程单一对多
                   Integer mergerCnt = virPaySche.getMergerCnt();
                   Integer currCnt = mergerCnt - paySches.size();
                   if (currCnt == 0 || currCnt == 1) {
                       // 支付信息为0或者为1，都不需要考虑合并，直接删除归档合并虚拟排程数据 和 归档合并排程
                       deletePaySches.add(virPaySche);
                       List<PayScheCalcModel> payScheDataByBatchNum = dataRepository.getPayScheDataByBatchNum(batchnum);
                       for (PayScheCalcModel payScheCalcModel : payScheDataByBatchNum) {
                           payScheCalcModel.setMasterData(false);
                           payScheCalcModel.setArchiveMerger(false);
                           payScheCalcModel.setBatchnum(null);
                           payScheCalcModel.setMasterDataId(null);
                       }
                       upPaySches.addAll(payScheDataByBatchNum);
                   } else {
                       BigDecimal applyAmtTotal = paySches.stream().filter(Objects::nonNull).map(PayScheCalcModel::getApplyAmt).reduce(BigDecimal::add).orElseGet(()->BigDecimal.ZERO);
                       applyAmtTotal = virPaySche.getApplyAmt().subtract(applyAmtTotal);
                       virPaySche.setApplyAmt(applyAmtTotal);
                       virPaySche.setMergerCnt(currCnt);
                       // 如果取消主单，则需要找替换的主单
                       Optional<PayScheCalcModel> any = paySches.stream().filter(Objects::nonNull).filter(o->o.isMasterData()).findAny();
                       if (any.isPresent()) {
                           PayScheCalcModel consumer = any.get();
                           consumer.setMasterData(false);
                           consumer.setMasterDataId(null);
                           upPaySches.add(consumer);
                           List<PayScheCalcModel> payScheByBatchNums = dataRepository.getPayScheDataByBatchNum(batchnum);
                           Set<Long> removePayScheIds = paySches.stream().filter(Objects::nonNull).map(PayScheCalcModel::getScheId).collect(Collectors.toSet());
                           List<PayScheCalcModel> remainPaySches = payScheByBatchNums.stream().filter(Objects::nonNull).filter(o -> !removePayScheIds.contains(o.getScheId())).collect(Collectors.toList());
                           PayScheCalcModel masterPaySche = remainPaySches.get(0);
                           masterPaySche.setMasterData(true);
                           masterPaySche.setMasterDataId(virPaySche.getMasterDataId());
                           upPaySches.add(masterPaySche);
                       }

                       upPaySches.add(virPaySche);
                   }
               }
            }
        }
    }

    /**
     * 计算批次号对应的异币种金额
     * @param batchScheAmount 批次号对应的异币种金额
     * @param payScheCalcModel 排程单数据
     */
    private void calSingleAmount(Map<String,BigDecimal> batchScheAmount,PayScheCalcModel payScheCalcModel) {

        // Only rows whose apply currency differs from their schedule currency contribute to batch
        // totals.
        if (!isDiffCurrency(payScheCalcModel)) {
            return;
        }

        String batchNum = payScheCalcModel.getBatchnum();
        // 非归档合并支付且存在批次号的情况
        if (!payScheCalcModel.isArchiveMerger() && StringUtils.isNotEmpty(batchNum)) {
            BigDecimal amount = batchScheAmount.get(batchNum);
            if (amount == null) {
                amount = BigDecimal.ZERO;
            }

            amount = amount.add(payScheCalcModel.getScheBalance());
            batchScheAmount.put(batchNum,amount);
        }
    }

    /**
     * 如果是异币种排程则进一步处理
     * @param payScheCalcModel 排程单数据
     * @return true 异币种,反之同币种
     */
    private boolean isDiffCurrency(PayScheCalcModel payScheCalcModel) {
        // 如果申请币种和排程币种相同 那么说明相同币种
        if (payScheCalcModel.getApplyCurrencyId().compareTo(payScheCalcModel.getCurrencyId()) == 0) {
            return false;
        }
        return true;
    }

    /**
     * 根据批次号金额更改对应的合并排程金额
     * @param needUpdateNewData 更新数据
     * @param batchScheAmount 批次号金额
     */
    private void changeMergeAmount(List<PayScheCalcModel> needUpdateNewData,Map<String,BigDecimal> batchScheAmount) {
        // If no batch had a foreign-currency row, nothing changes.
        if (batchScheAmount == null || batchScheAmount.size() == 0) {
            return;
        }

        for (PayScheCalcModel scheData : needUpdateNewData) {
            if (scheData.isArchiveMerger()) {
                String batchNum = scheData.getBatchnum();

                // 更新排程金额为批次号金额
                BigDecimal amount = batchScheAmount.get(batchNum);
                // Only archive-merge rows whose batch has a total are overwritten. Same-currency
                // members are not part of that total.
                if (amount != null) {
                    scheData.setScheBalance(amount);
                }
            }
        }
    }
}
