/*
 * Runs automatic payment scheduling for the selected schedule-deal documents. It loads every
 * psd_schedulebill whose schedealid is one of them, groups the bills by that id, writes computed
 * expected dates back, and passes the eligible calc models of each group to the IPayScheService
 * from PayScheServiceFactory. Scheduled results are rounded to currency scale and copied onto the
 * bills, and all bills to keep are saved together in a single "save" operation at the end.
 * Per-bill errors gather in errorInfoList during process and reach the operation result only in
 * onReturnOperation, which must run afterwards.
 */
package kd.tmc.psd.business.opservice.payscheprocessor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcAmountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.IPayScheService;
import kd.tmc.psd.business.service.paysche.autosche.AutoScheDataCreator;
import kd.tmc.psd.business.service.paysche.data.PayScheDataTransfer;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.provider.PayScheBaseDataProvider;
import kd.tmc.psd.business.service.paysche.service.PayScheServiceFactory;
import kd.tmc.psd.business.utils.PayScheduleUtil;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.enums.SettleMentTypeEnum;

/**
 * @Description: 自动排程服务
 */
public class PayScheProcAutoScheService extends AbstractTmcBizOppService {
    private static Log LOGGER = LogFactory.getLog(PayScheProcAutoScheService.class);

    /**
     * Instance state shared by addErrorMessage, which appends, and onReturnOperation, which copies
     * every entry into the result; nothing in this class clears it.
     */
    private List<OperateErrorInfo> errorInfoList = new ArrayList<>(10);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // process keys the deals by primary key and queries bills by schedealid in those keys, so
        // the id must be loaded.
        selector.add("id");
        return selector;
    }

    /**
     * Collectors.toMap throws IllegalStateException if two data entities share a primary key, so
     * each deal must appear once in dataEntities.
     */
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // key:id value: object
        Map<Object, DynamicObject> idAndDyMap = Stream.of(dataEntities).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));

        Set<Object> ids = idAndDyMap.keySet();
        // The filtered query returns only the id field, so the bills are loaded a second time by
        // id with the full psd_schedulebill type, giving the properties that the model conversion,
        // write-back and final save need.
        DynamicObject[] payScheduleBills = TmcDataServiceHelper.load("psd_schedulebill", "id", new QFilter[]{new QFilter("schedealid", "in", ids)});
        List<Object> payScheduleBillIds = Arrays.stream(payScheduleBills).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        payScheduleBills = TmcDataServiceHelper.load(payScheduleBillIds.toArray(), EntityMetadataCache.getDataEntityType("psd_schedulebill"));
        // key:来自 提付单id value:list(psd_schedulebill)
        Map<Long, List<DynamicObject>> scheDealIdAndScheduleListMap = Arrays.stream(payScheduleBills).collect(Collectors.groupingBy(s -> s.getLong("schedealid")));
        //获取付款结算方式
        Set<Object> applySettleTypeIdSet = Arrays.stream(payScheduleBills).filter(p -> EmptyUtil.isNoEmpty(p.getDynamicObject("applysettletype"))).map(p -> p.getDynamicObject("applysettletype").getPkValue()).collect(Collectors.toSet());
        // Starts empty so that when no bill has an applysettletype, lookups in the filter below
        // return null and the bill is treated as not a digital wallet payment.
        Map<Object, DynamicObject> settleTypeMap = new HashMap<>(16);
        if (EmptyUtil.isNoEmpty(applySettleTypeIdSet)) {
            settleTypeMap = TmcDataServiceHelper.loadFromCache("bd_settlementtype", "id,settlementtype", new QFilter[]{new QFilter("id", "in", applySettleTypeIdSet)});
        }

        // Collects bills from every group for the one save after the loop; a bill that reported an
        // error is not added.
        Set<DynamicObject> updateScheBillSet = new HashSet<>(16);
        // Used only to copy calc results back onto bills; the forward conversion below creates its
        // own transfer.
        PayScheDataTransfer dataTransfer = new PayScheDataTransfer();
        for (Map.Entry<Long, List<DynamicObject>> entry : scheDealIdAndScheduleListMap.entrySet()) {
            long scheDealId = entry.getKey();
            List<DynamicObject> scheduleList = entry.getValue();
            Set<Long> errIdSet = new HashSet<>(16);
            // A group is skipped when no selected deal matches its schedealid key.
            DynamicObject scheduleDeal = idAndDyMap.get(scheDealId);
            if (EmptyUtil.isEmpty(scheduleDeal)) {
                continue;
            }
            Map<Object, DynamicObject> idAndScheBillMap = scheduleList.stream().collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
            List<PayScheCalcModel> scheModels = new PayScheDataTransfer().transScheDataToCalcModelList(scheduleList);

            // processExpectDate fills in each model's expected date, and the loop then copies
            // every non-empty one onto its bill, so dates are kept even for bills that are not
            // scheduled.
            PayScheduleUtil.processExpectDate(scheModels);
            //回写期望付款日到排程单
            for (PayScheCalcModel scheduleModel : scheModels) {
                DynamicObject scheduleBill = idAndScheBillMap.get(scheduleModel.getScheId());
                if (EmptyUtil.isEmpty(scheduleBill) || !EmptyUtil.isNoEmpty(scheduleModel.getExpectDate()))
                    continue;
                scheduleBill.set("expectdate", scheduleModel.getExpectDate());
            }

            //只取排程中且已排程金额、票据金额都为0的排程数据
            //自动排程排除数字人民币的付款单的排程
            Map<Object, DynamicObject> finalSettleTypeMap = settleTypeMap;
            // Eligible models have both scheAmt and draftBillAmt equal to zero by compareTo, so
            // 0.00 counts as zero, and status SCHEDULING. For example, scheAmt 0.00 with
            // draftBillAmt 100 is excluded.
            List<PayScheCalcModel> filterScheModels = scheModels.stream().filter(Objects::nonNull).filter(v -> BigDecimal.ZERO.compareTo(v.getScheAmt()) == 0 && BigDecimal.ZERO.compareTo(v.getDraftBillAmt()) == 0 && ScheStatusEnum.SCHEDULING.getValue().equals(v.getScheStatus()))
                    .filter(o -> EmptyUtil.isEmpty(o.getBatchnum()))//排除已分批的排程数据
                    .filter(o -> EmptyUtil.isEmpty(o.getEntrustPayId()))//排除委托代付
                    .filter(o -> {
                        // A model with no settlement type id, or one not found in the loaded map,
                        // stays eligible; it is dropped only when the type's settlementtype equals
                        // DIGITALWALLET.
                        Long applySettlementTypeId = o.getApplySettlementTypeId();
                        if (applySettlementTypeId == null) {
                            return true;
                        }
                        DynamicObject settleType = finalSettleTypeMap.get(applySettlementTypeId);
                        if (EmptyUtil.isNoEmpty(settleType)) {
                            String typeString = settleType.getString("settlementtype");
                            return !SettleMentTypeEnum.DIGITALWALLET.getValue().equals(typeString);
                        }
                        return true;
                    }).collect(Collectors.toList());
            // With nothing eligible, the whole group is still saved so the expected dates written
            // above persist.
            if (EmptyUtil.isEmpty(filterScheModels)) {
                updateScheBillSet.addAll(new HashSet<>(scheduleList));
                continue;
            }
            // A fresh global id serves as the virtual page id for this group's autoSchedule call.
            String virtualPageId = String.valueOf(DB.genGlobalLongId());
            // 针对于自动排程，直接排程，不用处理分批
            IPayScheService payScheService = PayScheServiceFactory.getPayScheService();

            // Decimal scale per currency of the eligible models, used by reCalcBalance on both the
            // success path and the exception path.
            Map<Long, Integer> scaleMap = TmcAmountHelper.getScaleMap(filterScheModels.stream().map(PayScheCalcModel::getCurrencyId).collect(Collectors.toSet()));
            // The org passed to autoSchedule is the deal's company, so company must be present on
            // the deal entity.
            Long orgId = scheduleDeal.getDynamicObject("company").getLong("id");
            try {
                PayScheProcessResult<Void> scheProcessResult = payScheService.autoSchedule(orgId, filterScheModels, virtualPageId);
                // A failed result is reported only when it carries messages; a failed result with
                // an empty list goes on exactly like a success.
                if (!scheProcessResult.isSuccess() && EmptyUtil.isNoEmpty(scheProcessResult.getErrMsgList())) {
                    // Messages are joined with newlines, e.g. ["a", "b"] becomes "a\nb", and the
                    // text is attached to every bill of the group, not only the eligible ones.
                    String errorMsg = scheProcessResult.getErrMsgList().stream().reduce((a, b) -> a + '\n' + b).orElseGet(() -> "");
                    // No continue follows, so the write-back below still runs, but these bills sit
                    // in errIdSet and are kept out of the save.
                    for (PayScheCalcModel paySche : scheModels) {
                        DynamicObject scheBill = idAndScheBillMap.get(paySche.getScheId());
                        if (scheBill != null) {
                            this.addErrorMessage(scheBill, errorMsg);
                            errIdSet.add(scheBill.getLong("id"));
                        }
                    }
                }
            } catch (Exception e) {
                // Only the eligible models are rebalanced and flagged here, and the continue skips
                // this group's bills from the save entirely, including ineligible ones whose
                // expected dates were set.
                for (PayScheCalcModel paySche : filterScheModels) {
                    paySche.reCalcBalance(scaleMap.get(paySche.getCurrencyId()));
                    DynamicObject scheBill = idAndScheBillMap.get(paySche.getScheId());
                    if (scheBill != null) {
                        this.addErrorMessage(scheBill, e.getMessage());
                        errIdSet.add(scheBill.getLong("id"));
                    }
                }
                continue;
            }

            // The data provider is built over the eligible models and given to each write-back
            // call.
            PayScheBaseDataProvider dataProvider = new PayScheBaseDataProvider(filterScheModels);
            for (PayScheCalcModel paySche : filterScheModels) {
                paySche.reCalcBalance(scaleMap.get(paySche.getCurrencyId()));
                DynamicObject scheBill = idAndScheBillMap.get(paySche.getScheId());
                if (EmptyUtil.isEmpty(scheBill)) {
                    continue;
                }
                // waitpayamt is reset to applyamt before the model's calculated properties are
                // copied onto the bill.
                scheBill.set("waitpayamt", scheBill.get("applyamt"));
                dataTransfer.transCalcModelPropsToPayScheData(scheBill, paySche, dataProvider, new HashMap<>(2));
            }
            // Every bill of the group except those in errIdSet is saved, so ineligible bills keep
            // their new expected dates.
            updateScheBillSet.addAll(scheduleList.stream().filter(o -> !errIdSet.contains(o.getLong("id"))).collect(Collectors.toSet()));
        }
        // One save covers all groups; if it fails, a KDBizException carrying the decoded messages
        // aborts the whole operation.
        if (updateScheBillSet.size() > 0) {
            OperationResult executeOperate = OperationServiceHelper.executeOperate("save", "psd_schedulebill", updateScheBillSet.toArray(new DynamicObject[0]), OperateOption.create());
            if (!executeOperate.isSuccess()) {
                throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(executeOperate));
            }
        }
    }

    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        // Errors gathered during process are added after the base handling, one OperateErrorInfo
        // per flagged bill.
        super.onReturnOperation(e);
        for (OperateErrorInfo operateErrorInfo : this.errorInfoList) {
            e.addErrorInfo(operateErrorInfo);
        }
    }

    /**
     * 处理批次编号
     *
     * @param scheModels       排程数据
     * @param orgIdGroupedMap  付款单组织分组map
     * @param defaultRules     默认拆分规则
     */
    private void addBillBatchNum(List<PayScheCalcModel> scheModels, Map<Long, List<PayScheCalcModel>> orgIdGroupedMap
            , Map<Long, DynamicObject> defaultRules) {
        // One AutoScheDataCreator is made per pay bill, and all of them share a single page id.
        Map<Long, List<PayScheCalcModel>> groupByPayBillIdMap = scheModels.stream().collect(Collectors.groupingBy(PayScheCalcModel::getPayBillId));
        String pageId = String.valueOf(DB.genGlobalLongId());
        Map<Long, String> sourceBatchNums = new HashMap<>(16);
        for (Map.Entry<Long, List<PayScheCalcModel>> entry : groupByPayBillIdMap.entrySet()) {
            List<PayScheCalcModel> payScheCalcModels = entry.getValue();
            if (EmptyUtil.isEmpty(payScheCalcModels)) {
                continue;
            }
            // The org and the status checked below come from the first model of the pay bill's
            // group only.
            PayScheCalcModel payScheCalcModel = payScheCalcModels.get(0);
            Long orgId = payScheCalcModel.getOrgId();
            long payBillId = entry.getKey();
            AutoScheDataCreator autoScheDataCreator = new AutoScheDataCreator(orgId, pageId, entry.getValue(), true);
            String batchNum = autoScheDataCreator.getBatchNum(payBillId);
            Map<Long, DynamicObject> ruleMap = autoScheDataCreator.getDefaultRules();
            // When the creator has a non-empty rule for this pay bill, all of its rules are merged
            // into the caller's defaultRules.
            if (ruleMap != null && ruleMap.get(payBillId) != null && EmptyUtil.isNoEmpty(ruleMap.get(payBillId))) {
                defaultRules.putAll(ruleMap);
            }
            // 如果需要分批，找到该需要分批的源头排程数据，后面进行处理
            if (StringUtils.isNotEmpty(batchNum) && ScheStatusEnum.NOSCHEDULE.getValue().equals(payScheCalcModel.getScheStatus())) {
                sourceBatchNums.put(payBillId, batchNum);
            }
        }
        // Without any batch source, no model is changed.
        if (sourceBatchNums.isEmpty()) {
            return;
        }
        Set<Long> masterPayBillIds = new HashSet<>(16);
        for (Map.Entry<Long, List<PayScheCalcModel>> entry : orgIdGroupedMap.entrySet()) {
            List<PayScheCalcModel> payScheCalcModels = entry.getValue();
            // Org groups holding fewer than two models are skipped, so a lone model in its org
            // never gets a batch number here.
            if (payScheCalcModels.size() == 0 || payScheCalcModels.size() == 1) {
                continue;
            }
            for (PayScheCalcModel payScheCalcModel : payScheCalcModels) {
                long payBillId = payScheCalcModel.getPayBillId();
                if (sourceBatchNums.containsKey(payBillId)) {
                    String batchNum = sourceBatchNums.get(payBillId);
                    payScheCalcModel.setBatchnum(batchNum);
                    // Set.add is true only the first time a pay bill id is seen, so the first
                    // model met in orgIdGroupedMap's iteration order becomes the master; later
                    // models of that pay bill get the batch number only.
                    boolean flag = masterPayBillIds.add(payBillId);
                    if (flag) {
                        payScheCalcModel.setMasterData(true);
                    }
                }
            }
        }
    }

    /**
     * The error is keyed by the bill's primary key and entity name, and its message is prefixed
     * with the bill number, e.g. "BN01:msg".
     */
    private void addErrorMessage(DynamicObject paySche, String msg) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, paySche.getPkValue(), paySche.getDynamicObjectType().getName());
        operateErrorInfo.setMessage(paySche.get("billno") + ":" + msg);
        this.errorInfoList.add(operateErrorInfo);
    }
}
