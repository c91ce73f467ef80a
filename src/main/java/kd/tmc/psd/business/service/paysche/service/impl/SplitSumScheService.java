/*
 * Builds the single summary card used when one payment plan is split into several. loadSummaryData
 * totals the scheduled and draft-bill amounts of the plans that are not archive-merged, converting
 * each amount by dividing it by its exchange rate. It then derives the remaining balance and the
 * unsplit balance from the original plan's apply amount. handleSumInfo adjusts that card when a
 * plan is added, removed or changed, and afterHandleSumInfo then recomputes the balance from the
 * adjusted totals.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.sum.PayScheSplitSumData;

/**
 * 拆分汇总计算服务
 */
public class SplitSumScheService extends AbstractSumScheService<PayScheSplitSumData> {

    /**
     * The plan being split. Its apply amount is the base that both balances are measured from.
     */
    private PayScheCalcModel originModel;

    public SplitSumScheService(PayScheCalcModel originModel) {
        this.originModel = originModel;
    }

    @Override
    public List<PayScheSplitSumData> loadSummaryData(List<PayScheCalcModel> payScheDataList) {
        // 过滤归档合并的付款计划
        List<PayScheCalcModel> needCreateSummaryCardPaySches = payScheDataList.stream()
                .filter(Objects::nonNull)
                .filter(o -> !o.isArchiveMerger())
                .collect(Collectors.toList());
        // Only one card is built, with id 0, whatever the number of plans. An empty list gives a
        // card with zero totals and both balances equal to the original apply amount.
        PayScheSplitSumData sumData = new PayScheSplitSumData();
        BigDecimal balance = BigDecimal.ZERO;
        BigDecimal scheAmt = BigDecimal.ZERO;
        BigDecimal billAmt = BigDecimal.ZERO;
        BigDecimal splitAmt = BigDecimal.ZERO;
        for (PayScheCalcModel scheData : needCreateSummaryCardPaySches) {
            balance = balance.add(scheData.getScheBalance());
            scheAmt = scheAmt.add(getSumAmt(scheData.getScheAmt(), scheData.getExchangerate()));
            billAmt = billAmt.add(getSumAmt(scheData.getDraftBillAmt(), scheData.getExchangerate()));
            splitAmt = splitAmt.add(scheData.getApplyAmt());
        }
        sumData.setSummaryId(0L);
        sumData.setScheAmt(scheAmt);
        sumData.setBillAmt(billAmt);
        sumData.setBalance(originModel.getApplyAmt().subtract(scheAmt.add(billAmt)));
        // The split balance is what remains to allocate: original apply 1000 with child apply
        // amounts 300 and 200 leaves 500. Unlike the amounts above, apply amounts are added
        // without rate conversion.
        sumData.setSplitBalance(originModel.getApplyAmt().subtract(splitAmt));
        return new ArrayList<>(Collections.singletonList(sumData));
    }

    @Override
    public List<PayScheSplitSumData> rebuildSummaryData(List<PayScheCalcModel> payScheDataList) {
        return loadSummaryData(payScheDataList);
    }

    @Override
    protected void handleSumInfo(PayScheSplitSumData sumData, PayScheCalcModel oldScheData, PayScheCalcModel newScheData, Map<Long, Integer> scaleMap) {
        super.handleSumInfo(sumData, oldScheData, newScheData, scaleMap);
        BigDecimal scheAmtDiff, billAmtDiff, splitAmtDiff;
        // A null old plan means a plan was added, a null new plan means one was removed, and
        // otherwise it changed. The two must not both be null, because the first branch reads the
        // new plan.
        if (oldScheData == null) {
            BigDecimal rate = newScheData.getExchangerate();
            scheAmtDiff = getSumAmt(newScheData.getScheAmt(), rate);
            billAmtDiff = getSumAmt(newScheData.getDraftBillAmt(), rate);
            // The split balance moves against apply amounts: adding a plan with apply 300 lowers
            // it by 300, and removing that plan raises it again.
            splitAmtDiff = newScheData.getApplyAmt().negate();
        } else if (newScheData == null) {
            BigDecimal rate = oldScheData.getExchangerate();
            scheAmtDiff = getSumAmt(oldScheData.getScheAmt().negate(), rate);
            billAmtDiff = getSumAmt(oldScheData.getDraftBillAmt().negate(), rate);
            splitAmtDiff = oldScheData.getApplyAmt();
        } else {
            BigDecimal rate = newScheData.getExchangerate();
            BigDecimal oldRate = oldScheData.getExchangerate();
            scheAmtDiff = getSumAmt(newScheData.getScheAmt(), rate).subtract(getSumAmt(oldScheData.getScheAmt(), oldRate));
            billAmtDiff = getSumAmt(newScheData.getDraftBillAmt(), rate).subtract(getSumAmt(oldScheData.getDraftBillAmt(), oldRate));
            splitAmtDiff = newScheData.getApplyAmt().subtract(oldScheData.getApplyAmt()).negate();
        }
        sumData.setScheAmt(sumData.getScheAmt().add(scheAmtDiff));
        sumData.setBillAmt(sumData.getBillAmt().add(billAmtDiff));
        sumData.setSplitBalance(sumData.getSplitBalance().add(splitAmtDiff));
    }

    @Override
    protected void afterHandleSumInfo(PayScheSplitSumData sumData) {
        super.afterHandleSumInfo(sumData);
        // The balance is rederived here rather than adjusted per plan, so it always matches the
        // updated scheduled and bill totals.
        sumData.setBalance(originModel.getApplyAmt().subtract(sumData.getScheAmt().add(sumData.getBillAmt())));
    }

    /**
     * 获取汇总金额（除以汇率）
     * @param amt 金额
     * @param rate 汇率
     * @return 汇总金额
     */
    private BigDecimal getSumAmt(BigDecimal amt, BigDecimal rate) {
        // divide with only a rounding mode keeps the amount's scale, so 100.00 / 3 gives 33.33. A
        // zero rate throws ArithmeticException.
        return amt.divide(rate, RoundingMode.HALF_UP);
    }

}
