/*
 * Runs the payment-schedule operations of a scheduling session over in-memory lists of
 * PayScheCalcModel rows. These operations create and load a processor, schedule automatically or
 * by summary, fill payment and draft data in batches, change schedule status, combine, split,
 * freeze and validate edited rows. Most public methods follow the same pattern: create a
 * PayScheProcessResult, run validators that remove ineligible rows from the caller's list and add
 * one message per removed row, then change the remaining rows in place. New rows get database ids
 * from fillNewScheDataIdInfo, and initDraftInfo then rebuilds draft-bill details and releases
 * locks on drafts that drop out. updateScheData and batchUpdateScheData check edited rows against
 * their previous state, copy accepted values back into the old rows and return the ids of rejected
 * rows.
 */
package kd.tmc.psd.business.service.paysche.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.SerialNumberHelper;
import kd.tmc.fbp.common.helper.TmcAmountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.IPayScheService;
import kd.tmc.psd.business.service.paysche.autosche.AutoPayScheHandler;
import kd.tmc.psd.business.service.paysche.autosche.bill.DraftBillLockCache;
import kd.tmc.psd.business.service.paysche.data.PayScheDataTransfer;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessResult;
import kd.tmc.psd.business.service.paysche.data.PayScheProcessorInfo;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheDraftInfo;
import kd.tmc.psd.business.service.paysche.data.config.PayScheConfigData;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.business.service.paysche.helper.PayScheduleHelper;
import kd.tmc.psd.business.service.paysche.sumsche.data.SumScheInfo;
import kd.tmc.psd.business.utils.PayScheduleUtil;
import kd.tmc.psd.common.enums.DraftPayTypeEnum;
import kd.tmc.psd.common.enums.FreezeStatusEnum;
import kd.tmc.psd.common.enums.PayChannelEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.enums.SettleMentTypeEnum;
import kd.tmc.psd.common.helper.LoggerPrintHelper;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Keeps one optional instance field, defaultRules. Every public operation works on the lists
 * passed to it and returns its messages, flags and results through a new PayScheProcessResult.
 */
public class PayScheServiceImpl implements IPayScheService {

    private static Log logger = LogFactory.getLog(PayScheServiceImpl.class);

    /**
     * Rule map keyed by Long id, passed to AutoPayScheHandler only by autoSchedule. It stays null
     * when the no-argument constructor is used, and in that case it is not passed on.
     */
    private Map<Long, DynamicObject> defaultRules;

    public PayScheServiceImpl() {
    }

    /**
     * Stores the caller's map reference as given. Only autoSchedule reads it.
     */
    public PayScheServiceImpl(Map<Long, DynamicObject> defaultRules) {
        this.defaultRules = defaultRules;
    }

    @Override
    public PayScheProcessResult<Long> createNewProcessor(Long orgId, Long schePeriodId,
                                                         List<Long> currencyIds) {
        // Delegates to a creator built from organization, schedule period and currencies. The Long
        // result comes from that creator's createProcessor.
        return new PayScheProcessorCreator(orgId, schePeriodId, currencyIds).createProcessor();
    }

    @Override
    public PayScheProcessResult<Long> createNewProcessor(Long orgId, Date startDate, Date endDate,
                                                         List<Long> currencyIds) {
        // Same as the period-based variant, but the scheduling window is given as an explicit
        // start and end date.
        return new PayScheProcessorByStartEndDateCreator(orgId, startDate, endDate, currencyIds).createProcessor();
    }

    @Override
    public PayScheProcessResult<Long> createNewProcessor(List<Long> scheBillIds) {
        // Builds the processor directly from the given schedule bill ids.
        return new PayScheProcessorDirectCreator(scheBillIds).createProcessor();
    }

    @Override
    public PayScheProcessResult<Long> createNewProcessorByAfresh(List<Long> scheBillIds, Date startDate, Date endDate) {
        // Builds the processor from existing schedule bill ids together with a new start and end
        // date window.
        return new PayScheProcessorByAfreshCreator(scheBillIds, startDate, endDate).createProcessor();
    }

    @Override
    public PayScheProcessResult<Long> createNewProcessorByStartEndDate(List<Long> scheBillIds) {
        // Delegates to the direct start/end-date creator, which needs only the schedule bill ids.
        return new PayScheProcessorDirectByStartEndDateCreator(scheBillIds).createProcessor();
    }

    @Override
    public PayScheProcessResult<List<PayScheCalcModel>> loadProcessor(Long processorId) {
        // Returned as is when the processor has no schedule bills. In that case the caller gets an
        // empty list and the deal bill is never loaded.
        List<PayScheCalcModel> scheDatas = new ArrayList<>(10);
        QFilter scheDealIdF = new QFilter("schedealid", "=", processorId);
        // Queries only ids first, so an empty processor returns before any full objects are
        // loaded.
        DynamicObjectCollection scheduleBills = QueryServiceHelper.query("psd_schedulebill", "id", new QFilter[]{scheDealIdF});
        if (EmptyUtil.isEmpty(scheduleBills)) {
            return new PayScheProcessResult<>(scheDatas);
        }
        // Loads just the billstatus field of the processor's deal bill. The value decides whether
        // expected payment dates are filled in below.
        DynamicObject preocessBill = BusinessDataServiceHelper.loadSingle(processorId, "psd_schedealbill", "billstatus");
        String status = preocessBill.getString("billstatus");
        List<Object> scheduleBillIds = scheduleBills.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        // Loads the complete schedule bill objects in one call. Their entries are needed to build
        // calc models, which the id-only query above cannot supply.
        DynamicObject[] scheduleBillsArr = BusinessDataServiceHelper.load(scheduleBillIds.toArray(), EntityMetadataCache.getDataEntityType("psd_schedulebill"));
        scheDatas.addAll(new PayScheDataTransfer().transScheDataToCalcModelList(Arrays.asList(scheduleBillsArr)));
        // 部分数据没有预计付款日期 此处重新在排程单里面设置付款日期
        if ("A".equals(status)) {
            PayScheduleUtil.processExpectDate(scheDatas);
        }
        // 分录排程单合并数据 虚拟排程单的生成
        List<PayScheCalcModel> megerPayScheDataLst = scheDatas.stream().filter(Objects::nonNull).filter(o -> EmptyUtil.isNoEmpty(o.getBatchnum())).collect(Collectors.toList());
        // Rows that have a batch number belong to a combined group. Each group also needs a
        // virtual merged row for display and editing.
        if (EmptyUtil.isNoEmpty(megerPayScheDataLst)) {
            // 合并分录排程单
            Map<String, List<PayScheCalcModel>> megerPayScheDataMap =
                    megerPayScheDataLst.stream().filter(Objects::nonNull).collect(Collectors.groupingBy(o -> o.getBatchnum()));
            // Groups are keyed by batch number. For example, rows with batch numbers X, X and Y
            // form two groups, and two virtual rows are created.
            List<PayScheCalcModel> virtualPayScheLst = new ArrayList<>(megerPayScheDataMap.size());
            for (Map.Entry<String, List<PayScheCalcModel>> mergePayScheEntry : megerPayScheDataMap.entrySet()) {
                List<PayScheCalcModel> originPaySches = mergePayScheEntry.getValue();
                // Builds one virtual merged row from all real rows of a batch. The real rows stay
                // in the list next to it.
                PayScheCalcModel virtualPaySche = PayScheCalcModel.createVirtualPaySche(originPaySches, true);
                virtualPayScheLst.add(virtualPaySche);
            }
            // Virtual rows are added after the real ones, so the returned list holds both the
            // original rows and one merged row per batch.
            scheDatas.addAll(virtualPayScheLst);
        }
        return new PayScheProcessResult<>(scheDatas);
    }

    @Override
    public PayScheProcessResult<Void> autoSchedule(Long orgId, List<PayScheCalcModel> scheDataList,
                                                   String pageId) {
        // Delegates with onKeySche set to false.
        return autoSchedule(orgId, scheDataList, pageId, false);
    }

    @Override
    public PayScheProcessResult<Void> autoSchedule(Long orgId, List<PayScheCalcModel> scheDataList,
                                                   String pageId,
                                                   boolean onKeySche) {
        PayScheProcessResult<Void> result = new PayScheProcessResult<>();
        // Frozen rows are removed from scheDataList before the handler is created, so the handler
        // only receives unfrozen rows. Each removed row adds a message to result.
        validateFreeze(ResManager.loadKDString("自动排程", "PayScheProcessorHandler_01", "tmc-psd-business", new Object[0]), scheDataList, result);
        AutoPayScheHandler autoPayScheHandler = new AutoPayScheHandler(orgId, scheDataList, pageId, onKeySche);
        // Default rules are passed on only when this instance was constructed with them.
        if (defaultRules != null) {
            autoPayScheHandler.setDefaultRules(defaultRules);
        }
        // The handler returns rows it created. Rows already in scheDataList are not part of this
        // returned list.
        List<PayScheCalcModel> newScheDataList = autoPayScheHandler.doAutoSche();
        // New rows get ids before they join the list, so initDraftInfo and later id-based lookups
        // can find them.
        fillNewScheDataIdInfo(newScheDataList);
        scheDataList.addAll(newScheDataList);
        // Draft info is rebuilt over the whole list, new rows included. Drafts that drop out
        // during initialization are released from the page's lock cache.
        initDraftInfo(scheDataList, pageId);
        return result;
    }

    @Override
    public PayScheProcessResult<Void> sumSchedule(Long orgId, List<PayScheCalcModel> scheDataList,
                                                  SumScheInfo sumScheInfo, String pageId) {
        PayScheProcessResult result = new PayScheProcessResult<>();
        // Same flow as autoSchedule, but the handler is built without default rules or the
        // onKeySche flag and runs doSumSche with the given summary settings.
        validateFreeze(ResManager.loadKDString("汇总排程", "PayScheProcessorHandler_11", "tmc-psd-business", new Object[0]), scheDataList, result);
        AutoPayScheHandler autoPayScheHandler = new AutoPayScheHandler(orgId, scheDataList, pageId);
        List<PayScheCalcModel> newScheDataList = autoPayScheHandler.doSumSche(sumScheInfo);
        fillNewScheDataIdInfo(newScheDataList);
        // New summary rows are appended only after fillNewScheDataIdInfo has given them ids.
        scheDataList.addAll(newScheDataList);
        initDraftInfo(scheDataList, pageId);
        return result;
    }

    @Override
    public PayScheProcessResult<Void> autoFillPayInfo(Long orgId, Long fillId, List<PayScheCalcModel> scheDataList,
                                                      String pageId) {
        PayScheProcessResult<Void> result = new PayScheProcessResult<>();
        // 排程中的才能排款
        validateStatus(scheDataList, ScheStatusEnum.SCHEDULING, result.getErrMsgList());
        String opName = ResManager.loadKDString("批量排款", "PayScheProcessorHandler_15", "tmc-psd-business", new Object[0]);
        // 校验冻结
        validateFreeze(opName, scheDataList, result);
        // 合并未拆分不能排款
        validatePayScheOrDraft(scheDataList, opName, result);
        // When every row was filtered out, no payment rule is loaded and the handler is not built.
        if (scheDataList.size() > 0) {
            AutoPayScheHandler handler = new AutoPayScheHandler(orgId, scheDataList, pageId);
            DynamicObject fundRule = TmcDataServiceHelper.loadSingle(fillId, "psd_payment_rule");
            // The payment rule is loaded by fillId from psd_payment_rule. The handler's return
            // value is not used; only the rows passed to its constructor are involved.
            handler.doBatchFundSche(fundRule);
        }
        return result;
    }

