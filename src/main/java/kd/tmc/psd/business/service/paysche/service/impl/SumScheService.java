/*
 * Builds payment-plan summary cards grouped by currency and one dimension (payment type, fund flow
 * item or project), and keeps their totals and completion percentage current. loadSummaryData
 * resolves the dimension from the processor record, then from the org's summary rule, then falls
 * back to payment type. It groups the plans into cards, orders and names the cards by stored
 * summary entries, and recomputes their amounts. handleSumInfo applies one plan's change to a
 * card, and afterHandleSumInfo derives the card's percentage. The resolved dimension is kept in a
 * field so rebuildSummaryData can regroup with the same one, and stored entries are read and
 * written through SumScheRepository, keyed by org and period type.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcAmountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.sum.PayScheSumData;
import kd.tmc.psd.business.service.paysche.sumsche.SumScheRepository;
import kd.tmc.psd.business.service.paysche.sumsche.data.SumScheInfo;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.enums.SettleMentTypeEnum;
import kd.tmc.psd.common.enums.SumDimTypeEnum;
import kd.tmc.psd.common.untils.StringUtils;

/**
 * 汇总试算计算服务
 */
public class SumScheService extends AbstractSumScheService<PayScheSumData> {

    private Long orgId;

    private Long periodTypeId;

    private Long processorId;

    /**
     * The dimension used for grouping. It starts as the constructor argument and is replaced by
     * the one loadSummaryData resolves.
     */
    private String dimType;

    private SumScheRepository sumRepo;

    public SumScheService(Long processorId, Long orgId, Long periodTypeId, String dimType) {
        this.orgId = orgId;
        // A null period type becomes 0, so the field is never null after construction.
        periodTypeId = Optional.ofNullable(periodTypeId).map(o -> o).orElseGet(() -> 0L);
        this.periodTypeId = periodTypeId;
        this.processorId = processorId;
        this.sumRepo = new SumScheRepository();
        this.dimType = dimType;
    }

    @Override
    public List<PayScheSumData> loadSummaryData(List<PayScheCalcModel> payScheDataList) {
        // 过滤归档合并的付款计划
        List<PayScheCalcModel> needCreateSummaryCardPaySches = payScheDataList.stream()
                .filter(Objects::nonNull)
                .filter(o -> !o.isArchiveMerger())
                .collect(Collectors.toList());
        List<PayScheSumData> sumDataList = new ArrayList<>();
        DynamicObject processor = TmcDataServiceHelper.loadSingle(processorId, "psd_schedealbill");
        boolean isSumSche = sumRepo.isSumSche(orgId, periodTypeId);
        // The processor's own sumdim takes priority. The rule's dimension, then payment type, are
        // used only when it is empty.
        String dimType = processor.getString("sumdim");
        DynamicObject sumRule = null;
        if (isSumSche) {
            sumRule = sumRepo.getSumScheRule(orgId, periodTypeId);
        }
        if (StringUtils.isEmpty(dimType)) {
            if (sumRule != null) {
                dimType = sumRule.getString("dimension");
            } else {
                dimType = SumDimTypeEnum.PAYTYPE.getValue();
            }
        }
        sumDataList.addAll(createFromPayScheSumData(dimType, needCreateSummaryCardPaySches));
        // Rule handling runs before the amount reset and may store new summary entries, so loading
        // has a storage side effect whenever a rule exists.
        handleSumScheRule(sumDataList, dimType);
        for (PayScheSumData sumData : sumDataList) {
            sumData.resetAmt();
        }
        // Cards are zeroed before their totals are recomputed from the filtered plans, with an
        // empty list in the old-plan position.
        calculateSumInfo(sumDataList, Collections.emptyList(), needCreateSummaryCardPaySches, new ArrayList<>());
        // Remembering the resolved dimension lets rebuildSummaryData regroup with it later.
        this.dimType = dimType;
        return sumDataList;
    }

    @Override
    public List<PayScheSumData> rebuildSummaryData(List<PayScheCalcModel> payScheDataList) {
        // Fails only when the constructor got no dimension and none has been resolved yet. Unlike
        // loadSummaryData, this path does not filter out archive-merged plans.
        if (dimType == null) {
            throw new IllegalStateException(ResManager.loadKDString("请先初始化汇总信息。", "SumScheService_0", "tmc-psd-business"));
        }
        List<PayScheSumData> sumDataList = createFromPayScheSumData(dimType, payScheDataList);
        handleSumScheRule(sumDataList, dimType);
        for (PayScheSumData sumData : sumDataList) {
            sumData.resetAmt();
        }
        calculateSumInfo(sumDataList, Collections.emptyList(), payScheDataList, new ArrayList<>());
        return sumDataList;
    }

