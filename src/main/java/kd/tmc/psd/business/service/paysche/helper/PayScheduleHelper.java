/*
 * Removes payment entries from schedule bills and totals apply amounts by batch.
 * deletePaySchePayBillEntry strips entries whose e_payentryid is in the result's delete set from
 * the passed bills in memory. It then loads the other psd_schedulebill records that share a source
 * bill number but have a different bill number, strips the same ids from them, and saves them.
 * deletePayingPayBillEntry performs only that load-strip-save step, and removes an entry only when
 * its type is also schebill. getBatchApplyAmount is static and keeps no state.
 */
package kd.tmc.psd.business.service.paysche.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcAmountHelper;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.rpc.bean.PayRpcResult;
import kd.tmc.psd.common.untils.StringUtils;

public class PayScheduleHelper {

    private static final Log logger = LogFactory.getLog(PayScheduleHelper.class);

    private PayScheduleHelper() {
    }

    /**
     * The holder class is initialised on the first call to getInstance, so the class loader
     * creates the shared instance lazily and once.
     */
    static class Singleton {
        private static final PayScheduleHelper INSTANCE = new PayScheduleHelper();
    }

    public static PayScheduleHelper getInstance() {
        return PayScheduleHelper.Singleton.INSTANCE;
    }

    /**
     * 从当前排程单及同源单的其它排程单中删除指定付款分录，并保存其它排程单
     *
     * @param dataEntities 当前排程单
     * @param rpcResult    包含需删除付款分录id的结果
     */
    public void deletePaySchePayBillEntry(DynamicObject[] dataEntities, PayRpcResult rpcResult) {
        // A null delete set ends the call; an empty set is caught by the size check below, so
        // nothing is loaded or saved.
        if (rpcResult.getDelEntryIdSet() == null) {
            return;
        }
        Set<Long> delPayEntryIdSet = rpcResult.getDelEntryIdSet();
        if (delPayEntryIdSet != null && delPayEntryIdSet.size() > 0) {
            List<String> sourceBillNumbers = new ArrayList<>(dataEntities.length);
            List<String> billNos = new ArrayList<>(dataEntities.length);
            for (DynamicObject paySche : dataEntities) {
                DynamicObjectCollection entryList = paySche.getDynamicObjectCollection("entrys");
                // The passed bills are changed in memory only; this method does not save them.
                entryList.removeIf(o -> delPayEntryIdSet.contains(o.getLong("e_payentryid")));
                sourceBillNumbers.add(paySche.getString("sourcebillnumber"));
                billNos.add(paySche.getString("billno"));
            }
            logger.info("查询其它排程单中是否存在付款信息分录信息，查询条件：源单编码：{}, 非本单据编号:{}", sourceBillNumbers, billNos);
            // Excluding the current bill numbers keeps the passed bills out of the load, so only
            // other bills with the same source bills are saved below.
            QFilter query = new QFilter("sourcebillnumber", "in", sourceBillNumbers)
                    .and(new QFilter("billno", "not in", billNos));
            DynamicObject[] payScheduleBills = BusinessDataServiceHelper.load("psd_schedulebill",
                    "id,entrys,entrys.e_payentryid,entrys.e_billtype",
                    new QFilter[]{query});
            if (payScheduleBills != null && payScheduleBills.length > 0) {
                logger.info("查询到其它排程单中存在付款信息分录信息需要删除");
                for (DynamicObject payScheduleBill : payScheduleBills) {
                    DynamicObjectCollection payScheduleBillEntry = payScheduleBill.getDynamicObjectCollection("entrys");
                    if (payScheduleBillEntry != null && payScheduleBillEntry.size() != 0) {
                        payScheduleBillEntry.removeIf(o -> delPayEntryIdSet.contains(o.getLong("e_payentryid")));
                    }
                }
                // Every loaded bill is saved, including those where no entry matched.
                SaveServiceHelper.save(payScheduleBills);
            }
        }
    }