    @Override
    public PayScheProcessResult<Void> autoFillTradeBillInfo(Long orgId, Long fillId,
                                                            List<PayScheCalcModel> scheDataList, String pageId) {
        PayScheProcessResult<Void> result = new PayScheProcessResult<>();
        // The handler is constructed before the filters run, and it receives the same list object
        // that the validators below shrink in place.
        AutoPayScheHandler handler = new AutoPayScheHandler(orgId, scheDataList, pageId);
        // 排程中的才能排票
        validateStatus(scheDataList, ScheStatusEnum.SCHEDULING, result.getErrMsgList());
        String opName = ResManager.loadKDString("批量排票", "PayScheProcessorHandler_16", "tmc-psd-business", new Object[0]);
        // 校验冻结
        validateFreeze(opName, scheDataList, result);
        // 合并未拆分不能排票
        validatePayScheOrDraft(scheDataList, opName, result);
        // 申请币种与付款币种不一致时，不支持开票和背书
        List<PayScheCalcModel> nonMatchedList = scheDataList.stream().filter(scheData ->
                EmptyUtil.isEmpty(scheData.getCurrencyId()) || EmptyUtil.isEmpty(scheData.getApplyCurrencyId()) || scheData.getCurrencyId().compareTo(scheData.getApplyCurrencyId()) != 0)
                .collect(Collectors.toList());
        // Removes rows whose payment currency or apply currency is missing, or where the two
        // differ. For example, payment currency 1 with apply currency 2 is removed with an
        // invoicing/endorsement message.
        scheDataList.removeAll(nonMatchedList);
        for (PayScheCalcModel payScheCalcModel : nonMatchedList) {
            // The message label falls back to the batch number when a row has no schedule number.
            String mark = payScheCalcModel.getScheNumber();
            if (EmptyUtil.isEmpty(mark)) {
                mark = payScheCalcModel.getBatchnum();
            }
            String errMsg = String.format(
                    ResManager.loadKDString("%s：当申请币种与付款币种不一致时，不支持开票和背书选票。", "PayScheServiceImpl_38", "tmc-psd-business", new Object[]{}),
                    mark);
            result.getErrMsgList().add(errMsg);
        }
        // Loads the draft rule from psd_queueticket_rule only when rows remain. New rows from
        // doBatchBillSche get ids and are then appended.
        if (scheDataList.size() > 0) {
            DynamicObject billRule = TmcDataServiceHelper.loadSingle(fillId, "psd_queueticket_rule");
            List<PayScheCalcModel> newScheDataList = handler.doBatchBillSche(billRule);
            fillNewScheDataIdInfo(newScheDataList);
            scheDataList.addAll(newScheDataList);
        }
        // Runs even when no row remained, so lock cleanup for dropped drafts still happens.
        initDraftInfo(scheDataList, pageId);
        return result;
    }

    @Override
    public PayScheProcessResult<Void> refusePay(List<PayScheCalcModel> scheDataList) {
        PayScheProcessResult<Void> result = new PayScheProcessResult<>();
        // 排程中的才能退票
        validateStatus(scheDataList, ScheStatusEnum.SCHEDULING, result.getErrMsgList());
        // 付款和排票都为0 才能退票
        validateAmtIsZero(scheDataList, result.getErrMsgList());
        // 合并数据不能退票
        validateBatchnum(scheDataList, result.getErrMsgList());
        if (scheDataList.size() > 0) {
            scheDataList.forEach(v -> v.setScheStatus(ScheStatusEnum.YETCHARGEBACK.getValue()));
        }
        return result;
    }

    /**
     * 取消退票
     */
    @Override
    public PayScheProcessResult<Void> cancelRefusePay(List<PayScheCalcModel> scheDataList) {
        // Unlike refusePay, this does not check for batch numbers. Surviving rows go back to
        // SCHEDULING.
        PayScheProcessResult<Void> result = new PayScheProcessResult<>();
        // 已退票的才能取消退票
        validateStatus(scheDataList, ScheStatusEnum.YETCHARGEBACK, result.getErrMsgList());
        // 付款和排票都为0 才能取消退票
        validateAmtIsZero(scheDataList, result.getErrMsgList());
        if (scheDataList.size() > 0) {
            scheDataList.forEach(v -> v.setScheStatus(ScheStatusEnum.SCHEDULING.getValue()));
        }
        return result;
    }

    @Override
    public PayScheProcessResult<Void> transToNextPeriod(List<PayScheCalcModel> scheDataList) {
        PayScheProcessResult<Void> result = new PayScheProcessResult<>();
        // 冻结的数据不能转下期
        validateFreeze(ResManager.loadKDString("转下期", "PayScheServiceImpl_14", "tmc-psd-business", new Object[0]), scheDataList, result);
        // 排程中的才能转下期
        validateStatus(scheDataList, ScheStatusEnum.SCHEDULING, result.getErrMsgList());
        // 付款和排票都为0 才能转下期
        validateAmtIsZero(scheDataList, result.getErrMsgList());
        // 合并的数据不能转下期
        validateBatchnum(scheDataList, result.getErrMsgList());
        if (scheDataList.size() > 0) {
            scheDataList.forEach(v -> v.setScheStatus(ScheStatusEnum.TONEXT.getValue()));
        }
        return result;
    }

    /**
     * 取消转下期
     */
    @Override
    public PayScheProcessResult<Void> cancelTrans(List<PayScheCalcModel> scheDataList) {
        // Only the TONEXT status is checked. Amounts, freeze state and batch numbers are not
        // checked before rows return to SCHEDULING.
        PayScheProcessResult<Void> result = new PayScheProcessResult<>();
        // 已转下期的才能取消转下期
        validateStatus(scheDataList, ScheStatusEnum.TONEXT, result.getErrMsgList());
        if (scheDataList.size() > 0) {
            scheDataList.forEach(v -> v.setScheStatus(ScheStatusEnum.SCHEDULING.getValue()));
        }
        return result;
    }

    @Override
    public PayScheProcessResult<List<PayScheCalcModel>> filterCombineData(List<String> combinePropList, List<PayScheCalcModel> scheDataList) {
        PayScheProcessResult<List<PayScheCalcModel>> result = new PayScheProcessResult<>();

        // Indexes rows by scheId. If two rows share an id, the first one is kept.
        Map<Long, PayScheCalcModel> scheIdToScheMap = scheDataList.stream().collect(Collectors.toMap(PayScheCalcModel::getScheId,
                Function.identity(), (a, b) -> a));
        // Holds rows whose payment bill was pushed from a source bill head. These rows are
        // excluded from combining.
        Set<PayScheCalcModel> errSet = new HashSet<>(10);
        QFilter scheIdFilter = new QFilter("id", "in", scheIdToScheMap.keySet());
        // Each returned record is one pair of schedule bill id and entry payment bill id, so a
        // bill with several entries appears several times.
        DynamicObjectCollection scheEntryList =
                QueryServiceHelper.query("psd_schedulebill","id, entrys.e_payid", new QFilter[]{scheIdFilter});
        Map<Long, Set<Long>> payIdToScheIdMap = new HashMap<>(scheEntryList.size());
        for(DynamicObject entry : scheEntryList){
            long scheId = entry.getLong("id");
            long payId = entry.getLong("entrys.e_payid");
            // Builds a reverse index from payment bill id to schedule ids. One payment bill can be
            // referenced by several schedule bills.
            Set<Long> idSet = payIdToScheIdMap.computeIfAbsent(payId, o -> new HashSet<>());
            idSet.add(scheId);
        }

        // Returns the payment bills whose billhead_lk collection has rows. Every schedule row that
        // references one of them is marked as excluded.
        List<DynamicObject> headPushList = getHeadPushPayList(scheDataList, scheIdToScheMap.keySet(), payIdToScheIdMap.keySet());
        for (DynamicObject payBill : headPushList) {
            long payId = payBill.getLong("id");
            // Each bill here was loaded from the keys of payIdToScheIdMap, so the lookup finds a
            // set.
            Set<Long> currScheIdSet = payIdToScheIdMap.get(payId);
            for (Long scheId : currScheIdSet) {
                PayScheCalcModel scheModel = scheIdToScheMap.get(scheId);
                if (scheModel != null) {
                    errSet.add(scheModel);
                }
            }
        }
        // When every row is excluded, the method returns early with an error and no result list.
        if(errSet.containsAll(scheDataList)){
            result.addErrorMessage(ResManager.loadKDString("暂无符合合并条件的排程单。", "PayScheServiceImpl_15", "tmc-psd-business", new Object[]{}));
            return result;
        }

        // Only unfrozen rows in scheduling status that were not excluded are grouped. The group
        // key is built from the caller's property list.
        Map<String, List<PayScheCalcModel>> groupList = scheDataList.stream().filter(o -> o.getScheStatus().equals(ScheStatusEnum.SCHEDULING.getValue()))
                .filter(o -> FreezeStatusEnum.UnFrozen.getValue().equals(o.getFreezeStatus()))
                .filter(o -> !errSet.contains(o))
                .collect(Collectors.groupingBy(o -> o.getGroupKey(combinePropList)));
        List<PayScheCalcModel> resultList = new ArrayList<>();
        for (List<PayScheCalcModel> value : groupList.values()) {
            // Groups of one row cannot be combined and are dropped. For example, keys A, A and B
            // return only the two A rows.
            if (value.size() > 1) {
                resultList.addAll(value);
            }
        }
        result.setResult(resultList);
        // An empty result gets the same error message as the early return above.
        if(resultList.size()==0){
            result.addErrorMessage(ResManager.loadKDString("暂无符合合并条件的排程单。", "PayScheServiceImpl_15", "tmc-psd-business", new Object[]{}));
        }
        return result;
    }

    @Override
    public PayScheProcessResult<Void> autoCombine(List<PayScheCalcModel> scheDataList) {
        // The unique calc properties are read from the stored configuration each time this method
        // runs.
        List<String> combineUniqueProps = PayScheConfigData.getUniqueCalcProps(PayScheConfigData.load());
        List<List<PayScheCalcModel>> waitCombineList = new ArrayList<>(scheDataList.size());

        // Only rows in scheduling status are grouped. They are grouped first by summary id and
        // then by unique properties, so rows under different summaries are never combined.
        Map<Long, List<PayScheCalcModel>> groupedScheDataList = scheDataList.stream().filter(o -> o.getScheStatus().equals(ScheStatusEnum.SCHEDULING.getValue()))
                .collect(Collectors.groupingBy(PayScheCalcModel::getSummaryId));

        for (List<PayScheCalcModel> groupedList : groupedScheDataList.values()) {
            Map<String, List<PayScheCalcModel>> groupedMap = groupedList.stream().collect(Collectors.groupingBy(o -> o.getGroupKey(combineUniqueProps)));
            for (List<PayScheCalcModel> scheList : groupedMap.values()) {
                // Groups of one row are skipped.
                if (scheList.size() > 1) {
                    waitCombineList.add(scheList);
                }
            }
        }
        for (List<PayScheCalcModel> waitCombineDataList : waitCombineList) {
            String combineNumber = null;
            if(null!=waitCombineDataList && !waitCombineDataList.isEmpty()){
                // A fresh batch number is generated for each group from the first row's
                // organization. It overwrites any batch number the rows already had.
                combineNumber = generateCombineNum(waitCombineDataList.get(0).getOrgId());
                for (PayScheCalcModel combineData : waitCombineDataList) {
                    combineData.setBatchnum(combineNumber);
                }
            }
        }
        // The result never carries errors. Rows are changed in place only through setBatchnum.
        return new PayScheProcessResult<>();
    }

