/*
 * Runs automatic payment scheduling for one organization and returns the new split bill schedules
 * it creates. AutoScheDataCreator builds waiting fund and bill data from the given calc models.
 * Bills are scheduled first, then funds. Bill items flagged for fund scheduling are then sent
 * through the fund executor again. Bill items that still have a balance are split into new bill
 * schedules, and those are scheduled as well. Optional SumScheInfo sorts both lists by a prime
 * rule and caps the amounts for bills and funds.
 */
package kd.tmc.psd.business.service.paysche.autosche;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.psd.business.service.paysche.autosche.bill.AutoPayScheBillExecutor;
import kd.tmc.psd.business.service.paysche.autosche.data.WaitScheData;
import kd.tmc.psd.business.service.paysche.autosche.fund.AutoPayScheFundExecutor;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.sumsche.SumSchePrimeSorter;
import kd.tmc.psd.business.service.paysche.sumsche.data.SumScheInfo;

public class AutoPayScheHandler {

    private static Log logger = LogFactory.getLog(AutoPayScheHandler.class);

    private IAutoPayScheExecutor billExecutor;

    private IAutoPayScheExecutor fundExecutor;

    private AutoScheDataCreator autoScheDataCreator;

    /**
     * Only passed to the data creator at the start of doAutoSche or doSumSche, so it must be set
     * before either is called; the batch methods do not pass it on.
     */
    private Map<Long, DynamicObject> defaultRules;

    public AutoPayScheHandler(Long orgId, List<PayScheCalcModel> payScheDataList, String pageId){
        this(orgId,payScheDataList,pageId,false);
    }

    /**
     * orgId must not be null, because it is unboxed for the data creator.
     */
    public AutoPayScheHandler(Long orgId, List<PayScheCalcModel> payScheDataList, String pageId,boolean onKeySche){
        //实例化执行器
        billExecutor = new AutoPayScheBillExecutor(orgId, pageId,onKeySche);
        fundExecutor = new AutoPayScheFundExecutor(orgId);
        //实例化数据生成类
        autoScheDataCreator = new AutoScheDataCreator(orgId.longValue(), pageId, payScheDataList,onKeySche);
    }

    public List<PayScheCalcModel> doAutoSche() {
        return doAutoSche(null);
    }

    public List<PayScheCalcModel> doSumSche(SumScheInfo sumInfo) {
        return doAutoSche(sumInfo);
    }

    /**
     * A null sumInfo means no sorting and no total caps for either executor.
     */
    private List<PayScheCalcModel> doAutoSche(SumScheInfo sumInfo) {
        // 设置默认规则
        if (this.defaultRules != null) {
            this.autoScheDataCreator.setDefaultRules(defaultRules);
        }

        // step1 获取待排支付单 跟单据数据
        Tuple<List<WaitScheData>, List<WaitScheData>> waitScheDataInfo = autoScheDataCreator.createAutoPayScheList();
        List<WaitScheData> waitScheFundList = waitScheDataInfo.item1;
        List<WaitScheData> waitScheBillList = waitScheDataInfo.item2;

        // 如果传递了首选排序规则，则对数据进行排序
        if (sumInfo != null) {
            Long primaryRuleId = sumInfo.getPrimaryRuleId();
            DynamicObject primeRule = TmcDataServiceHelper.loadSingle(primaryRuleId, "psd_prime_rule");
            SumSchePrimeSorter sorter = new SumSchePrimeSorter(primeRule);
            sorter.sort(waitScheFundList);
            sorter.sort(waitScheBillList);
        }

        // step2 先安排单据数据
        if (sumInfo == null || sumInfo.getBillTotalAmt() == null || sumInfo.getBillTotalAmt().compareTo(BigDecimal.ZERO) != 0) {
            this.billExecutor.execute(waitScheBillList, sumInfo != null ? sumInfo.getBillTotalAmt() : null);
        }
        // step3 然后安排资金数据
        this.fundExecutor.execute(waitScheFundList, sumInfo != null ? sumInfo.getFundTotalAmt() : null);

        // 将单据中待排的数据统计到资金安排数据中执行安排
        this.doBatchBillToPaySche(waitScheFundList, waitScheBillList, sumInfo);
        // 将单据中待排的数据统计到新生成的单据安排中
        this.doBatchBillToNewBillSche(waitScheBillList, sumInfo);

        // step4 组装安排完的拆分数据
        return this.getSplitScheDataList(waitScheBillList);
    }

    // 批量生成资金安排
    public void doBatchFundSche(DynamicObject fundRule) {

        // step1 筛选可执行数据
        List<WaitScheData> autoScheDataList = this.autoScheDataCreator.createFundDataList(fundRule);

        // step2 安排
        this.fundExecutor.execute(autoScheDataList, null);
    }

    // 批量生成单据安排
    public List<PayScheCalcModel> doBatchBillSche(DynamicObject billRule) {
        // step1 筛选可执行数据
        List<WaitScheData> autoScheDataList = this.autoScheDataCreator.createBillDataList(billRule);

        // step2 安排
        this.billExecutor.execute(autoScheDataList, null);
        // An empty fund list means no bill item has its scheduling rule cleared before the fund
        // pass.
        this.doBatchBillToPaySche(Collections.emptyList(), autoScheDataList, null);
        this.doBatchBillToNewBillSche(autoScheDataList, null);

        // step3 构造待拆分安排单
        return this.getSplitScheDataList(autoScheDataList);
    }