    /**
     * 从同源单的其它排程单中删除指定的排程单类型付款分录，并保存
     *
     * @param dataEntities 当前排程单
     * @param delEntryIdSet 需要删除的分录
     */
    public void deletePayingPayBillEntry(DynamicObject[] dataEntities, Set<Long> delEntryIdSet) {
        // The set must not be null; an empty set returns before any query.
        if (delEntryIdSet.size() <= 0) {
            return;
        }
        List<String> sourceBillNumbers = new ArrayList<>(dataEntities.length);
        List<String> billNos = new ArrayList<>(dataEntities.length);
        // Unlike deletePaySchePayBillEntry, the passed bills are only read here, for the filter
        // values.
        for (DynamicObject paySche : dataEntities) {
            sourceBillNumbers.add(paySche.getString("sourcebillnumber"));
            billNos.add(paySche.getString("billno"));
        }
        logger.info("查询其它排程单中是否存在付款信息分录信息(新返回的付款信息只是更新状态)，查询条件：源单编码：{}, 非本单据编号:{}", sourceBillNumbers, billNos);
        QFilter query = new QFilter("sourcebillnumber", "in", sourceBillNumbers)
                .and(new QFilter("billno", "not in", billNos));
        DynamicObject[] payScheduleBills = BusinessDataServiceHelper.load("psd_schedulebill",
                "id,entrys,entrys.e_payentryid,entrys.e_billtype",
                new QFilter[]{query});
        if (payScheduleBills != null && payScheduleBills.length > 0) {
            logger.info("查询到时其它排程单中存在付款信息分录信息(新返回的付款信息只是更新状态)");
            for (DynamicObject payScheduleBill : payScheduleBills) {
                DynamicObjectCollection payScheduleBillEntry = payScheduleBill.getDynamicObjectCollection("entrys");
                if (payScheduleBillEntry != null && payScheduleBillEntry.size() != 0) {
                    // Both conditions must hold: an entry with a listed id but another bill type
                    // stays on the bill.
                    payScheduleBillEntry.removeIf(o ->delEntryIdSet.contains(o.getLong("e_payentryid"))
                            && "schebill"
                            .equals(o.getString("e_billtype")));
                }
            }
            SaveServiceHelper.save(payScheduleBills);
        }
    }

    /**
     * 按批次号汇总非合并、非尾差数据的申请金额（乘汇率后按币别精度四舍五入）
     *
     * @param scheDataList 排程计算数据
     */
    public static Map<String, BigDecimal> getBatchApplyAmount(List<PayScheCalcModel> scheDataList) {
        // Null models, archive-merged models and bill-dibs models are dropped before scales are
        // looked up or amounts summed.
        List<PayScheCalcModel> notMergeDataList = scheDataList
                .parallelStream().filter(o1 -> Objects.nonNull(o1) && !o1.isArchiveMerger() && !o1.isBillDibs())
                .collect(Collectors.toList());
        Map<String, BigDecimal> batchScheAmount = new HashMap<>(16);
        // Scales are fetched once for the currencies left after filtering, then looked up per row
        // below.
        Map<Long, Integer> scaleNoMerge = TmcAmountHelper.getScaleMap(notMergeDataList
                .stream().map(PayScheCalcModel::getCurrencyId).collect(Collectors.toSet()));
        BigDecimal applyAmt;
        BigDecimal apply;
        String batchNum;
        for (PayScheCalcModel notMergeData : notMergeDataList) {
            batchNum = notMergeData.getBatchnum();
            // Rows with an empty batch number add to no total.
            if (StringUtils.isNotEmpty(batchNum)) {
                applyAmt = batchScheAmount.get(batchNum);
                if (applyAmt == null) {
                    applyAmt = BigDecimal.ZERO;
                }
                // Each row is converted and rounded before it is added, so a total can differ from
                // rounding the sum: two rows of 0.005 at rate 1 and scale 2 round to 0.01 each,
                // giving 0.02, where 0.010 would round to 0.01.
                apply = notMergeData.getApplyAmt().multiply(notMergeData.getExchangerate())
                        .setScale(scaleNoMerge.get(notMergeData.getCurrencyId()), BigDecimal.ROUND_HALF_UP);
                applyAmt = applyAmt.add(apply);
                batchScheAmount.put(batchNum, applyAmt);
            }

        }
        // The map is empty when no row passes the filters or has a batch number.
        return batchScheAmount;
    }
}