    @Override
    public PayScheProcessResult<Boolean> checkCombine(List<PayScheCalcModel> scheDataList, boolean isSubmit) {
        PayScheProcessResult<Boolean> result = new PayScheProcessResult<>();
        // Reassigns the local variable to a filtered copy without null rows and virtual merged
        // rows. Later removals by the validators therefore change this copy, not the caller's
        // list.
        scheDataList = scheDataList.stream().filter(Objects::nonNull).filter(o -> !o.isArchiveMerger()).collect(Collectors.toList());
        validateFreeze(ResManager.loadKDString("合并", "PayScheProcessorHandler_10", "tmc-psd-business", new Object[0]), scheDataList, result);
        // Rows linked to head-pushed payment bills are removed from the copy and reported.
        validateCombineBotp(scheDataList,result);
        Map<String, List<PayScheCalcModel>> groupedListMap = scheDataList.stream().filter(o -> EmptyUtil.isNotEmpty(o.getBatchnum()))
                .collect(Collectors.groupingBy(PayScheCalcModel::getBatchnum));
        List<String> uniqueCalcProps = PayScheConfigData.getUniqueCalcProps(PayScheConfigData.load());
        boolean isLegal = true;
        for (Map.Entry<String, List<PayScheCalcModel>> entry : groupedListMap.entrySet()) {
            //当前批次号下的所有排程单
            List<PayScheCalcModel> value = entry.getValue();
            // Within one batch, rows are grouped by the configured unique properties. A batch
            // counts as consistent only when all its rows share one key.
            Map<String, List<PayScheCalcModel>> groupedDataMap = value.stream().collect(Collectors.groupingBy(o -> o.getGroupKey(uniqueCalcProps)));
            if (groupedDataMap.size() > 1) {
                isLegal = false;
            }
            // Keeps the largest group with more than one row. On a tie, max keeps the first group
            // that the map iteration yields. When every group has one row, the set is empty.
            Set<Long> remainIdList = groupedDataMap.values().stream().filter(o -> o.size() > 1).max(Comparator.comparingInt(List::size))
                    .orElseGet(ArrayList::new).stream().map(PayScheCalcModel::getScheId).collect(Collectors.toSet());
            // Rows outside the kept group lose their batch number. For example, keys A, A, A and B
            // clear only the B row, while keys A and B clear both rows.
            for (PayScheCalcModel calcModel : entry.getValue()) {
                if (!remainIdList.contains(calcModel.getScheId())) {
                    calcModel.setBatchnum(null);
                }
            }
        }
        // The result is false whenever any batch had more than one key, even though the extra rows
        // were already detached.
        result.setResult(isLegal);
        if (!isLegal) {
            result.addErrorMessage(ResManager.loadKDString("合并批次中存在不符合合并一致性字段的排程单，请处理。", "PayScheServiceImpl_16", "tmc-psd-business", new Object[]{}));
        }
        if (isSubmit) {
            //在提交时校验最后的合并数据 检查金额是否满足最后结果
            groupedListMap = scheDataList.stream().filter(o -> EmptyUtil.isNotEmpty(o.getBatchnum())).collect(Collectors.groupingBy(PayScheCalcModel::getBatchnum));
            // Collects the ids of settlement types whose settlementtype value is "1". The
            // zero-amount rule below uses them.
            DynamicObject[] settlementtypes = TmcDataServiceHelper.load("bd_settlementtype", "id", new QFilter[]{new QFilter("settlementtype", "=", "1")});
            List<Long> settlementtypeIdList = Arrays.stream(settlementtypes).map(v -> v.getLong("id")).collect(Collectors.toList());
            for (Map.Entry<String, List<PayScheCalcModel>> entry : groupedListMap.entrySet()) {
                String batchnum = entry.getKey();

                List<PayScheCalcModel> sameBatchnumModel = entry.getValue();
                // Sums schedule amount plus draft amount over the batch.
                BigDecimal sumCombineAmt = sameBatchnumModel.stream().map(v -> v.getScheAmt().add(v.getDraftBillAmt())).reduce(BigDecimal.ZERO, BigDecimal::add);
                if (sumCombineAmt.compareTo(BigDecimal.ZERO) == 0) {
                    //金额为0时 若存在排票金额或结算方式类别为1的数据则报错
                    long UnlegalCount = sameBatchnumModel.stream().filter(v -> v.getDraftBillAmt().compareTo(BigDecimal.ZERO) != 0 ||
                            settlementtypeIdList.contains(v.getSettleTypeId())).count();
                    // A batch with a zero total fails when any row has a non-zero draft amount or
                    // uses one of the settlement types collected above.
                    if (UnlegalCount != 0) {
                        result.setResult(false);
                        result.addErrorMessage(String.format(ResManager.loadKDString("合并批次号“%s”，合并排程金额为0，不支持排票，请修改后提交。", "PayScheServiceImpl_17", "tmc-psd-business", new Object[]{}), batchnum));
                    }
                } else if (sumCombineAmt.compareTo(BigDecimal.ZERO) < 0) {
                    // A negative total fails regardless of the draft details.
                    result.setResult(false);
                    result.addErrorMessage(String.format(ResManager.loadKDString("合并批次号“%s”合并排程金额小于0，请修改后提交。", "PayScheServiceImpl_18", "tmc-psd-business", new Object[]{}), batchnum));
                }
                //检查是否全额排程
                List<PayScheCalcModel> unAllScheData = sameBatchnumModel.stream().filter(v -> v.getScheBalance().compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toList());
                // Any row with a non-zero schedule balance means the batch is not fully scheduled.
                if (!CollectionUtils.isEmpty(unAllScheData)) {
                    result.setResult(false);
                    result.addErrorMessage(String.format(ResManager.loadKDString("合并批次号[%s]下付款排程单未全额排程，请修改后提交", "PayScheServiceImpl_19", "tmc-psd-business", new Object[]{}), batchnum));
                }
            }

            // 全额校验
            List<PayScheCalcModel> mergeDataList = scheDataList.parallelStream().filter(o ->
                    Objects.nonNull(o)
                            && o.isArchiveMerger()
                            && !o.isBillDibs()
            ).collect(Collectors.toList());

            Map<String, BigDecimal> batchScheAmount = PayScheduleHelper.getBatchApplyAmount(scheDataList);

            if (EmptyUtil.isNoEmpty(mergeDataList)) {
                Set<String> batchnumSet = new HashSet<>();
                mergeDataList.forEach(data -> {
                    String batchNum = data.getBatchnum();
                    BigDecimal applyAmt = data.getApplyAmt();
                    BigDecimal dealApplyAmt = batchScheAmount.get(batchNum);
                    if (dealApplyAmt != null) {
                        applyAmt = dealApplyAmt;
                    }
                    if (applyAmt.compareTo(data.getScheAmt().add(data.getDraftBillAmt())) != 0) {
                        batchnumSet.add(data.getBatchnum());
                    }
                });
                if (EmptyUtil.isNoEmpty(batchnumSet)) {
                    String numStr = batchnumSet.stream().collect(Collectors.joining(","));
                    logger.info("--- PayScheServiceImpl,fullAmountValidate: error numStr=", numStr);
                    String errormsg = String.format(ResManager.loadKDString("操作失败。合并批次号[%s]未全额排程，请修改后再提交。", "PayScheBillFullAmountValidator_0", "tmc-psd-business", new Object[]{}), numStr);
                    throw new KDBizException(errormsg);
                }
            }
        }
        return result;
    }

    private void validateCombineBotp(List<PayScheCalcModel> scheDataList ,PayScheProcessResult result){

        Map<Long, PayScheCalcModel> scheIdToScheMap = scheDataList.stream().collect(Collectors.toMap(PayScheCalcModel::getScheId,
                Function.identity(), (a, b) -> a));
        Set<PayScheCalcModel> errSet = new HashSet<>(10);
        QFilter scheIdFilter = new QFilter("id", "in", scheIdToScheMap.keySet());
        DynamicObjectCollection scheEntryList =
                QueryServiceHelper.query("psd_schedulebill","id, entrys.e_payid", new QFilter[]{scheIdFilter});
        Map<Long, Set<Long>> payIdToScheIdMap = new HashMap<>(scheEntryList.size());
        for(DynamicObject entry : scheEntryList){
            long scheId = entry.getLong("id");
            long payId = entry.getLong("entrys.e_payid");
            Set<Long> idSet = payIdToScheIdMap.computeIfAbsent(payId, o -> new HashSet<>());
            idSet.add(scheId);
        }
        // With no payment bills referenced there is nothing to check, and no payment bills are
        // loaded.
        if(payIdToScheIdMap.size()==0){
            return;
        }

        // Bills are returned only when their billhead_lk collection has rows.
        List<DynamicObject> headPushList = getHeadPushPayList(scheDataList, scheIdToScheMap.keySet(), payIdToScheIdMap.keySet());
        for (DynamicObject payBill : headPushList) {
            Long sourceBillId = payBill.getLong("sourcebillid");
            String sourceBillType = payBill.getString("sourcebilltype");
            long payId = payBill.getLong("id");
            Set<Long> currScheIdSet = payIdToScheIdMap.get(payId);
            for (Long scheId : currScheIdSet) {
                PayScheCalcModel scheModel = scheIdToScheMap.get(scheId);
                if (scheModel != null) {
                    String errMsg = ResManager.loadKDString("排程单“%1$s”对应的业务源单“类型：%2$s，ID：%3$s”非分录下推，合并失败。", "PayScheServiceImpl_41", "tmc-psd-business", new Object[0]);
                    // The message names the schedule number and the source bill type and id taken
                    // from the payment bill.
                    result.addErrorMessage(String.format(errMsg, scheModel.getScheNumber(),sourceBillType,String.valueOf(sourceBillId)));
                    errSet.add(scheModel);
                }
            }
        }
        // Removes all flagged rows from the list passed in. For checkCombine, that is its filtered
        // copy.
        scheDataList.removeAll(errSet);
    }

    private List<DynamicObject> getHeadPushPayList(List<PayScheCalcModel> scheDataList,Set<Long> scheIdSet,Set<Long> payIdSet) {
        List<DynamicObject> headPushList = new ArrayList<>();
        // Loads complete payment bill objects, because the billhead_lk collection is read from
        // each of them.
        DynamicObject[] payBillList = TmcDataServiceHelper.load(payIdSet.toArray(), EntityMetadataCache.getDataEntityType("cas_paybill"));
        for(DynamicObject payBill : payBillList){
            DynamicObjectCollection targetRows = payBill.getDynamicObjectCollection("billhead_lk");
            // A null or empty link collection means the bill was not pushed from a head, so it is
            // not returned.
            if(targetRows!=null && targetRows.size()>0){
                headPushList.add(payBill);
            }
        }
        return headPushList;
    }

    @Override
    public PayScheProcessResult<Tuple<Boolean, String>> manualCombine(List<PayScheCalcModel> scheDataList, String combineNum) {
        PayScheProcessResult<Tuple<Boolean, String>> result = new PayScheProcessResult<>();
        // Defaults to (false, null), meaning no confirmation is needed and there is no message.
        result.setResult(Tuple.create(false, null));
        validateFreeze(ResManager.loadKDString("合并", "PayScheProcessorHandler_21", "tmc-psd-business", new Object[0]), scheDataList, result);
        validateCombineBotp(scheDataList,result);
        //合并操作时排程中的才能操作
        validateStatus(scheDataList, ScheStatusEnum.SCHEDULING, result.getErrMsgList());
        // Returns early when the result no longer reports success after the freeze, link and
        // status checks.
        if (!result.isSuccess())
            return result;

        // At least two rows must remain after filtering.
        if (scheDataList.size() <= 1) {
            result.addErrorMessage(ResManager.loadKDString("请选择多条排程单进行合并。", "PayScheServiceImpl_20", "tmc-psd-business", new Object[]{}));
            return result;
        }
        // Collects the distinct non-empty batch numbers among the selected rows.
        Set<String> combineNumSet = scheDataList.stream().map(PayScheCalcModel::getBatchnum).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
        List<String> uniqueCalcProps = PayScheConfigData.getUniqueCalcProps(PayScheConfigData.load());
        List<String> combineCtlCalcProps = PayScheConfigData.getCombineCtlCalcProps(PayScheConfigData.load());
        // The source bill type is always added to the configured combine-control properties.
        combineCtlCalcProps.add("e_sourcebilltype");
        if (combineNumSet.size() > 1) {
            result.addErrorMessage(ResManager.loadKDString("合并批次号数量大于1, 请重新选择", "PayScheServiceImpl_21", "tmc-psd-business", new Object[]{}));
            return result;
        }
        DynamicObjectType calcEntryType = PayScheCalcModel.getCalcEntryType();
        //检测合并控制
        Map<String, List<PayScheCalcModel>> combineCtlGroupMap = scheDataList.stream().collect(Collectors.groupingBy(o -> o.getGroupKey(combineCtlCalcProps)));
        // Combine control is strict. Every control property must hold one value across all rows,
        // otherwise the combine is refused.
        if (combineCtlGroupMap.size() > 1) {
            Map<String, Set<Object>> combineCtlCntMap = new HashMap<>(combineCtlCalcProps.size());
            for (PayScheCalcModel scheData : scheDataList) {
                for (String combineCtlCalcProp : combineCtlCalcProps) {
                    Object val = scheData.getGroupVal(combineCtlCalcProp);
                    Set<Object> valSet = combineCtlCntMap.computeIfAbsent(combineCtlCalcProp, o -> new HashSet<>());
                    valSet.add(val);
                }
            }
            // Lists the display name of each control property that has more than one distinct
            // value. For example, two rows with different e_sourcebilltype values produce a
            // message naming only that field.
            List<String> illegalFields = combineCtlCntMap.entrySet().stream().filter(o -> o.getValue().size() > 1).map(Map.Entry::getKey)
                    .map(o -> calcEntryType.getProperty(o).getDisplayName().getLocaleValue()).collect(Collectors.toList());
            result.addErrorMessage(String.format(ResManager.loadKDString("合并控制校验：“%s”不一致。合并操作不允许。", "PayScheServiceImpl_46", "tmc-psd-business", new Object[]{}), String.join(",", illegalFields)));
            return result;
        }
        //检测合并一致性
        Map<String, List<PayScheCalcModel>> groupedMap = scheDataList.stream().collect(Collectors.groupingBy(o -> o.getGroupKey(uniqueCalcProps)));
        // A mismatch on the unique properties does not refuse the combine. It asks the caller to
        // confirm instead, and no batch number is assigned in this call.
        if (groupedMap.size() > 1) {
            Map<String, Set<Object>> fieldValCntMap = new HashMap<>(uniqueCalcProps.size());
            for (PayScheCalcModel scheData : scheDataList) {
                for (String uniqueCalcProp : uniqueCalcProps) {
                    Object val = scheData.getGroupVal(uniqueCalcProp);
                    Set<Object> valSet = fieldValCntMap.computeIfAbsent(uniqueCalcProp, o -> new HashSet<>());
                    valSet.add(val);
                }
            }
            List<String> illegalFields = fieldValCntMap.entrySet().stream().filter(o -> o.getValue().size() > 1).map(Map.Entry::getKey)
                    .map(o -> calcEntryType.getProperty(o).getDisplayName().getLocaleValue()).collect(Collectors.toList());
            // The tuple (true, message) names the differing fields for the confirmation prompt.
            result.setResult(Tuple.create(true,
                    String.format(ResManager.loadKDString("合并一致性字段“%s”不同，是否统一合并？", "PayScheServiceImpl_22", "tmc-psd-business", new Object[]{}), String.join(",", illegalFields))));
            result.setNeedConfirm(true);
        } else {
            // The batch number is the caller's number if given, otherwise the single existing
            // batch number among the rows, otherwise a newly generated one.
            if (combineNum == null) {
                if (combineNumSet.size() > 0) {
                    combineNum = combineNumSet.iterator().next();
                } else {
                    if (null != scheDataList && !scheDataList.isEmpty()) {
                        combineNum = generateCombineNum(scheDataList.get(0).getOrgId());
                    }
                }
            }
            for (PayScheCalcModel scheData : scheDataList) {
                scheData.setBatchnum(combineNum);
            }
        }
        return result;
    }