    @Override
    protected void handleSumInfo(PayScheSumData sumData, PayScheCalcModel oldScheData, PayScheCalcModel newScheData, Map<Long, Integer> scaleMap) {
        // newScheData is read unconditionally, so this override needs a new plan. A null old plan
        // counts as zero for every amount.
        super.handleSumInfo(sumData, oldScheData, newScheData, scaleMap);
        BigDecimal oldScheAmt = oldScheData != null ? oldScheData.getScheAmt() : BigDecimal.ZERO;
        BigDecimal oldDraftBillAmt = oldScheData != null ? oldScheData.getDraftBillAmt() : BigDecimal.ZERO;
        BigDecimal oldApplyAmt = oldScheData != null ? oldScheData.getActualApplyAmt(scaleMap.get(oldScheData.getCurrencyId())) : BigDecimal.ZERO;
        BigDecimal oldScheBalance = oldScheData != null ? oldScheData.getActualBalanceAmt() : BigDecimal.ZERO;
        BigDecimal scheAmtDiff = newScheData.getScheAmt().subtract(oldScheAmt);
        BigDecimal billAmtDiff = newScheData.getDraftBillAmt().subtract(oldDraftBillAmt);
        BigDecimal applyAmtDiff = newScheData.getActualApplyAmt(scaleMap.get(newScheData.getCurrencyId())).subtract(oldApplyAmt);
        sumData.setScheAmt(sumData.getScheAmt().add(scheAmtDiff));
        sumData.setDraftAmt(sumData.getDraftAmt().add(billAmtDiff));
        sumData.setApplyAmt(sumData.getApplyAmt().add(applyAmtDiff));
        // The positive or negative bucket follows the sign of the new apply amount, with zero
        // counting as positive. Example: a new plan with scheduled 200, bill 50 and apply 400 adds
        // 250 to the positive total and 400 to the positive apply amount, on top of the plain
        // totals.
        boolean isPositive = newScheData.getActualApplyAmt(scaleMap.get(newScheData.getCurrencyId())).compareTo(BigDecimal.ZERO) >= 0;
        BigDecimal totalAmtDiff = scheAmtDiff.add(billAmtDiff);
        if (isPositive) {
            sumData.setPositiveTotalAmt(sumData.getPositiveTotalAmt().add(totalAmtDiff));
            sumData.setPositiveApplyAmt(sumData.getPositiveApplyAmt().add(applyAmtDiff));
        } else {
            sumData.setNegateTotalAmt(sumData.getNegateTotalAmt().add(totalAmtDiff));
            sumData.setNegateApplyAmt(sumData.getNegateApplyAmt().add(applyAmtDiff));
        }
        // The new plan's actual balance is added and the old one's removed, so an unchanged
        // balance nets to zero.
        sumData.setScheBalance(sumData.getScheBalance().add(newScheData.getActualBalanceAmt()).subtract(oldScheBalance));
    }

    @Override
    protected void afterHandleSumInfo(PayScheSumData sumData) {
        super.afterHandleSumInfo(sumData);
        if (sumData.getApplyAmt().compareTo(BigDecimal.ZERO) == 0) {
            sumData.setPercent("0%");
        } else {
            sumData.setPercent(sumData.getScheAmt().add(sumData.getDraftAmt())
                    .divide(sumData.getApplyAmt(), 2, RoundingMode.HALF_UP)
                    .multiply(new BigDecimal("100")).setScale(0, RoundingMode.HALF_UP) + "%");
        }
        // Negative buckets are negated so both directions count by size. Example: positive total
        // 300 of apply 400 and negative total -50 of apply -100 give 350/500 = 0.70, shown as 70%.
        BigDecimal totalAmtAbs = sumData.getNegateTotalAmt().negate().add(sumData.getPositiveTotalAmt());
        BigDecimal totalApplyAmtAbs = sumData.getNegateApplyAmt().negate().add(sumData.getPositiveApplyAmt());
        BigDecimal percent = BigDecimal.ZERO;
        if (totalApplyAmtAbs.compareTo(BigDecimal.ZERO) != 0) {
            // The ratio is rounded to two places before scaling, so the percentage is always a
            // whole number. It stays 0 when both apply buckets sum to zero.
            percent = totalAmtAbs.divide(totalApplyAmtAbs, 2, RoundingMode.HALF_UP).multiply(new BigDecimal("100")).setScale(0, RoundingMode.HALF_UP);
        }
        // Rounding can reach 100 while totals and apply amounts still differ, e.g. 999/1000 rounds
        // to 1.00. Such cards show 99%, so 100% appears only when the two are equal.
        if (percent.compareTo(new BigDecimal(100)) == 0 && totalAmtAbs.compareTo(totalApplyAmtAbs) != 0) {
            percent = new BigDecimal(99);
        }
        sumData.setPercent(percent + "%");
    }

