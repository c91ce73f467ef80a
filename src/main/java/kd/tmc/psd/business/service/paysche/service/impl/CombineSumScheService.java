/*
 * Builds and maintains merge summaries for schedule rows. In automatic mode, rows are grouped by
 * the computed values of the configured fields; in view mode, they are grouped by the batch number
 * the user entered. Each group becomes one summary. It counts rows per batch number, rows without
 * one, the total, and a display name. Summary ids start at 0 and are written back onto the rows,
 * so calculateSumInfo can later route changes to handleSumInfo, which adjusts these counts
 * incrementally; afterHandleSumInfo then drops batches whose count reached zero.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.provider.PayScheBaseDataProvider;
import kd.tmc.psd.business.service.paysche.data.sum.PayScheCombineSumData;
import kd.tmc.psd.business.service.paysche.data.sum.SumScheData;
import kd.tmc.psd.common.enums.PsdCombineModeEnum;

public class CombineSumScheService extends AbstractSumScheService<PayScheCombineSumData> {

    /**
     * @Description: 自动合并时的分组字段
     */
    private List<String> combinePropList;

    /**
     * @Description: 合并模式, 手工合并还是自动合并.
     */
    private PsdCombineModeEnum combineMode;

    /**
     * combinePropList is read only in automatic mode; view mode groups by batch number instead.
     */
    public CombineSumScheService(PsdCombineModeEnum combineMode, List<String> combinePropList) {
        this.combineMode = combineMode;
        this.combinePropList = combinePropList;
    }

    /**
     * @description: 加载合并的求和信息, 按合并字段或合并批号分组生成汇总单.
     *
     * @param: payScheDataList - 获取求和的排程单据信息
     * @return: java.util.List<kd.tmc.psd.business.service.paysche.data.sum.PayScheCombineSumData>
     */
    @Override
    public List<PayScheCombineSumData> loadSummaryData(List<PayScheCalcModel> payScheDataList) {
        // 0.1 需要生成汇总单的 ScheData 信息, 归档信息跳过.
        List<PayScheCalcModel> needCreateSummaryCardPaySches = payScheDataList.stream()
                .filter(Objects::nonNull)
                .filter(o -> !o.isArchiveMerger())
                .collect(Collectors.toList());

        // 0.2 生成的汇总单列表.
        List<PayScheCombineSumData> sumDataList = new ArrayList<>(10);

        // 0.3 按合并号或者合并字段进行分组.
        Map<String, List<PayScheCalcModel>> groupedDataList;
        // Any mode other than the two handled here throws IllegalArgumentException.
        if (this.combineMode == PsdCombineModeEnum.AUTO_COMBINE) {

            // 1.1 按合并字段的设置项进行分组, 比较的是计算后的字段值.
            groupedDataList = needCreateSummaryCardPaySches.stream()
                    .collect(Collectors.groupingBy(o -> o.getGroupKey(this.combinePropList)));
        } else if (this.combineMode == PsdCombineModeEnum.VIEW_COMBINE) {

            // 1.2 手工合并则按照用户输入的批号进行分组.
            groupedDataList = needCreateSummaryCardPaySches.stream()
                    .collect(Collectors.groupingBy(PayScheCalcModel::getBatchnumBak));
        } else {
            throw new IllegalArgumentException();
        }

        // 2.0 基础资料数据提供者, 用于通过字段名获取基础资料值.
        PayScheBaseDataProvider baseDataProvider = new PayScheBaseDataProvider(needCreateSummaryCardPaySches);
        // The calc-entry type supplies metadata for each combine field, used below to find its
        // display name and its base-data entity.
        DynamicObjectType calcEntryType = baseDataProvider.getCalcEntryProp();

        // 2.1 循环合并的组, 每组生成一个汇总单.
        long sumId = 0;
        // Ids are assigned in map iteration order, starting at 0 and increasing by one per group,
        // so they are unrelated to the final sorted order.
        for (Map.Entry<String, List<PayScheCalcModel>> entry : groupedDataList.entrySet()) {
            if (entry.getValue().size() == 0) {
                continue;
            }

            // 2.2 获取合并后同一合并批号条数的信息, 存在 Map 中.
            Map<String, Integer> groupedCntMap = new HashMap<>();
            int errCnt = 0;
            // For batch numbers A, A, B and one empty value, the map becomes {A:2, B:1}, errCnt is
            // 1, groupCnt is 2 and totalCnt is 4.
            for (PayScheCalcModel model : entry.getValue()) {
                String combineNum = model.getBatchnum();

                if (EmptyUtil.isNotEmpty(combineNum)) {
                    // A new batch number is stored as 0 first and then incremented to 1.
                    Integer cnt = groupedCntMap.computeIfAbsent(combineNum, o -> 0);
                    groupedCntMap.put(combineNum, ++cnt);
                } else {
                    errCnt++;
                }
            }

            // 2.3 生成合并汇总单.
            PayScheCombineSumData sumData = new PayScheCombineSumData();
            sumData.setSummaryId(sumId);
            sumData.setGroupCnt(groupedCntMap.size());
            sumData.setGroupedCntMap(groupedCntMap);
            sumData.setErrCnt(errCnt);
            sumData.setTotalCnt(entry.getValue().size());

            // 2.5.1 先获取每个组中的第一条数据.
            PayScheCalcModel firstModel = entry.getValue().get(0);

            // Names come from the first row alone, because all rows in a group share the same
            // group key.
            if (this.combineMode == PsdCombineModeEnum.AUTO_COMBINE) {
                // 自动合并的汇总单信息生成.
                sumData.setDimVal(firstModel.getGroupKey(this.combinePropList));
                StringBuilder propValSb = new StringBuilder();
                for (int i = 0; i < this.combinePropList.size(); i++) {
                    String propName = this.combinePropList.get(i);
                    DynamicProperty prop = calcEntryType.getProperty(propName);

                    // 基础资料的实体标识, 弹性域取其类型字段的值.
                    String entityType = null;

                    if (prop instanceof BasedataProp) {

                        // For a flexible field, the entity type is the value of its type property
                        // on the first row; other base-data fields use the declared entity.
                        if (prop instanceof ItemClassProp) {
                            entityType = (String) firstModel.getCalcPropVal(((ItemClassProp) prop).getTypePropName());
                        } else {
                            entityType = ((BasedataProp) prop).getBaseEntityId();
                        }
                    } else if (prop instanceof MulBasedataProp) {
                        entityType = ((MulBasedataProp) prop).getBaseEntityId();
                    }

                    // The field's display name becomes the left side of each "name = value" pair.
                    String name = prop.getDisplayName().getLocaleValue();
                    Object val = firstModel.getCalcPropVal(propName);
                    String valStr;
                    if (val != null) {

                        // Non-base-data values are shown as their string form, while base-data ids
                        // are resolved to the name field of the loaded record.
                        if (entityType == null) {
                            // 若非基础资料类型.
                            valStr = val + "";
                        } else if (val instanceof List) {
                            // 多选基础资料.
                            List<DynamicObject> baseDataList = baseDataProvider.getMultiBaseData(entityType, (List<Object>) val);
                            valStr = baseDataList.stream()
                                    .map(o -> o.getString("name"))
                                    .collect(Collectors.joining(","));
                        } else {
                            // 单选基础资料.
                            DynamicObject baseData = baseDataProvider.getBaseData(entityType, val);
                            valStr = baseData.getString("name");
                        }
                    } else {
                        // 支持分组字段值为空, 若为空.
                        valStr = ResManager.loadKDString("空", "CombineSumScheService_0", "tmc-psd-business");
                    }

                    // Pairs are joined with " and ", for example “A” = “x” and “B” = “y”, with no
                    // separator after the last pair.
                    propValSb.append(String.format("“%s” = “%s”", name, valStr));
                    if (i < this.combinePropList.size() - 1) {
                        propValSb.append(" and ");
                    }
                }
                sumData.setDimName(propValSb.toString());
            } else if (this.combineMode == PsdCombineModeEnum.VIEW_COMBINE) {
                // 手工合并则汇总单名称为批号.
                sumData.setDimVal(entry.getKey());
                // In view mode, the batch number serves as the dimension value, the display name
                // and the merge number.
                sumData.setDimName(sumData.getDimVal());
                sumData.setCombineNum(entry.getKey());
            }

            sumDataList.add(sumData);

            // 2.5.2 将汇总单id回写到组内的排程数据.
            for (PayScheCalcModel calcModel : entry.getValue()) {
                // Writing the id back onto each row lets later recalculation match the row to this
                // summary.
                calcModel.setSummaryId(sumId);
            }

            sumId++;

        }

        // Summaries are sorted by dimension value only after every id has been assigned.
        sumDataList.sort(Comparator.comparing(SumScheData::getDimVal));

        return sumDataList;
    }

    /**
     * @description: 重新生成汇总单.
     *
     * @param: payScheDataList
     * @return: java.util.List<kd.tmc.psd.business.service.paysche.data.sum.PayScheCombineSumData>
     */
    @Override
    public List<PayScheCombineSumData> rebuildSummaryData(List<PayScheCalcModel> payScheDataList) {
        // Rebuilding is a full reload: groups, counts and ids are recomputed from scratch.
        return this.loadSummaryData(payScheDataList);
    }

    @Override
    protected void handleSumInfo(PayScheCombineSumData sumData, PayScheCalcModel oldScheData, PayScheCalcModel newScheData, Map<Long, Integer> scaleMap) {

        // Deletion lowers the total count, then lowers either the unmerged count or that batch's
        // count. A missing batch defaults to 1, so it ends at 0 and is removed in
        // afterHandleSumInfo.
        if (newScheData == null) {
            sumData.setTotalCnt(sumData.getTotalCnt() - 1);
            if (EmptyUtil.isEmpty(oldScheData.getBatchnum())) {
                sumData.setErrCnt(sumData.getErrCnt() - 1);
            } else {
                int groupCnt = sumData.getGroupedCntMap().computeIfAbsent(oldScheData.getBatchnum(), o -> 1);
                sumData.getGroupedCntMap().put(oldScheData.getBatchnum(), --groupCnt);
            }
        } else {
            // 新增的排程先按未合并计入, 再按其批号处理
            if (oldScheData == null) {
                // An added row is first counted as unmerged. For a new row with batch A: total +1
                // and err +1, then the branch below applies err −1 and A +1.
                sumData.setTotalCnt(sumData.getTotalCnt() + 1);
                sumData.setErrCnt(sumData.getErrCnt() + 1);
            }
            boolean oldNotCombine = oldScheData == null || EmptyUtil.isEmpty(oldScheData.getBatchnum());
            boolean newNotCombine = EmptyUtil.isEmpty(newScheData.getBatchnum());

            // Only transitions between merged and unmerged move counts. Changing from one
            // non-empty batch to another non-empty batch changes nothing here.
            if (oldNotCombine && !newNotCombine) {
                sumData.setErrCnt(sumData.getErrCnt() - 1);
                int groupCnt = sumData.getGroupedCntMap().computeIfAbsent(newScheData.getBatchnum(), o -> 0);
                sumData.getGroupedCntMap().put(newScheData.getBatchnum(), ++groupCnt);
            } else if (!oldNotCombine && newNotCombine) {
                sumData.setErrCnt(sumData.getErrCnt() + 1);
                int groupCnt = sumData.getGroupedCntMap().computeIfAbsent(oldScheData.getBatchnum(), o -> 1);
                sumData.getGroupedCntMap().put(oldScheData.getBatchnum(), --groupCnt);
            }
        }
    }

    @Override
    protected void afterHandleSumInfo(PayScheCombineSumData sumData) {
        // 增加一步检测, 有可能全部删除后存在个数值为 0 的情况.
        Set<String> zeroNumGroupKey = sumData.getGroupedCntMap().entrySet().stream()
                .filter(o -> o.getValue() == 0)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        // Batches whose count fell to 0 are removed from the map.
        if (zeroNumGroupKey.size() > 0) {
            sumData.setGroupCnt(sumData.getGroupCnt() - zeroNumGroupKey.size());

            for (String key : zeroNumGroupKey) {
                sumData.getGroupedCntMap().remove(key);
            }
        }

        // groupCnt is finally reset from the map size, which supersedes the subtraction above.
        sumData.setGroupCnt(sumData.getGroupedCntMap().size());
    }
}