    @Override
    public PayScheProcessResult<Void> manualUniqueCombine(List<PayScheCalcModel> scheDataList, String combineNum) {
        // An empty selection is refused before uniqueCombine would read a first row.
        if (scheDataList.size() == 0) {
            PayScheProcessResult<Void> result = new PayScheProcessResult<>();
            result.addErrorMessage(ResManager.loadKDString("请选择排程单数据。", "PayScheServiceImpl_23", "tmc-psd-business", new Object[0]));
            return result;
        }
        // Picks any row that already has a batch number as the reference. Without one, the first
        // row is used.
        PayScheCalcModel combinedData = scheDataList.stream()
                .filter(o -> EmptyUtil.isNotEmpty(o.getBatchnum())).findAny().orElseGet(() -> null);
        if (combinedData == null) {
            combinedData = scheDataList.get(0);
        }
        return uniqueCombine(combinedData, scheDataList, combineNum);
    }

    @Override
    public PayScheProcessResult<Void> uniqueCombine(PayScheCalcModel uniqueData, List<PayScheCalcModel> scheDataList, String combineNum) {
        PayScheProcessResult<Void> result = new PayScheProcessResult<>();
        // A caller-supplied number takes precedence over the reference row's batch number.
        if(combineNum==null){
            combineNum = uniqueData.getBatchnum();
        }
        // Head-pushed rows are removed and reported, but the remaining rows are still combined in
        // the same call.
        validateCombineBotp(scheDataList,result);
        // When the reference row has no batch number, a new number is generated, replacing any
        // combineNum the caller passed.
        if (EmptyUtil.isEmpty(uniqueData.getBatchnum())) {
            combineNum = generateCombineNum(uniqueData.getOrgId());
        }
        List<String> combineUniqueProps = PayScheConfigData.getUniqueCalcProps(PayScheConfigData.load());
        for (PayScheCalcModel scheData : scheDataList) {
            for (String uniqueProp : combineUniqueProps) {
                // Copies each unique property value from the reference row, so every row ends up
                // with the same key for those properties.
                scheData.setCalcPropVal(uniqueProp, uniqueData.getCalcPropVal(uniqueProp));
                scheData.setBatchnum(combineNum);
            }
        }
        return result;
    }

    @Override
    public PayScheProcessResult<Void> cancelCombine(List<PayScheCalcModel> scheDataList, List<Long> scheIdList) {
        PayScheProcessResult result = new PayScheProcessResult<>();
        Set<Long> scheIdSet = new HashSet<>(scheIdList);
        // Frozen rows are removed first, so selected frozen rows keep their batch number.
        validateFreeze(ResManager.loadKDString("取消合并", "PayScheProcessorHandler_18", "tmc-psd-business", new Object[0]), scheDataList, result);
        // 对选中的排程单 批次号 置为null
        for (PayScheCalcModel data : scheDataList) {
            // Clears the batch number of each selected row.
            if (scheIdSet.contains(data.getScheId())) {
                data.setBatchnum(null);
            }
        }
        //处理合并后 只剩下1条的数据
        // 找到批次号不为空且只剩1条数据的排程单，批次置为null
        Map<String, List<PayScheCalcModel>> combineGroupMap = scheDataList.stream().filter(o -> EmptyUtil.isNotEmpty(o.getBatchnum()))
                .filter( o -> !o.isArchiveMerger())
                .collect(Collectors.groupingBy(PayScheCalcModel::getBatchnum));
        // A batch left with one real row is dissolved, and virtual merged rows are not counted.
        // For example, if batch B had rows 1, 2 and 3 and rows 1 and 2 were cancelled, row 3 is
        // cleared too.
        for (List<PayScheCalcModel> groupedList : combineGroupMap.values()) {
            if (groupedList.size() == 1) {
                groupedList.get(0).setBatchnum(null);
            }
        }
        return result;
    }

    @Override
    public PayScheProcessResult<Void> cleanField(List<PayScheCalcModel> scheduleDataList, PayScheProcessorInfo processorInfo) {
        // Each row's draft and pledge fields are reset, and its draft locks are released when the
        // processor has a lock page id.
        for (PayScheCalcModel psc : scheduleDataList) {
            cleanFiledValues(psc, processorInfo);
        }
        return new PayScheProcessResult<>();
    }

    @Override
    public PayScheProcessResult<Void> removeCombine(List<PayScheCalcModel> scheDataList, List<Long> scheIdList) {
        PayScheProcessResult<Void> result = new PayScheProcessResult<>();
        for (PayScheCalcModel scheData : scheDataList) {
            // Selected rows that still carry a batch number cannot be removed, and each one adds a
            // message.
            if (scheIdList.contains(scheData.getScheId()) && EmptyUtil.isNotEmpty(scheData.getBatchnum())) {
                result.addErrorMessage(String.format(ResManager.loadKDString("已合并排程单“%s”无法移除。", "PayScheServiceImpl_24", "tmc-psd-business", new Object[0]), scheData.getScheNumber()));
            }
        }
        // Only selected rows without a batch number are marked for deletion. This method does not
        // change scheDataList; the deletion list goes back through the result.
        List<PayScheCalcModel> waitRemoveList = scheDataList.stream()
                .filter(o -> EmptyUtil.isEmpty(o.getBatchnum()) && scheIdList.contains(o.getScheId())).collect(Collectors.toList());
        // When every row would be removed, the result asks for a reload.
        if (scheDataList.size() == waitRemoveList.size()) {
            result.setReload(true);
        }
        result.setNeedDeleteDataList(waitRemoveList);
        return result;
    }

    @Override
    public PayScheProcessResult<PayScheCalcModel> createSplitOriginData(PayScheCalcModel originData) {
        // Clones the row and resets summary id, all amounts and creation time. Unlike
        // createSplitData, it keeps the schedule number and sets no split link.
        PayScheCalcModel originSplitData = originData.cloneBean();
        originSplitData.setSummaryId(0L);
        originSplitData.setApplyAmt(BigDecimal.ZERO);
        originSplitData.setScheAmt(BigDecimal.ZERO);
        originSplitData.setDraftBillAmt(BigDecimal.ZERO);
        originSplitData.setScheBalance(BigDecimal.ZERO);
        originSplitData.setCreateTime(new Date());
        return new PayScheProcessResult<>(originSplitData);
    }

    @Override
    public PayScheProcessResult<Boolean> checkSplit(PayScheCalcModel originData) {
        PayScheProcessResult<Boolean> result = new PayScheProcessResult<>();
        // Wraps the row in a mutable list because the validators remove failing rows from it.
        List<PayScheCalcModel> needValidList = new ArrayList<>(Collections.singletonList(originData));
        validateFreeze(ResManager.loadKDString("拆分", "PayScheProcessorHandler_09", "tmc-psd-business", new Object[0]), needValidList, result);
        validateAmtIsZero(needValidList, result.getErrMsgList());
        validateStatus(needValidList, ScheStatusEnum.SCHEDULING, result.getErrMsgList());
        // The result is true only when freeze, zero-amount and status checks all passed for the
        // one row.
        result.setResult(result.isSuccess());
        return result;
    }

    @Override
    public PayScheProcessResult<PayScheCalcModel> split(PayScheCalcModel originData) {
        // With no amount given, the split row's apply amount is zero.
        return split(originData, null);
    }

    @Override
    public PayScheProcessResult<PayScheCalcModel> split(PayScheCalcModel originData, BigDecimal splitAmt) {
        PayScheCalcModel splitData = createSplitData(originData, splitAmt);
        // The split row gets a new database id and is marked as new data.
        fillNewScheDataIdInfo(Collections.singletonList(splitData));
        return new PayScheProcessResult<>(splitData);
    }

    @Override
    public PayScheProcessResult<Void> freeze(List<PayScheCalcModel> scheDataList, String pageId) {

        PayScheProcessResult<Void> result = new PayScheProcessResult<>();

        // Removes rows that are already frozen or not in scheduling status before any draft is
        // touched.
        validateFreezeCheck(scheDataList, result);

        // Collects the draft ids of the rows being frozen. The catch block uses the same list to
        // reverse the lock change.
        List<Long> lockDraftInfoIds = new ArrayList<>(16);

        try {
            if (scheDataList.size() > 0) {
                // Only rows with a non-empty draft list add ids.
                scheDataList.stream().forEach(model->{
                    List<Long> draftBillIds = model.getDraftBillIds();
                    if(draftBillIds!=null && 0 < draftBillIds.size()){
                        lockDraftInfoIds.addAll(model.getDraftBillIds());
                    }
                });
                if (lockDraftInfoIds.size() > 0) {
                    logger.info("当前已锁定的票据为： " + LoggerPrintHelper.printObjectLoggerByToString(lockDraftInfoIds));
                    // Passes the collected ids in the first position, the same position
                    // updateScheData uses for a row's previous draft ids.
                    PayScheHelper.changeDraftLockCache(lockDraftInfoIds, null, pageId);
                    logger.info("释放票据成功");
                }
                // Frozen rows give up their drafts and are marked ManualFrozen, which is the only
                // frozen state thaw accepts.
                scheDataList.stream().filter(Objects::nonNull).forEach(model->{
                    model.setDraftBillIds(new ArrayList<>(0));
                    model.setFreezeStatus(FreezeStatusEnum.ManualFrozen.getValue());
                });

                logger.info("冻结成功");
            }
        }
        catch (Exception e) {
            // On any exception in the try block, the lock change is retried with the ids in the
            // second position to reverse it. Rows already marked frozen before the failure stay
            // marked.
            try{
                if (lockDraftInfoIds.size() > 0) {
                    result.addErrorMessage(ResManager.loadKDString("冻结操作释放票据失败。", "PayScheServiceImpl_40", "tmc-psd-business", new Object[]{}));
                    // Called only when ids were collected. Its own failure adds a second message.
                    PayScheHelper.changeDraftLockCache(null, lockDraftInfoIds, pageId);
                }
                logger.error("非票据释放问题 --> 排查。");
            }
            catch (Exception e1){
                logger.error("Freeze OPs rollback error: " + e1);
                result.addErrorMessage(ResManager.loadKDString("冻结操作回滚锁定票据失败。", "PayScheServiceImpl_39", "tmc-psd-business", new Object[]{}));
            }
            finally {
                // Always clears the collected ids, whether or not the rollback succeeded.
                lockDraftInfoIds.clear();
            }
            logger.info(String.format("Release DraftNos error：%s", LoggerPrintHelper.printObjectLoggerByJSON(e)));
        }

        return result;
    }

