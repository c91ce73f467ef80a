/*
 * Recomputes summary rows after schedule rows are changed, added or deleted. calculateSumInfo
 * indexes the summaries by id and groups the before and after rows by summary id. It fetches all
 * currency scales in one call. For each changed summary it then runs the before, handle and after
 * hooks. Each deleted row is replayed through the same hooks with no new value. The hooks do
 * nothing by default; subclasses override them to apply the arithmetic.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.tmc.fbp.common.helper.TmcAmountHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.ISumScheService;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.sum.SumScheData;

/**
 * @Description: 汇总单数据的处理
 */

public abstract class AbstractSumScheService<T extends SumScheData> implements ISumScheService<T> {

    /**
     * @description: 重新计算汇总单信息.
     *
     * @param: scheSumInfoList - 将要回写数据的汇总单信息.
     * @param: oldDataList - 求和前的数据.
     * @param: newDataList -求和后的数据.
     * @param: deleteDataList -已删除排程求和前的数据.
     * @return: void
     */
    @Override
    public void calculateSumInfo(List<T> scheSumInfoList, List<PayScheCalcModel> oldDataList, List<PayScheCalcModel> newDataList, List<PayScheCalcModel> deleteDataList) {
        // 0，为了性能设计数据结构.

        // 将所有的汇总单按照id存成了map.
        Map<Long, T> scheMapBySumId = scheSumInfoList.stream().collect(Collectors.toMap(SumScheData::getSummaryId, o -> o, (entity1, entity2) -> entity1));

        // 1.1 变更前按照汇总单进行分组.
        Map<Long, List<PayScheCalcModel>> oldScheMapBySumId = oldDataList.stream().collect(Collectors.groupingBy(PayScheCalcModel::getSummaryId));

        // 1.2 变更后按照汇总信息进行分组.
        Map<Long, List<PayScheCalcModel>> newScheMapBySumId = newDataList.stream().collect(Collectors.groupingBy(PayScheCalcModel::getSummaryId));

        // 1.3 收集变更前后涉及的币种.
        Set<Long> currencyIdSet = Stream.concat(oldDataList.stream(), newDataList.stream())
                .map(PayScheCalcModel::getCurrencyId)
                .collect(Collectors.toSet());

        // 1.4 批量获取币种的精度
        Map<Long, Integer> scaleMap = TmcAmountHelper.getScaleMap(currencyIdSet);

        // 2，处理变更的, 包括新增, 删除和变更.
        for (Map.Entry<Long, List<PayScheCalcModel>> newEntry : newScheMapBySumId.entrySet()) {
            // 2.1 获取变更的排程数据, 并获取变更的汇总单.
            List<PayScheCalcModel> newScheDataList = newEntry.getValue();
            // Changed rows whose summary id matches no loaded summary are skipped.
            T sumData = scheMapBySumId.get(newEntry.getKey());

            // 2.2 若变更的汇总单不为空, 进行动态属性的重新计算.
            if (EmptyUtil.isNoEmpty(sumData)) {
                List<PayScheCalcModel> oldScheDataList = oldScheMapBySumId.get(newEntry.getKey());

                Map<Long, PayScheCalcModel> scheDataMapByScheId = null;
                // ATTN, 新增的话, 在进行计算前的排程信息是空的.
                if (oldScheDataList != null) {
                    // Indexes the summary's earlier rows by schedule id, so each new row finds its
                    // own previous state; when ids are duplicated, the first row wins.
                    scheDataMapByScheId = oldScheDataList.stream().collect(Collectors.toMap(PayScheCalcModel::getScheId, o -> o, (o1, o2) -> o1, HashMap::new));
                }

                // 2.3 预处理.
                beforeHandleSumInfo(sumData);

                // 2.4 逐条处理汇总单信息.
                for (PayScheCalcModel newScheData : newScheDataList) {
                    // 跳过归档合并的数据.
                    if (newScheData.isArchiveMerger()) {
                        // Archive-merged rows never affect summary figures, on either the change
                        // path or the delete path.
                        continue;
                    }

                    PayScheCalcModel oldScheData = null;
                    if (scheDataMapByScheId != null) {
                        oldScheData = scheDataMapByScheId.get(newScheData.getScheId());
                    }

                    // A null oldScheData means the row is new to this summary.
                    handleSumInfo(sumData, oldScheData, newScheData, scaleMap);
                }

                // 2.5 善后处理.
                afterHandleSumInfo(sumData);
            }
        }

        // 3, 处理删除的.
        for (PayScheCalcModel deleteData : deleteDataList) {
            // 跳过归档合并的数据.
            if (deleteData.isArchiveMerger()) {
                continue;
            }
            
            Long sumId = deleteData.getSummaryId();
            // Each deleted row gets its own before, handle and after calls, while changed rows
            // share one before/after pair per summary.
            T sumData = scheMapBySumId.get(sumId);

            // 3.1 预处理.
            beforeHandleSumInfo(sumData);

            // 3.2 删除, 对计算结果做减法.
            handleSumInfo(sumData, deleteData, null, scaleMap);

            // 3.3 善后处理.
            afterHandleSumInfo(sumData);
        }
    }

    /**
     * Default hooks are empty, so a subclass overrides only the stages it needs.
     */
    protected void beforeHandleSumInfo(T sumData) {
    }

    /**
     * Called with old null for an added row and with new null for a deleted row; scaleMap maps
     * currency id to its decimal scale.
     */
    protected void handleSumInfo(T sumData, PayScheCalcModel oldScheData, PayScheCalcModel newScheData, Map<Long, Integer> scaleMap) {
    }

    protected void afterHandleSumInfo(T sumData) {
    }
}