    private List<PayScheCalcModel> getSplitScheDataList(List<WaitScheData> autoScheDataList) {
        // Only items that got a split schedule in doBatchBillToNewBillSche are returned; all other
        // items map to null and are dropped.
        return autoScheDataList.stream().map(WaitScheData::getNewScheData).filter(Objects::nonNull).collect(Collectors.toList());
    }

    // 将单据中待排的数据拆分为新的单据安排并执行安排
    private void doBatchBillToNewBillSche(List<WaitScheData> autoScheDataList, SumScheInfo sumInfo) {
        List<WaitScheData> waitScheDataList = new ArrayList<>(10);

        // 分单总金额
        BigDecimal totalAmt = sumInfo != null ? sumInfo.getBillTotalAmt() : null;

        // 已有的草稿金额先从总金额中扣除
        for (WaitScheData o : autoScheDataList) {
            PayScheCalcModel originData = o.getPayScheData();
            // Example: a total of 1000 with existing draft amounts of 300 and 200 leaves 500 for
            // new splits.
            if (totalAmt != null) {
                totalAmt = totalAmt.subtract(originData.getDraftBillAmt());
            }
        }

        for (WaitScheData o : autoScheDataList) {
            PayScheCalcModel originData = o.getPayScheData();
            if (o.isNeedDoBillSche() && !originData.isArchiveMerger()) {
                WaitScheData waitScheData = new WaitScheData();
                waitScheData.setScheRule(o.getScheRule());

                // 因为安排后可能存在部分安排，因此确定计算用金额
                BigDecimal balance = (totalAmt == null ? o.getBalance() : o.getBalance().min(totalAmt));
                // 金额不大于0时跳过
                if (balance.compareTo(Constants.ZERO) <= 0) {
                    continue;
                }

                if (totalAmt != null) {
                    totalAmt = totalAmt.subtract(balance);
                }

                // 原单申请金额减掉新单金额
                originData.setApplyAmt(originData.getApplyAmt().subtract(balance));

                // 生成新单，草稿金额和申请金额一致
                PayScheCalcModel newCalcModel = originData.cloneBean();
                // The split points back to the original by id and number, and it starts with
                // nothing scheduled.
                newCalcModel.setSplitId(originData.getScheId());
                newCalcModel.setSplitno(originData.getScheNumber());
                newCalcModel.setApplyAmt(balance);
                newCalcModel.setDraftBillAmt(balance);
                newCalcModel.setScheAmt(BigDecimal.ZERO);
                newCalcModel.setScheBalance(BigDecimal.ZERO);
                newCalcModel.setCreateTime(new Date());

                // This object only carries the company for the code rule that produces the new
                // schedule number.
                DynamicObject originDataDy = BusinessDataServiceHelper.newDynamicObject("psd_schedulebill");
                originDataDy.set("company", originData.getOrgId());
                String number = CodeRuleHelper.generateNumber("psd_schedulebill", originDataDy, originData.getOrgId().toString(), "");
                newCalcModel.setScheNumber(number);
                waitScheData.setPayScheData(newCalcModel);
                waitScheData.setAmount(balance);

                o.setNewScheData(newCalcModel);

                waitScheDataList.add(waitScheData);
            }
        }

        if (!waitScheDataList.isEmpty()) {
            // The splits are scheduled in a second bill pass with no total, because the cap was
            // already applied while the splits were sized.
            this.billExecutor.execute(waitScheDataList, null);
        }
    }

    // 将单据中安排的数据统计到资金安排的待排数据中执行安排
    private void doBatchBillToPaySche(List<WaitScheData> waitScheFundList, List<WaitScheData> waitScheBillList, SumScheInfo sumInfo) {
        List<WaitScheData> seWaitScheFundList = new ArrayList<>();
        // These ids show which bill items are already in the fund-waiting list.
        List<Long> waitFundPayScheIds = waitScheFundList.stream().map(o -> o.getPayScheData().getScheId()).collect(Collectors.toList());
        // 为需要资金安排的单据数据构造待排数据
        waitScheBillList.forEach(o -> {
            if (o.isNeedDoFundSche())
            {
                // 已经生成的e_amount 分摊数据
                BigDecimal eAmount = BigDecimal.ZERO;
                PayScheCalcModel payScheCalcModel = o.getPayScheData();
                if (payScheCalcModel != null) {
                    // A missing e_amount value is treated as zero.
                    eAmount = (BigDecimal) payScheCalcModel.getCalcPropVal("e_amount");
                    if (eAmount == null) {
                        eAmount = BigDecimal.ZERO;
                    }
                }

                // 这部分安排金额 = 单据待排金额 + 生成的分摊数据
                o.setAmount(o.getBalance().add(eAmount));

                // 如果已在资金待排列表中，则清空安排规则
                if (waitFundPayScheIds.contains(o.getPayScheData().getScheId())) {
                    // A bill item whose schedule is already in the fund-waiting list is passed on
                    // with no scheduling rule.
                    o.setScheRule(null);
                }
                seWaitScheFundList.add(o);

            }
        });

        // 单独安排
        this.fundExecutor.execute(seWaitScheFundList, sumInfo != null ? sumInfo.getFundTotalAmt() : null);
    }

    /**
     * Takes effect only for doAutoSche and doSumSche calls made after it.
     */
    public void setDefaultRules(Map<Long, DynamicObject> defaultRules) {
        this.defaultRules = defaultRules;
    }
}