    private void validateFreezeCheck(List<PayScheCalcModel> scheDataList, PayScheProcessResult<Void> result) {
        // Null or blank freeze status counts as unfrozen here, unlike validateFreeze, where only
        // the exact UnFrozen value passes.
        List<PayScheCalcModel> frozenDataList = scheDataList.stream().filter(model -> {
            String freezeStatus = model.getFreezeStatus();
            return null != freezeStatus && !freezeStatus.trim().equals("") && !FreezeStatusEnum.UnFrozen.getValue().equals(freezeStatus);
        }).collect(Collectors.toList());

        scheDataList.removeAll(frozenDataList);

        for (PayScheCalcModel payScheCalcModel : frozenDataList) {
            result.addErrorMessage(String.format(ResManager.loadKDString("%s：只有未冻结的付款排程单才能进行冻结。", "PayScheServiceImpl_25", "tmc-psd-business", new Object[0])
                                               , payScheCalcModel.getScheNumber()));
        }

        // After frozen rows are gone, any row not in scheduling status is removed and reported as
        // well.
        List<PayScheCalcModel> notSchedulingList = scheDataList.stream().filter(model -> {
            String scheStatus = model.getScheStatus();
            return !ScheStatusEnum.SCHEDULING.getValue().equals(scheStatus);
        }).collect(Collectors.toList());

        scheDataList.removeAll(notSchedulingList);

        for (PayScheCalcModel payScheCalcModel : notSchedulingList) {
            result.addErrorMessage(String.format(ResManager.loadKDString("%s：只有处于排程中的付款排程单才能被冻结。", "PayScheServiceImpl_26", "tmc-psd-business", new Object[0])
                                               , payScheCalcModel.getScheNumber()));
        }
    }

    @Override
    public PayScheProcessResult<Void> thaw(List<PayScheCalcModel> scheDataList) {
        PayScheProcessResult<Void> result = new PayScheProcessResult<>();
        for (PayScheCalcModel scheData : scheDataList) {
            String freezeStatus = scheData.getFreezeStatus();
            // Rows with a null or blank status, or with ManualFrozen, are set to UnFrozen. Any
            // other status is reported, and the row stays in the list unchanged.
            if (null != freezeStatus && !freezeStatus.trim().equals("") && !FreezeStatusEnum.ManualFrozen.getValue().equals(freezeStatus)) {
                result.addErrorMessage(String.format(ResManager.loadKDString("%s: 仅支持手工冻结的付款排程单解冻。", "PayScheServiceImpl_27", "tmc-psd-business", new Object[0]),
                        scheData.getScheNumber()));
            } else {
                scheData.setFreezeStatus(FreezeStatusEnum.UnFrozen.getValue());
            }
        }
        return result;
    }

    @Override
    public PayScheProcessResult<Void> updateTransferAmt(List<PayScheDraftInfo> payScheDraftInfos, List<PayScheCalcModel> scheDataList, Map<Long, BigDecimal> schDraftAmounts) {
        PayScheProcessResult<Void> result = new PayScheProcessResult<>();
        // For each incoming draft, every draft info with the same draft id on any row gets that
        // transfer amount, so a draft shared by rows is updated everywhere.
        for (PayScheDraftInfo payScheDraftInfo : payScheDraftInfos) {
            Long draftId = payScheDraftInfo.getDraftId();
            scheDataList.stream()
                    .map(o -> o.getPayScheDraftInfos())
                    .flatMap(Collection::stream)
                    .filter(o -> o.getDraftId().compareTo(draftId) == 0)
                    .forEach(o -> o.setTransferAmt(payScheDraftInfo.getTransferAmt()));
        }
        // Draft amounts are then recalculated per scheId from the caller's map and capped by each
        // row's remaining balance.
        setDraftAmounts(scheDataList, schDraftAmounts);
        return result;

    }


    public < T > void validateFreeze(String opName, List<PayScheCalcModel> scheDataList, PayScheProcessResult< T > result) {
        // 过滤获取 已冻结的数据
        List<PayScheCalcModel> freezeDataLst = scheDataList.stream().filter(o -> {
            // Only the exact UnFrozen value passes. A null freeze status is treated as frozen, so
            // the row is removed.
            boolean freeze = true;
            String freezeStatus = o.getFreezeStatus();
            if (FreezeStatusEnum.UnFrozen.getValue().equals(freezeStatus))
                freeze = false;
            return freeze;
        }).collect(Collectors.toList());
        // 移除
        scheDataList.removeAll(freezeDataLst);
        //已冻结的数据不能操作。
        for (PayScheCalcModel model : freezeDataLst) {
            // The message has the form "schedule number: message".
            String errorMsg = String.format("%s: %s", model.getScheNumber(),
                    String.format(ResManager.loadKDString("冻结数据不允许该操作。", "PayScheServiceImpl_28", "tmc-psd-business", new Object[0]))
            );
            result.getErrMsgList().add(errorMsg);
        }
    }

    private PayScheCalcModel createSplitData(PayScheCalcModel originData, BigDecimal splitAmt) {
        PayScheCalcModel splitData = originData.cloneBean();
        // The split row is detached from its summary and linked to its origin through split id and
        // split number.
        splitData.setSummaryId(0L);
        splitData.setSplitId(originData.getScheId());
        splitData.setSplitno(originData.getScheNumber());
        // 申请金额取拆分金额
        splitData.setApplyAmt(ObjectUtils.defaultIfNull(splitAmt, BigDecimal.ZERO));
        // 将付款和排票相关金额置0
        splitData.setScheAmt(BigDecimal.ZERO);
        // Only the apply amount carries the split amount. Schedule amount, draft amount and
        // balance start at zero.
        splitData.setDraftBillAmt(BigDecimal.ZERO);
        splitData.setScheBalance(BigDecimal.ZERO);
        //重置时间
        splitData.setCreateTime(new Date());
        // 生成编号
        MainEntityType scheBillEntityType = EntityMetadataCache.getDataEntityType("psd_schedulebill");
        // Loads the stored origin bill by scheId, and the code rule uses it to generate the new
        // number for the origin's organization.
        DynamicObject originDataDy = TmcDataServiceHelper.loadSingle(originData.getScheId(), scheBillEntityType);
        String number = CodeRuleHelper.generateNumber("psd_schedulebill", originDataDy, originData.getOrgId().toString(), "");
        // The split row gets its own number instead of the cloned origin number.
        splitData.setScheNumber(number);
        return splitData;
    }


    @Override
    public PayScheProcessResult<List<Long>> batchUpdateScheData(List<PayScheCalcModel> oldScheDataList,
                                                                List<PayScheCalcModel> newScheDataList,
                                                                PayScheProcessorInfo processorInfo, String pageId, BigDecimal draftTransAmounts) {

        // Virtual merged rows are updated first, because their accepted values are then pushed
        // down to the real rows of the same batch.
        List<PayScheCalcModel> upVirtMegerLst = oldScheDataList.stream().filter(PayScheCalcModel::isArchiveMerger).collect(Collectors.toList());
        // Only the virtual rows are passed to updateScheData as the old list, together with the
        // whole new list.
        List<PayScheCalcModel> upTruePaySches = oldScheDataList.stream().filter(o -> !o.isArchiveMerger()).collect(Collectors.toList());

        // 1.优先更新虚拟排程单
        PayScheProcessResult<List<Long>> virResult = this.updateScheData(upVirtMegerLst, newScheDataList, processorInfo, pageId, draftTransAmounts);

        // 2.更新成功后真实数据匹配与虚拟分录排程单 批次号相同的更新数据
        List<Long> revertIds = virResult.getResult();
        // Keeps the new rows that were not reverted by updateScheData.
        List<PayScheCalcModel> upSucceedVirtPayScheLst = newScheDataList.stream().filter(o -> !revertIds.contains(o.getScheId())).collect(Collectors.toList());
        // Values are propagated only when the virtual update reported success.
        if (virResult.isSuccess()) {
            //1.需要覆盖的字段
            List<String> replaceProps = new ArrayList<>(10);
            // Fields copied from the merged row to each real row of its batch. Amounts are
            // excluded here and split separately by scheduleAmountDraft.
            replaceProps.add("e_expectdate");// 预计付款日期
            replaceProps.add("e_acctbank");// 资金账户
            replaceProps.add("e_draftpaymethod");//排票方式
            replaceProps.add("e_draftsettletype");//票据结算方式
            replaceProps.add("e_draftpaychannel");// 票据支付渠道
            replaceProps.add("e_limitbank");// 限制背书标识
            replaceProps.add("e_draftno");//票据号码
            replaceProps.add("e_isbilldibs");//票据抵押
            replaceProps.add("e_dibsbalance");//剩余抵押金额
            replaceProps.add("e_itempayee");//实际收款人
            replaceProps.add("e_itempayeetype");//实际收款人类型
            replaceProps.add("e_draftpayacct");//票据支付账号
            replaceProps.add("e_exchangerate");//汇率
            replaceProps.add("e_businesstype");//域外业务类型
            replaceProps.add("e_institutioncode");// 机构编号
            replaceProps.add("e_institutionname");// 资金机构名称
            replaceProps.add("e_lcarrival");// 信用证到证日期
            for (PayScheCalcModel newScheData : upSucceedVirtPayScheLst) {
                // Real rows are matched by equal batch number, so every real row here is expected
                // to carry one.
                List<PayScheCalcModel> needDealTurePaySches = upTruePaySches.stream().filter(o -> o.getBatchnum().equals(newScheData.getBatchnum())).collect(Collectors.toList());
                if(EmptyUtil.isNoEmpty(needDealTurePaySches)){
                    for (PayScheCalcModel upTruePaySch : needDealTurePaySches) {
                        // Field copying happens only when the updated row is a virtual merged row.
                        if(newScheData.isArchiveMerger()){
                            upTruePaySch.updateData(newScheData,replaceProps);
                        }
                    }
                    // Splits the merged row's schedule and draft amounts across the matched real
                    // rows.
                    scheduleAmountDraft(newScheData, needDealTurePaySches);
                }
            }
        }
        Map<Long, PayScheCalcModel> oldScheDataMapById = oldScheDataList.stream().collect(Collectors.toMap(PayScheCalcModel::getScheId, o -> o));
        cleanDibsInfo(processorInfo, upTruePaySches, oldScheDataMapById);
        // Rebuilds draft info for the real rows, which now share the merged row's draft ids.
        initDraftInfo(upTruePaySches, pageId);
        return virResult;

    }