    /**
     * 是否汇总试算
     * @return 是否汇总试算
     */
    public boolean isSumSche() {
        // Queries the repository on every call; nothing is cached.
        return sumRepo.isSumSche(orgId, periodTypeId);
    }

    /**
     * 汇总数据修正
     * @param sumData 汇总卡片数据
     * @param scheDataList 所有付款计划
     */
    public void fixSumScheData(PayScheSumData sumData, List<PayScheCalcModel> scheDataList) {
        // Scales are looked up per currency so each plan's actual apply amount is taken with its
        // own currency's scale.
        Set<Long> currencyIdSet = scheDataList.stream().map(PayScheCalcModel::getCurrencyId).collect(Collectors.toSet());
        Map<Long, Integer> scaleMap = TmcAmountHelper.getScaleMap(currencyIdSet);
        // Replaces the card's apply amount with the sum of positive actual apply amounts from
        // plans that have no batch number, no digital-wallet settlement type and no entrust
        // payment, and are still in scheduling status. With no such plan the amount becomes zero.
        BigDecimal positiveSumApplyAmt = scheDataList.stream()
                .filter(o -> StringUtils.isEmpty(o.getBatchnum()))
                .filter(o -> {
                    Long applySettlementTypeId = o.getApplySettlementTypeId();
                    // Plans without a settlement type, or whose type does not load, stay in the
                    // sum. Only a digital-wallet type excludes them.
                    if (applySettlementTypeId == null) {
                        return true;
                    }
                    DynamicObject settleType = BusinessDataServiceHelper.loadSingleFromCache(applySettlementTypeId,"bd_settlementtype");
                    if (EmptyUtil.isNoEmpty(settleType)) {
                        String typeString = settleType.getString("settlementtype");
                        return !SettleMentTypeEnum.DIGITALWALLET.getValue().equals(typeString);
                    }
                    return true;
                })
                .filter(o -> EmptyUtil.isEmpty(o.getEntrustPayId()))
                .filter(o -> ScheStatusEnum.SCHEDULING.getValue().equals(o.getScheStatus()))
                .map(o -> o.getActualApplyAmt(scaleMap.get(o.getCurrencyId())))
                .filter(o -> o.compareTo(BigDecimal.ZERO) > 0)
                .reduce(BigDecimal::add).orElseGet(() -> BigDecimal.ZERO);
        sumData.setApplyAmt(positiveSumApplyAmt);
    }

    /**
     * 获取汇总信息
     * @param dimType 汇总数据类型
     * @param dimVal 汇总数据值
     * @return 汇总信息
     */
    public SumScheInfo getSumScheInfo(String dimType, String dimVal) {
        periodTypeId = Optional.ofNullable(periodTypeId).map(o -> o).orElseGet(() -> 0L);
        return sumRepo.getSumScheInfo(orgId, periodTypeId, dimType, dimVal);
    }

    public String getDimType() {
        return dimType;
    }

    /**
     * 修改汇总信息
     * @param dimType 汇总数据类型
     * @param sumScheInfo 汇总信息
     */
    public SumScheInfo updateSumScheInfo(String dimType, SumScheInfo sumScheInfo) {
        return sumRepo.updateSumScheInfo(orgId, periodTypeId, dimType, sumScheInfo);
    }

    /**
     * 根据付款计划汇总维度归集到不同的sumData中
     *
     * @param dimType           汇总维度类型
     * @param payScheDataList   付款计划集合
     * @return 付款计划汇总数据
     */
    private List<PayScheSumData> createFromPayScheSumData(String dimType, List<PayScheCalcModel> payScheDataList) {
        // The grouping key is the currency-plus-dimension string, so each card holds plans of one
        // currency and one dimension value. Every group is non-empty, which makes get(0) below
        // defined.
        Map<String, List<PayScheCalcModel>> scheDataMapBySumInfo = payScheDataList.stream().collect(
                Collectors.groupingBy(o -> getDimVal(o, dimType)));
        Collection<List<PayScheCalcModel>> scheDataListColl = scheDataMapBySumInfo.values();
        List<List<PayScheCalcModel>> scheDataLists = new ArrayList<>(scheDataListColl);
        List<PayScheSumData> sumDataList = new ArrayList<>(10);
        Map<Object, DynamicObject> dimValMap = getDimValMapByDimType(dimType, payScheDataList);
        for (int i = 0; i < scheDataLists.size(); i++) {
            PayScheCalcModel firstPayScheData = scheDataLists.get(i).get(0);
            PayScheSumData sumData = new PayScheSumData();
            // Card ids run from 0 to n-1 in the grouping map's iteration order, not in any sorted
            // order.
            sumData.setSummaryId((long) i);
            sumData.setCurrencyId(firstPayScheData.getCurrencyId());
            String dimName = getDefaultDimName(dimType, firstPayScheData, dimValMap);
            sumData.setDimName(dimName);
            sumData.setDimVal(getDimVal(firstPayScheData, dimType));
            for (PayScheCalcModel scheData : scheDataLists.get(i)) {
                // A plan already marked with summary id -1 keeps that mark and is not attached to
                // the card. Every other plan in the group is pointed at this card's id.
                if (scheData.getSummaryId() != null && scheData.getSummaryId() == -1L) {
                    scheData.setSummaryId(-1L);
                    continue;
                }
                scheData.setSummaryId(sumData.getSummaryId());
            }
            sumDataList.add(sumData);
        }
        return sumDataList;
    }

    /**
     * 处理汇总试算规则
     * @param sumDataList 汇总试算数据集合
     * @param dimType 汇总维度类型
     */
    private void handleSumScheRule(List<PayScheSumData> sumDataList, String dimType) {
        // Rebuilds the list in place. With a rule, cards matching stored entries come first in
        // stored-entry order and take the stored name, and the remaining cards follow in set
        // order. Without a rule the list is left as it was.
        List<PayScheSumData> tempSumScheDataList = new ArrayList<>();
        boolean isSumSche = sumRepo.isSumSche(orgId, periodTypeId);
        DynamicObject sumRule = null;
        if (isSumSche) {
            sumRule = sumRepo.getSumScheRule(orgId, periodTypeId);
        }
        if (sumRule != null) {
            List<SumScheInfo> sumInfoList = sumRepo.getSumScheInfoList(sumRule, dimType);
            for (SumScheInfo sumScheInfo : sumInfoList) {
                // Each stored entry takes at most the first card it matches.
                sumDataList.stream().filter(sumScheInfo::isMatchSumData).findFirst().ifPresent(o -> {
                    tempSumScheDataList.add(o);
                    o.setDimName(sumScheInfo.getName());
                });
            }
            Set<PayScheSumData> sumDataSet = new HashSet<>(sumDataList);
            sumDataSet.removeAll(tempSumScheDataList);
            tempSumScheDataList.addAll(sumDataSet);
            // Cards whose dimension value has no stored entry yet are passed to the repository to
            // be inserted.
            Set<String> storedDimValSet = sumInfoList.stream().map(SumScheInfo::getSumDimVal).collect(Collectors.toSet());
            List<PayScheSumData> newSumList = sumDataList.stream().filter(o -> !storedDimValSet.contains(o.getDimVal())).collect(Collectors.toList());
            sumRepo.insertSumScheInfo(orgId, periodTypeId, dimType, newSumList);
        } else {
            tempSumScheDataList.addAll(sumDataList);
        }
        sumDataList.clear();
        sumDataList.addAll(tempSumScheDataList);
    }