    @Override
    public PayScheProcessResult<List<Long>> updateScheData(List<PayScheCalcModel> oldScheDataList,
                                                           List<PayScheCalcModel> newScheDataList,
                                                           PayScheProcessorInfo processorInfo, String pageId, BigDecimal draftTransAmounts) {
        PayScheProcessResult<List<Long>> result = new PayScheProcessResult<>();
        // Collectors.toMap throws if two old rows share a scheId.
        Map<Long, PayScheCalcModel> oldScheDataMapById = oldScheDataList.stream().collect(Collectors.toMap(PayScheCalcModel::getScheId, o -> o));
        List<PayScheCalcModel> needRevertDataList = new ArrayList<>();
        // Loads each distinct settlement type once. The map gives the settlementtype code used to
        // choose the account type below.
        List<Long> settleTypeIdList = newScheDataList.stream().map(PayScheCalcModel::getSettleTypeId).distinct().collect(Collectors.toList());
        DynamicObject[] setTypes = TmcDataServiceHelper.load(settleTypeIdList.toArray(), MetadataServiceHelper.getDataEntityType("bd_settlementtype"));
        Map<Long, String> settypeMap = Arrays.stream(setTypes).collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getString("settlementtype")));

        Map<Long, Integer> scaleMap = TmcAmountHelper.getScaleMap(newScheDataList.stream().map(PayScheCalcModel::getCurrencyId).collect(Collectors.toSet()));
        // Set when any row changes payment currency. It feeds the reload decision at the end.
        boolean isCurrencyChanged = false;
        // 取下原抵押的票据
        cleanDibsInfo(processorInfo, newScheDataList, oldScheDataMapById);
        for (PayScheCalcModel newScheData : newScheDataList) {

            Integer scale = scaleMap.getOrDefault(newScheData.getCurrencyId(), 0);
            // Rows without an id are skipped. They are neither validated nor reported.
            if (EmptyUtil.isEmpty(newScheData.getScheId())) {
                continue;
            }
            PayScheCalcModel oldScheData = oldScheDataMapById.get(newScheData.getScheId());

            //1.获取当前数据的币种  排程金额和开票金额之和不能大于申请金额
            boolean amtErr = (newScheData.getScheAmt().add(newScheData.getDraftBillAmt())).abs().compareTo(newScheData.getActualApplyAmt(scale).abs()) > 0;
            // Rejected when |schedule + draft| is greater than |actual apply amount|. For example,
            // apply 100, schedule 60 and draft 50 give 110 > 100, so the row is reverted.
            if (amtErr) {
                if (kd.bos.util.StringUtils.isNotEmpty(newScheData.getScheNumber())) {
                    result.addErrorMessage(String.format(ResManager.loadKDString("%s：排款金额与排票金额之和不能大于申请金额", "PayScheServiceImpl_1", "tmc-psd-business", new Object[0]), newScheData.getScheNumber()));
                } else {
                    result.addErrorMessage(ResManager.loadKDString("排款金额与排票金额之和不能大于申请金额", "PayScheServiceImpl_45", "tmc-psd-business", new Object[0]));
                }
                needRevertDataList.add(newScheData);
                continue;
            }
            // 2.正负值
            if (newScheData.getApplyAmt().multiply(newScheData.getScheAmt()).compareTo(BigDecimal.ZERO) < 0 ||
                    newScheData.getApplyAmt().multiply(newScheData.getDraftBillAmt()).compareTo(BigDecimal.ZERO) < 0) {
                // A negative product means opposite signs. For example, apply -100 with schedule
                // 20 gives -2000, which is rejected; a zero amount passes.
                result.addErrorMessage(String.format(ResManager.loadKDString("%s：排款或排票金额不能与申请金额符号相反", "PayScheServiceImpl_29", "tmc-psd-business", new Object[0]), newScheData.getScheNumber()));
                needRevertDataList.add(newScheData);
                continue;
            }

            // 2.对汇率进行校验,汇率不为0
            BigDecimal exchangerate = newScheData.getExchangerate();
            // A null or zero exchange rate rejects the row.
            if (EmptyUtil.isEmpty(exchangerate) || exchangerate.compareTo(BigDecimal.ZERO) == 0) {
                result.addErrorMessage(String.format(ResManager.loadKDString("%s：兑换汇率不能为空。", "PayScheServiceImpl_11", "tmc-psd-business", new Object[0]), newScheData.getScheNumber()));
                needRevertDataList.add(newScheData);
                continue;
            }

            // Captured before the clearing steps below. The draft-amount branch further down reads
            // this local list, not the row's current ids.
            List<Long> draftBillIds = newScheData.getDraftBillIds();
            String draftPayMethod = newScheData.getDraftPayMethod();

            // For draft payment with drafts chosen, the total of the cdm_payablebill amounts must
            // equal the draft amount exactly. For example, drafts of 30 and 20 against a draft
            // amount of 45 are rejected.
            if (DraftPayTypeEnum.DRAFTPAY.getValue().equals(draftPayMethod) && !CollectionUtils.isEmpty(draftBillIds)) {
                DynamicObjectCollection query = QueryServiceHelper.query("cdm_payablebill", "amount", new QFilter[]{new QFilter("id", "in", draftBillIds)});

                BigDecimal queryAmt = query.stream().map(dy -> dy.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                if (queryAmt.compareTo(newScheData.getDraftBillAmt()) != 0) {
                    result.addErrorMessage(String.format(ResManager.loadKDString("%s：开票付款不允许有差额，请调整排票金额或重新选择票据，确保所选票据子票包金额之和与排票金额相等。", "PayScheServiceImpl_36", "tmc-psd-business", new Object[]{}), newScheData.getScheNumber()));
                    needRevertDataList.add(newScheData);
                    continue;
                }
            }
            Long currencyId = newScheData.getCurrencyId();
            // A null or zero payment currency rejects the row.
            if (null == currencyId || currencyId == 0) {
                result.addErrorMessage(String.format(ResManager.loadKDString("%s：付款币种不可为空。", "PayScheServiceImpl_12", "tmc-psd-business", new Object[0]), newScheData.getScheNumber()));
                needRevertDataList.add(newScheData);
                continue;
            }
            // A rate that differs from the old row counts as a manual edit, which blocks automatic
            // recalculation below.
            boolean exchangeRateChanged = oldScheData.getExchangerate().compareTo(exchangerate) != 0;
            boolean currencyChanged = !oldScheData.getCurrencyId().equals(currencyId);
            // 4.判断兑换汇率 币种 以及预计日期是否符合条件
            // 期望付款日期相差的话 也重新取下汇率
            boolean expectedDataChanged =
                    (newScheData.getExpectDate() == null && oldScheData.getExpectDate() != null) ||
                            (newScheData.getExpectDate() != null && oldScheData.getExpectDate() == null) ||
                            (newScheData.getExpectDate() != null && oldScheData.getExpectDate() != null
                                    && oldScheData.getExpectDate().compareTo(newScheData.getExpectDate()) != 0);

            // expectedDataChanged is true when exactly one date is null or both exist and differ.
            // A rate is needed when the payment currency differs from the apply currency or the
            // currency was changed.
            boolean isNeedCalcRate = !currencyId.equals(newScheData.getApplyCurrencyId()) || currencyChanged;
            Long exratetable = newScheData.getExratetable();
            if (EmptyUtil.isEmpty(exratetable)) {
                result.addErrorMessage(String.format(ResManager.loadKDString("%s：兑换汇率表不能为空", "PayScheServiceImpl_10", "tmc-psd-business", new Object[0]), newScheData.getScheNumber()));
                needRevertDataList.add(newScheData);
                continue;
            }

            // Compares the rate tables of the old and new row. A changed table is one of the
            // triggers for fetching a new rate.
            boolean exchangeRateTableChanged = oldScheData.getExratetable().compareTo(exratetable) != 0;
            // A currency change zeroes both amounts, because they were entered in the previous
            // currency.
            if (currencyChanged) {
                isCurrencyChanged = true;
                newScheData.setScheAmt(BigDecimal.ZERO);
                newScheData.setDraftBillAmt(BigDecimal.ZERO);
            }
            //手动修改的汇率不进行重新计算
            if (!exchangeRateChanged && isNeedCalcRate && (currencyChanged || expectedDataChanged || exchangeRateTableChanged)) {
                // The rate is recalculated only when it was not edited by hand and currency,
                // expected date or rate table changed. Equal currencies give 1; otherwise the rate
                // from apply currency to payment currency is looked up in the table on the
                // expected date.
                BigDecimal exchangeRate;
                if (newScheData.getApplyCurrencyId() != null && newScheData.getApplyCurrencyId().equals(currencyId)) {
                    exchangeRate = BigDecimal.ONE;
                } else {
                    exchangeRate = BaseDataServiceHelper.getExchangeRate(exratetable, newScheData.getApplyCurrencyId(), currencyId, newScheData.getExpectDate());
                }
                if (null == exchangeRate || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                    result.addErrorMessage(String.format(ResManager.loadKDString("%s：找不到对应的汇率。请先维护汇率，再进行异币种排款。", "PayScheServiceImpl_6", "tmc-psd-business", new Object[0]), newScheData.getScheNumber()));
                    needRevertDataList.add(newScheData);
                    continue;
                } else {
                    newScheData.setExchangerate(exchangeRate);
                }
            }
            // 判断预计付款日期是否为空
            if (expectedDataChanged) {
                // The date is checked only when it changed. A null date is rejected, and with a
                // period type the date must lie within the processor's start and end dates, both
                // inclusive.
                Date expectDate = newScheData.getExpectDate();
                if (expectDate == null) {
                    result.addErrorMessage(String.format(ResManager.loadKDString("%s：排程付款日期不能为空", "PayScheServiceImpl_30", "tmc-psd-business", new Object[0]), newScheData.getScheNumber()));
                    needRevertDataList.add(newScheData);
                    continue;
                } else if (processorInfo.getPeriodTypeId() != null) {
                    // 判断日期是否在有效起始日期之间
                    if (expectDate.compareTo(processorInfo.getStartDate()) < 0 || expectDate.compareTo(processorInfo.getEndDate()) > 0) {
                        result.addErrorMessage(String.format(ResManager.loadKDString("%s：排程付款日期应在排程开始与结束日期范围内。", "PayScheServiceImpl_31", "tmc-psd-business", new Object[0]), newScheData.getScheNumber()));
                        needRevertDataList.add(newScheData);
                        continue;
                    }
                }
            }
            // 判断结算方式
            if ((null == oldScheData && null != newScheData) || !Objects.equals(newScheData.getSettleTypeId(), oldScheData.getSettleTypeId())) {
                if (null == newScheData.getSettleTypeId() || newScheData.getSettleTypeId() == 0) {
                    newScheData.setAcctBankType(null);
                    newScheData.setAcctBankId(null);
                }
                else if(settypeMap.containsKey(newScheData.getSettleTypeId())){
                    String settlementTypeStr = settypeMap.get(newScheData.getSettleTypeId());
                    if (SettleMentTypeEnum.CASH.getValue().equals(settlementTypeStr)) {
                        newScheData.setAcctBankType("cas_accountcash");
                    } else {
                        newScheData.setAcctBankType("bd_accountbanks");
                    }

                    if (SettleMentTypeEnum.PROMISSORY.getValue().equals(settlementTypeStr)) {
                        //结算方式为银票 支付渠道默认为柜面
                        newScheData.setPayChannel(PayChannelEnum.COUNTER.getValue());
                    }
                }
            }
            // 换了币种  需要把之前选的票据去掉
            if ((null == oldScheData && null != newScheData) || EmptyUtil.isEmpty(newScheData.getCurrencyId())
                    || EmptyUtil.isEmpty(newScheData.getApplyCurrencyId())
                    || newScheData.getCurrencyId().compareTo(newScheData.getApplyCurrencyId()) != 0) {
                // Drafts are dropped when either currency is missing or payment and apply currency
                // differ.
                newScheData.setDraftBillIds(null);
            }
            // A changed draft payment method drops the chosen drafts.
            if ((null == oldScheData && null != newScheData) || !Objects.equals(draftPayMethod, oldScheData.getDraftPayMethod())) {
                newScheData.setDraftBillIds(null);
                // When switching to DRAFTBOOK, the draft settlement type is cleared if the old
                // one's category is PROMISSORY or CHECK.
                if (DraftPayTypeEnum.DRAFTBOOK.getValue().equals(draftPayMethod) && oldScheData != null) {
                    Long oldDraftSettleTypeId = oldScheData.getDraftSettleTypeId();
                    if (null != oldDraftSettleTypeId) {
                        DynamicObject settlementTypeObj = TmcDataServiceHelper.loadSingle(oldDraftSettleTypeId, "bd_settlementtype");
                        String settlementType = Optional.ofNullable(settlementTypeObj).map(o -> o.getString("settlementtype")).orElseGet(() -> null);
                        // Anonymous list holding the two settlement categories that trigger
                        // clearing.
                        List<String> draftSettleTypeLst = new ArrayList<String>(2) {{
                            add(SettleMentTypeEnum.PROMISSORY.getValue());//银票
                            add(SettleMentTypeEnum.CHECK.getValue());// 支票
                        }};
                        // 当票据结算方式为银票或支票时，清空排票结算方式
                        if (null != settlementType && draftSettleTypeLst.contains(settlementType)) {
                            newScheData.setDraftSettleTypeId(null);
                        }
                    }
                }
            }
            // A changed draft settlement type also drops the chosen drafts.
            if ((null == oldScheData && null != newScheData) || !Objects.equals(newScheData.getDraftSettleTypeId(), oldScheData.getDraftSettleTypeId())) {
                newScheData.setDraftBillIds(null);
            }

            // Based on the drafts the row arrived with, captured at the start of the loop.
            if (!CollectionUtils.isEmpty(draftBillIds)){
                // 自动排程时票据金额赋值已经获取，直接赋值
                if (draftTransAmounts != null) {
                    // A precomputed transfer amount from the caller is used as is.
                    newScheData.setDraftBillAmt(draftTransAmounts);
                } else {
                    // Otherwise the old row's draft transfer total is used, or its draft amount
                    // when it has no draft infos. The total is capped at apply minus schedule. For
                    // example, apply 100 and schedule 70 leave 30, so old drafts of 50 give 30 and
                    // old drafts of 20 give 20.
                    BigDecimal draftAmt = getTransAmount(oldScheData);
                    // 用原票据金额与修改后的剩余差额比较来确定排票金额
                    BigDecimal balance = newScheData.getApplyAmt().subtract(newScheData.getScheAmt());
                    BigDecimal setDraftAmt = BigDecimal.ZERO;
                    // 如果票据金额大于剩余差额 设置票据的金额 未大于差额 设置给的金额
                    if (draftAmt.compareTo(balance) > 0) {
                        setDraftAmt = balance;
                    } else {
                        setDraftAmt = draftAmt;
                    }
                    newScheData.setDraftBillAmt(setDraftAmt);
                }
            }
            // Runs after the draft amount above, so for pledged rows it overrides both amounts.
            addDibsInfo(newScheData, draftBillIds);

            //校验金额控制
            boolean isMoreThanApplyAmount = newScheData.isNegativeBalance(scale);
            // Adds an error but, unlike the first amount check, does not add the row to the revert
            // list.
            if (isMoreThanApplyAmount) {
                result.addErrorMessage(String.format(ResManager.loadKDString("%s：排款金额与排票金额之和不能大于申请金额", "PayScheServiceImpl_1", "tmc-psd-business", new Object[0]), newScheData.getScheNumber()));
            }

            // With a page id, the lock cache moves from the old row's drafts to the new row's
            // drafts.
            if(Objects.nonNull(pageId)){
                PayScheHelper.changeDraftLockCache(oldScheData.getDraftBillIds(), newScheData.getDraftBillIds(), pageId);
            }
        }

        // Rejected rows are removed from the caller's new list, so only accepted rows are copied
        // back.
        newScheDataList.removeAll(needRevertDataList);

        // 将修改后的数据 替换到原来数组中
        for (PayScheCalcModel oldScheData : oldScheDataList) {
            // Each old row takes the values of the new row with the same id. Rejected rows keep
            // their previous values.
            for (PayScheCalcModel newScheData : newScheDataList) {
                if (oldScheData.getScheId().equals(newScheData.getScheId())) {
                    oldScheData.replaceData(newScheData);
                    break;
                }
            }
        }
        // Returns the ids of rejected rows. Reload is requested when some row changed currency,
        // not every row was rejected and the first old row is not a virtual merged row. An empty
        // old list stops at the currency flag, before get(0) is reached.
        List<Long> needRevertIdList = needRevertDataList.stream().map(PayScheCalcModel::getScheId).collect(Collectors.toList());
        result.setResult(needRevertIdList);
        //排程多条，币种发生变化，全部还原
        result.setReload(isCurrencyChanged && needRevertIdList.size() != oldScheDataList.size() && !oldScheDataList.get(0).isArchiveMerger());
        // Draft infos are rebuilt before doTransDraft, which reads their transfer amounts.
        initDraftInfo(oldScheDataList, pageId);

        // Recalculates each row's draft amount from its current draft transfer amounts.
        doTransDraft(oldScheDataList);


        return result;
    }

    private void doTransDraft(List<PayScheCalcModel> oldScheDataList) {
        // Totals are keyed by scheId, so rows sharing an id add into one total.
        Map<Long, BigDecimal> draftAmounts = new HashMap<>(oldScheDataList.size());
        for (PayScheCalcModel waitUpdateCalcModel : oldScheDataList) {
            List<PayScheDraftInfo> payScheDraftInfos = waitUpdateCalcModel.getPayScheDraftInfos();
            // Rows without draft infos keep their draft amount.
            if (payScheDraftInfos == null || payScheDraftInfos.size() == 0)
                continue;
            Long schId = waitUpdateCalcModel.getScheId();
            BigDecimal draftAmount = draftAmounts.get(schId);
            if (draftAmount == null) {
                draftAmount = BigDecimal.ZERO;
            }
            for (PayScheDraftInfo payScheDraftInfo : payScheDraftInfos) {
                draftAmount = draftAmount.add(payScheDraftInfo.getTransferAmt());
            }
            draftAmounts.put(schId, draftAmount);
        }

        // Totals are capped by each row's remaining balance in setDraftAmounts.
        setDraftAmounts(oldScheDataList, draftAmounts);
    }

    private void setDraftAmounts(List<PayScheCalcModel> payScheCalcModels, Map<Long, BigDecimal> draftAmounts) {
        for (PayScheCalcModel oldScheDat : payScheCalcModels) {
            Long schId = oldScheDat.getScheId();
            BigDecimal draftAmount = draftAmounts.get(schId);
            if (draftAmount == null || BigDecimal.ZERO.compareTo(draftAmount) == 0)
                continue;
            // A missing or zero total leaves the row untouched. Otherwise the draft amount is the
            // smaller of the total and apply minus schedule.
            BigDecimal balance = oldScheDat.getApplyAmt().subtract(oldScheDat.getScheAmt());
            BigDecimal setDraftAmt = BigDecimal.ZERO;
            // 如果票据金额大于剩余差额 设置票据的金额 未大于差额 设置给的金额
            if (draftAmount.compareTo(balance) > 0) {
                // For example, apply 100, schedule 40 and total 80 give 60.
                setDraftAmt = balance;
            } else {
                setDraftAmt = draftAmount;
            }
            // Sets the capped amount. A total within the balance is used as is.
            oldScheDat.setDraftBillAmt(setDraftAmt);
        }
    }

    @Override
    public PayScheProcessResult<Void> initCombineData(List<PayScheCalcModel> scheDataList) {
        for (PayScheCalcModel scheData : scheDataList) {
            // Saves the current batch number in batchnumBak before any combine changes it.
            scheData.setBatchnumBak(scheData.getBatchnum());
        }
        return new PayScheProcessResult<>();
    }

    private void validateStatus(List<PayScheCalcModel> scheDataList, ScheStatusEnum status, List<String> errMsgList) {
        // 状态不符的数据移除并提示
        List<PayScheCalcModel> nonMatchedList = scheDataList.stream().filter(o -> !status.getValue().equals(o.getScheStatus())).collect(Collectors.toList());
        // A row with a null status is also removed, because the enum value never equals null.
        scheDataList.removeAll(nonMatchedList);
        for (PayScheCalcModel payScheCalcModel : nonMatchedList) {
            String errMsg = String.format(ResManager.loadKDString("%1$s：排程状态不等于%2$s，不能进行此操作", "PayScheServiceImpl_7",
                            "tmc-psd-business", new Object[0]), payScheCalcModel.getScheNumber(),
                    status.getName());
            errMsgList.add(errMsg);
        }
    }

    /**
     * 已合并的数据不允许此操作
     */
    private void validateBatchnum(List<PayScheCalcModel> scheDataList, List<String> errMsgList) {
        // 有批次号的即为已合并数据
        List<PayScheCalcModel> combineData = scheDataList.stream().filter(o -> EmptyUtil.isNoEmpty(o.getBatchnum())).collect(Collectors.toList());
        // Any non-empty batch number counts as combined, virtual merged rows included.
        scheDataList.removeAll(combineData);

        for (PayScheCalcModel payScheCalcModel : combineData) {
            String errMsg = String.format(ResManager.loadKDString("%s：排程单已合并，不能进行此操作", "PayScheServiceImpl_9",
                    "tmc-psd-business", new Object[0]), payScheCalcModel.getScheNumber());
            errMsgList.add(errMsg);
        }
    }

    /**
     * 校验是否为0
     */
    private void validateAmtIsZero(List<PayScheCalcModel> scheDataList, List<String> errMsgList) {
        // 排款和排票都为0才能操作 过滤出不为0的 然后进行错误提示
        List<PayScheCalcModel> nonMatchedList = scheDataList.stream().filter(o ->
                BigDecimal.ZERO.compareTo(o.getScheAmt()) != 0 || BigDecimal.ZERO.compareTo(o.getDraftBillAmt()) != 0).collect(Collectors.toList());
        // A non-zero schedule amount or a non-zero draft amount is enough to remove the row.
        scheDataList.removeAll(nonMatchedList);
        for (PayScheCalcModel payScheCalcModel : nonMatchedList) {
            String errMsg = String.format(ResManager.loadKDString("%s：排款金额和排票金额不全为0，不能进行此操作", "PayScheServiceImpl_8",
                    "tmc-psd-business", new Object[0]), payScheCalcModel.getScheNumber());
            errMsgList.add(errMsg);
        }
    }

    private <T> void validatePayScheOrDraft(List<PayScheCalcModel> scheDataList, String opName, PayScheProcessResult< T > result) {
        // Removes real rows with a non-blank batch number but keeps virtual merged rows, so batch
        // payment or draft filling goes through the merged row. A batch number of only spaces
        // counts as blank.
        List<PayScheCalcModel> containBatchNoPaySches =
                scheDataList.stream().filter(Objects::nonNull)
                        .filter(o -> EmptyUtil.isNoEmpty(o.getBatchnum()))
                        .filter(o-> EmptyUtil.isNoEmpty(o.getBatchnum().trim()))
                        .filter(o -> !o.isArchiveMerger()).collect(Collectors.toList());
        scheDataList.removeAll(containBatchNoPaySches);
        for (PayScheCalcModel containBatchNoPaySch : containBatchNoPaySches) {
            String errorMsg = String.format("%s: %s", containBatchNoPaySch.getScheNumber(),
                    ResManager.loadKDString("合并后不允许该操作，请使用合并排程进行处理。", "PayScheServiceImpl_42", "tmc-psd-business", new Object[0])
            );
            result.getErrMsgList().add(errorMsg);
        }

    }


    private void fillNewScheDataIdInfo(List<PayScheCalcModel> newScheDataList) {
        // A null or empty list needs no ids.
        if (CollectionUtils.isEmpty(newScheDataList)) {
            return;
        }
        // Generates all ids in one call against the schedule bill's table alias and assigns them
        // in list order.
        long[] idArr = DB.genLongIds(EntityMetadataCache.getDataEntityType("psd_schedulebill").getAlias(), newScheDataList.size());
        for (int i = 0; i < newScheDataList.size(); i++) {
            PayScheCalcModel newScheData = newScheDataList.get(i);
            newScheData.setScheId(idArr[i]);
            // Marks the row as new data in addition to the id.
            newScheData.setNewScheData(true);
        }
    }

    private String generateCombineNum(Long orgId) {
        // A null organization leaves the prefix empty, so the number starts with "-".
        String orgIdStr = orgId == null ? "" : orgId.toString();
        StringBuilder numberStr = new StringBuilder(orgIdStr);
        // 由组织、日期和流水号组成
        numberStr.append("-").append(DateFormatUtils.format(System.currentTimeMillis(), "yyyyMMdd"));
        // Takes one 8-character serial from psd_schebillcalc e_batchnum. The number has the form
        // <org>-<yyyyMMdd>-<serial>, built from the current date.
        Queue<String> serialNumberQueue = SerialNumberHelper.getSerialNum("psd_schebillcalc", "e_batchnum", "", 8, 1);
        // Queue.remove throws when no serial was returned.
        numberStr.append("-").append(serialNumberQueue.remove());
        return numberStr.toString();
    }

    /**
     * 对分录排程单金额分摊
     *
     * @param mergeData   合并排程单
     * @param entryDataList 子分录集合
     */
    private void scheduleAmountDraft(PayScheCalcModel mergeData, List<PayScheCalcModel> entryDataList) {

        // Splits the merged row's schedule and draft totals across its real rows. Draft shares are
        // proportional to apply amounts, and schedule amounts fill each row until the merged total
        // is used up.
        BigDecimal mergeScheAmt = mergeData.getScheAmt();
        BigDecimal mergeDraftAmt = mergeData.getDraftBillAmt();
        // Sums the unconverted apply amounts before sorting. This sum is the denominator for the
        // draft shares.
        BigDecimal applySumAmt = entryDataList.parallelStream().map(PayScheCalcModel::getApplyAmt).reduce(BigDecimal.ZERO, BigDecimal::add);

        // Sorted ascending by apply amount, so the largest row comes last and takes the draft
        // rounding remainder.
        orderEntry(entryDataList);
        Long currencyId = mergeData.getCurrencyId();
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
        // Rounding scale is the currency's amtprecision, or 0 when the currency cannot be loaded.
        int scale = EmptyUtil.isEmpty(currency) ? 0 : currency.getInt("amtprecision");
        //  1. 记录 entryDataList 当前累计分摊金额
        BigDecimal cumScheAmt = BigDecimal.ZERO;
        //  1. 记录 直接赋值排程的金额
        BigDecimal scheduledAmt = BigDecimal.ZERO;
        //  2. 记录 累计分摊票据金额
        BigDecimal cumDraftAmt = BigDecimal.ZERO;

        // The last index gets special treatment in both allocation steps.
        int size = entryDataList.size();

        //金额分摊
        for (int i = 0; i < size; i++) {

            // Every entry gets the merged row's dates, currency, settlement, account, draft fields
            // and draft ids.
            PayScheCalcModel entryData = entryDataList.get(i);
            //  更新付款日期 与 由合并排程单同步
            entryData.setExpectPayDate(mergeData.getExpectPayDate());
            entryData.setCurrencyId(mergeData.getCurrencyId());
            entryData.setSettleTypeId(mergeData.getSettleTypeId());
            entryData.setPayChannel(mergeData.getPayChannel());
            entryData.setAcctBankType(mergeData.getAcctBankType());
            entryData.setPayeeAcct(mergeData.getPayeeAcct());
            entryData.setDraftpaychannel(mergeData.getDraftpaychannel());
            entryData.setDraftSettleTypeId(mergeData.getDraftSettleTypeId());
            entryData.setDraftPayMethod(mergeData.getDraftPayMethod());
            entryData.setDraftBillIds(mergeData.getDraftBillIds());
            BigDecimal applyAmt = entryData.getApplyAmt();
            // 先转成实际申请金额
            if (mergeData.getExchangerate().compareTo(BigDecimal.ONE) != 0) {
                // When the merged rate is not 1, the entry's apply amount is converted with the
                // entry's own rate and rounded to the currency scale.
                applyAmt = applyAmt.multiply(entryData.getExchangerate()).setScale(scale, RoundingMode.HALF_UP);
            }

            BigDecimal newScheAmt = BigDecimal.ZERO;
            BigDecimal newDraftAmt = BigDecimal.ZERO;

            /** 票据金额赋值 **/
            if (mergeDraftAmt.compareTo(cumDraftAmt) > 0) {
                // The last row gets what remains of the draft total. Other rows get a rounded
                // proportional share. For example, draft 100 over three rows of apply 1 at scale 2
                // gives 33.33, 33.33 and 34 minus nothing else, i.e. 33.34.
                if (i == size - 1) {
                    newDraftAmt = mergeDraftAmt.subtract(cumDraftAmt);
                } else {
                    newDraftAmt = calcEntryAmount(entryData.getApplyAmt(), applySumAmt, mergeDraftAmt, scale);
                    cumDraftAmt = cumDraftAmt.add(newDraftAmt);
                }
            }
            /** 赋值排程金额 **/
            if (mergeScheAmt.compareTo(cumScheAmt) > 0) {
                // While the running total is below the merged schedule amount, the row takes its
                // converted apply amount minus its draft share.
                newScheAmt = applyAmt.subtract(newDraftAmt);
                if (i != size - 1) {
                    cumScheAmt = cumScheAmt.add(newScheAmt);
                }
                scheduledAmt = scheduledAmt.add(newScheAmt);
                //累计排程金额超过合并排程单的排程金额时
                if (mergeScheAmt.compareTo(scheduledAmt) < 0) {
                    // When the schedule total overshoots, the excess is trimmed from this row. For
                    // example, merged 50 over rows of 30 and 70 gives 30, then 70 - 50 = 20, so
                    // the rows total 50.
                    newScheAmt = newScheAmt.subtract(scheduledAmt.subtract(mergeScheAmt));
                }
            }
            // A row reached after the totals are used up gets zero for both amounts.
            entryData.setScheAmt(newScheAmt);
            entryData.setDraftBillAmt(newDraftAmt);

        }
    }

    private void orderEntry(List<PayScheCalcModel> entryDataList) {

        // Sorts in place ascending by apply amount. The sort order decides which row absorbs the
        // remainders.
        Collections.sort(entryDataList, new Comparator<PayScheCalcModel>() {
            @Override
            public int compare(PayScheCalcModel b1, PayScheCalcModel b2) {
                try {
                    // A null apply amount throws here. The error is logged and the pair is treated
                    // as equal.
                    return b1.getApplyAmt().compareTo(b2.getApplyAmt());
                } catch (Exception e) {
                    logger.error("error:", e);
                    return 0;
                }
            }
        });
    }


    private static BigDecimal calcEntryAmount(BigDecimal entryApplyAmt, BigDecimal applySumAmt, BigDecimal mergeAmt, int scale) {
        // Any zero input gives zero, which also prevents division by a zero sum.
        if (BigDecimal.ZERO.compareTo(entryApplyAmt) == 0) {
            return BigDecimal.ZERO;
        }
        if (BigDecimal.ZERO.compareTo(applySumAmt) == 0) {
            return BigDecimal.ZERO;
        }
        if (BigDecimal.ZERO.compareTo(mergeAmt) == 0) {
            return BigDecimal.ZERO;
        }
        // mergeAmt × entryApplyAmt / applySumAmt, rounded HALF_UP to scale. For example, 100 × 30
        // / 100 = 30.00.
        return mergeAmt.multiply(entryApplyAmt).divide(applySumAmt, scale, RoundingMode.HALF_UP);
    }

    private void addDibsInfo(PayScheCalcModel newScheData, List<Long> draftBillIds) {
        // 当点击的抵押票据或已抵押这个时候 新的数据只勾选抵押票据 申请金额设置为票据抵押金额
        // 当取消抵押时 不需要做此操作
        if (newScheData.isBillDibs() != null && newScheData.isBillDibs()) {
            // Only for pledged rows. The draft amount becomes the apply amount.
            BigDecimal draftBillAmount = newScheData.getApplyAmt();
            BigDecimal draftAmount = PayScheHelper.getDraftsAmts(draftBillIds);
            newScheData.setDraftBillAmt(draftBillAmount);
            //合并场景不处理
            if ((EmptyUtil.isEmpty(newScheData.getBatchnum()) || newScheData.isArchiveMerger()) && newScheData.isBillDibs()) {
                // For uncombined rows or virtual merged rows, the remaining balance is the drafts'
                // total minus the apply amount, or zero when the drafts total zero. For example,
                // drafts of 500 against apply 300 leave 200.
                BigDecimal balance = draftAmount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : draftAmount.subtract(draftBillAmount);
                newScheData.setBalance(balance); // 剩余额度为票据金额-抵押金额
            }
            // 付款方式为排票
            newScheData.setDraftPayMethod("draftbook");
            // 排款金额置0 结算方式 支付渠道 账户类型置空
            newScheData.setScheAmt(BigDecimal.ZERO);
            // A pledged row is pure draft booking. Its schedule amount is zeroed and its
            // settlement type, pay channel and account type are cleared.
            newScheData.setSettleTypeId(null);
            newScheData.setPayChannel(null);
            newScheData.setAcctBankType(null);
        }
    }

    private void cleanDibsInfo(PayScheProcessorInfo processorInfo, List<PayScheCalcModel> newScheDataList, Map<Long, PayScheCalcModel> oldScheDataMapById) {
        for (PayScheCalcModel newScheData : newScheDataList) {
            // The old row is looked up by id and dereferenced, so each new row must have a
            // matching old row.
            PayScheCalcModel oldScheData = oldScheDataMapById.get(newScheData.getScheId());
            // True only when both flags are non-null and the row changed from pledged to not
            // pledged.
            Boolean executeNext = null != oldScheData.isBillDibs() && oldScheData.isBillDibs() && null != newScheData.isBillDibs() && !newScheData.isBillDibs();
            if (executeNext) {
                cleanFiledValues(newScheData, processorInfo);
            }
        }
    }

    private void cleanFiledValues(PayScheCalcModel newScheData, PayScheProcessorInfo processorInfo) {
        // Read before the reset below, because the lock release needs the ids that are about to be
        // cleared.
        List<Long> draftInfoIds = newScheData.getDraftBillIds();
        String pageIdForDibs = processorInfo.getPageIdForBids();

        // Locks are released only when the processor has a lock page id and the row has drafts.
        if (EmptyUtil.isNoEmpty(pageIdForDibs) && draftInfoIds != null && draftInfoIds.size() > 0) {
            logger.info("PayScheServiceImpl:: The locked of draft bills are {} "
                    , LoggerPrintHelper.printObjectLoggerByToString(draftInfoIds));
            new DraftBillLockCache(pageIdForDibs).release(draftInfoIds);
            logger.info("PayScheServiceImpl:: release lock successfully");
        }
        // Resets the pledge flag, drafts, draft infos, balance, pledge balance, draft method and
        // draft amount, so the row no longer refers to any draft.
        newScheData.setBillDibs(false);
        newScheData.setDraftBillIds(new ArrayList<>(0));
        newScheData.setPayScheDraftInfos(new ArrayList<>(0));
        newScheData.setBalance(BigDecimal.ZERO);
        newScheData.setDibsBalance(null);
        newScheData.setDraftPayMethod("");
        // 票据金额也重置
        newScheData.setDraftBillAmt(BigDecimal.ZERO);
    }

    /**
     * 初始化排程单引用的票据数据
     *
     * @param waitUpdateCalcModels 待处理的排程数据
     * @param pageId 页面标识
     */
    private void initDraftInfo(List<PayScheCalcModel> waitUpdateCalcModels, String pageId) {
        // Collects the draft ids of all rows, so draft data is loaded in one query.
        Set<Long> draftIds = waitUpdateCalcModels.stream().map(o -> o.getDraftBillIds())
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        // Loads only the fields listed here from cdm_payandrecdraft_f7. Drafts that are not found
        // are missing from the map.
        DynamicObject[] draftDBInfoArr = TmcDataServiceHelper.load("cdm_payandrecdraft_f7", "id,amount,rptype,draftbilltype.billmedium,issplit,elccirculatestatus,availableamount",
                new QFilter[]{new QFilter("id", "in", draftIds)});
        Map<Long, DynamicObject> draftMapRelation = Arrays.stream(draftDBInfoArr).collect(Collectors.toMap(o -> o.getLong("id"), o -> o));

        //区分真实排程单以及虚拟合并节点
        for (PayScheCalcModel calcModel : waitUpdateCalcModels) {
            // 已合并的非主数据、非虚拟合并数据不处理
            if (EmptyUtil.isNoEmpty(calcModel.getBatchnum()) && !calcModel.isMasterData() && !calcModel.isArchiveMerger())
                continue;
            // Combined rows that are neither master data nor virtual merged rows are skipped. For
            // the rest, the draft count before initialization is recorded.
            int size = 0;
            Set<Long> oldIdSet = new HashSet<>(16);
            if (calcModel.getDraftBillIds() != null) {
                size = calcModel.getDraftBillIds().size();
                oldIdSet = calcModel.getDraftBillIds().stream().collect(Collectors.toSet());
            }
            // Rebuilds the row's draft infos from the loaded data, which may drop draft ids.
            calcModel.initPayScheDraftInfo(draftMapRelation);

            // 初始化后减少的票据需要释放锁
            if (calcModel.getDraftBillIds() != null && calcModel.getDraftBillIds().size() < size) {
                // Only when the list shrank are the missing ids released. For example, [1, 2, 3]
                // becoming [1, 3] releases 2.
                Set<Long> realIdSet = calcModel.getDraftBillIds().stream().collect(Collectors.toSet());
                Set<Long> releaseIds = oldIdSet.stream().filter(o -> !realIdSet.contains(o)).collect(Collectors.toSet());
                // Releases the dropped ids from the lock cache of the given page.
                new DraftBillLockCache(pageId).release(releaseIds);
            }
        }
    }

    /***
     * 获取子票包或者票据的金额
     *
     */
    private BigDecimal getTransAmount(PayScheCalcModel scheData) {
        // Sums the transfer amounts of the row's draft infos.
        BigDecimal transAmount = BigDecimal.ZERO;
        List<PayScheDraftInfo> payScheDraftInfos = scheData.getPayScheDraftInfos();
        if (EmptyUtil.isEmpty(payScheDraftInfos)) {
            // Without draft infos, the row's current draft amount is used instead.
            return scheData.getDraftBillAmt();
        }
        for (int inx = 0; inx < payScheDraftInfos.size(); inx++) {
            PayScheDraftInfo payScheDraftInfo = payScheDraftInfos.get(inx);
            transAmount = transAmount.add(payScheDraftInfo.getTransferAmt());
        }
        return transAmount;
    }

}