    /**
     * 根据汇总维度类型加载维度基础资料
     * @param dimType 汇总维度类型
     * @param payScheDataList 付款执行数据
     * @return 维度基础资料集合
     */
    private Map<Object, DynamicObject> getDimValMapByDimType(String dimType, List<PayScheCalcModel> payScheDataList) {
        String entityName;
        Object[] idArr;
        // Each dimension maps to its base-data entity and to the distinct non-null ids found on
        // the plans. Any other dimension type throws.
        if (SumDimTypeEnum.PAYTYPE.getValue().equals(dimType)) {
            entityName = "cas_paymentbilltype";
            idArr = payScheDataList.stream().map(PayScheCalcModel::getPaymenttypeId).filter(Objects::nonNull).distinct().toArray();
        } else if (SumDimTypeEnum.FUNDITEM.getValue().equals(dimType)) {
            entityName = "cas_fundflowitem";
            idArr = payScheDataList.stream().map(PayScheCalcModel::getFundUsageId).filter(Objects::nonNull).distinct().toArray();
        } else if (SumDimTypeEnum.PROJECT.getValue().equals(dimType)) {
            entityName = "bd_project";
            idArr = payScheDataList.stream().map(PayScheCalcModel::getProjectId).filter(Objects::nonNull).distinct().toArray();
        } else {
            throw new KDBizException(ResManager.loadKDString("汇总维度类型不支持。", "SumScheService_1", "tmc-psd-business"));
        }
        return batchLoadDataList(entityName, idArr);
    }

    /**
     * 批量加载基础资料数据
     * @param entityName 实体名称
     * @param idArr 主键集合
     * @return 基础资料数据
     */
    private Map<Object, DynamicObject> batchLoadDataList(String entityName, Object[] idArr) {
        DynamicObject[] baseDataArr = TmcDataServiceHelper.load(idArr, EntityMetadataCache.getDataEntityType(entityName));
        // Keys are primary key values, which getDefaultDimName looks up by the plan's dimension
        // id.
        return Arrays.stream(baseDataArr).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));
    }

    /**
     * 根据汇总维度值获取维度名称
     * @param dimType 汇总维度类型
     * @param payScheCalcModel 付款执行数据
     * @param dimValMap 汇总维度数据集合
     * @return 汇总维度名称
     */
    private String getDefaultDimName(String dimType, PayScheCalcModel payScheCalcModel, Map<Object, DynamicObject> dimValMap) {
        String dimName = null;
        if (SumDimTypeEnum.PAYTYPE.getValue().equals(dimType)) {
            DynamicObject payType = dimValMap.get(payScheCalcModel.getPaymenttypeId());
            dimName = payType != null ? payType.getString("name") : null;
        } else if (SumDimTypeEnum.PROJECT.getValue().equals(dimType)) {
            DynamicObject project = dimValMap.get(payScheCalcModel.getProjectId());
            dimName = project != null ? project.getString("name") : null;
        } else if (SumDimTypeEnum.FUNDITEM.getValue().equals(dimType)) {
            DynamicObject fundFlowItem = dimValMap.get(payScheCalcModel.getFundUsageId());
            dimName = fundFlowItem != null ? fundFlowItem.getString("name") : null;
        }
        // An unknown dimension type, a null dimension id or missing base data all fall back to the
        // localized default name.
        if (dimName == null) {
            dimName = ResManager.loadKDString("其他", "SumScheService_2", "tmc-psd-business");
        }
        return dimName;
    }

    /**
     * 根据付款计划汇总信息获取汇总值
     * @param payScheCalcModel 付款计划汇总信息
     * @param dimType 汇总维度类型
     * @return 汇总值
     */
    private String getDimVal(PayScheCalcModel payScheCalcModel, String dimType) {
        StringBuilder dimValBuilder = new StringBuilder();
        // The currency id leads the key, e.g. currency 1 with payment type 7 gives 1:7. A missing
        // payment type gives 1:, so all such plans of one currency share a single card.
        dimValBuilder.append(payScheCalcModel.getCurrencyId());
        dimValBuilder.append(':');
        if (SumDimTypeEnum.PAYTYPE.getValue().equals(dimType)) {
            dimValBuilder.append(
                    payScheCalcModel.getPaymenttypeId() != null ?
                            payScheCalcModel.getPaymenttypeId().toString() :
                            "");
        } else if (SumDimTypeEnum.PROJECT.getValue().equals(dimType)){
            dimValBuilder.append(payScheCalcModel.getProjectId() != null ? payScheCalcModel.getProjectId().toString() : "");
        } else if (SumDimTypeEnum.FUNDITEM.getValue().equals(dimType)){
            dimValBuilder.append(
                    payScheCalcModel.getFundUsageId() != null ?
                            payScheCalcModel.getFundUsageId().toString() :
                            "");
        } else {
            throw new KDBizException(ResManager.loadKDString("汇总维度类型不支持。", "SumScheService_3", "tmc-psd-business"));
        }
        return dimValBuilder.length() == 0 || dimValBuilder.toString().equals("null") ? "_____NULL_DIM_VAL__" : dimValBuilder.toString();
    }

}
