/*
 * Checks whether payment-schedule deals may be submitted, and records one error message per broken
 * rule against the deal's entity instead of stopping at the first failure. validate loads every
 * schedule bill that belongs to the selected deals and groups the bills by deal. It converts each
 * group to calc models and runs the group through a fixed sequence of checks: the zero total,
 * validateSubmit, checkBids, the entrust check, settlement-type and limit checks, past dates,
 * partial payment of fund payment applications, and finally draftInfoValidate. Account,
 * settlement-type and draft-account references are collected once for all bills. The draftBillMap
 * field is refilled per group before validateSubmit and checkBids read draft face amounts from it.
 */
package kd.tmc.psd.business.validate.payscheprocessor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.data.PayScheDataTransfer;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheDraftInfo;
import kd.tmc.psd.business.service.paysche.data.provider.PayScheBaseDataProvider;
import kd.tmc.psd.common.enums.DraftPayTypeEnum;
import kd.tmc.psd.common.enums.FreezeStatusEnum;
import kd.tmc.psd.common.enums.PayChannelEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;
import kd.tmc.psd.common.helper.PayScheHelper;

/**
 * Extends the TMC business-operation validator; every failure goes through addErrorMessage on the
 * owning entity, so one deal can collect several messages in a single run.
 */
public class PayScheProcAutoSubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * Draft bills keyed by primary key, holding the face amount read by both checkBids methods and
     * validateSubmit; validate replaces the whole map for a group only when that group references
     * drafts, so a group without drafts leaves the previous group's map in place.
     */
    private Map<Object, DynamicObject> draftBillMap = new HashMap<>(16);
    /**
     * Settlement-type category value that validateArrival compares with the draft settlement
     * type's settlementtype field; a match makes the arrival number mandatory.
     */
    private static final String DRAFT_TYPE_ARRIVAL = "7";

    /**
     * Only the id is requested for the validated entities, because validate loads everything else
     * itself from the schedule bills linked by schedealid.
     */
    @Override
    public List<String> getSelector() {
        List<String> list = new ArrayList<>(10);
        list.add("id");
        return list;
    }

    /**
     * Drives all checks: it loads and groups the schedule bills per deal, prepares lookup maps and
     * draft data, then applies every rule to each deal group in turn, adding errors to that deal's
     * entity.
     */
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {

        // Collectors.toMap throws IllegalStateException on a duplicate key, so each entity passed
        // in must carry a distinct primary key; the map later resolves a deal id back to its
        // entity.
        Map<Object, ExtendedDataEntity> idAndDyMap = Stream.of(dataEntities).collect(Collectors.toMap(data -> data.getDataEntity().getPkValue(), Function.identity()));
        Set<Object> ids = idAndDyMap.keySet();
        // 获取数据
        DynamicObject[] payScheduleBills = TmcDataServiceHelper.load("psd_schedulebill", "id", new QFilter[]{new QFilter("schedealid", "in", ids)});
        List<Object> payScheduleBillIds = Arrays.stream(payScheduleBills).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        payScheduleBills = TmcDataServiceHelper.load(payScheduleBillIds.toArray(), EntityMetadataCache.getDataEntityType("psd_schedulebill"));

        // Groups bills by deal; each key is later looked up in the entity map, so a bill is
        // validated only when its deal is one of the entities passed in.
        Map<Long, List<DynamicObject>> scheDealIdAndScheduleListMap = Arrays.stream(payScheduleBills).collect(Collectors.groupingBy(s -> s.getLong("schedealid")));
        Map<Long, DynamicObject> accBankMap = new HashMap<>(16);
        Map<Long, DynamicObject> settleTypeMap = new HashMap<>(16);
        Map<Long, DynamicObject> draftPayAccMap = new HashMap<>(16);
        Map<Long, DynamicObject> draftSettleTypeMap = new HashMap<>(16);

        // Only bills with a non-empty acctbank reference contribute ids, and the bd_accountbanks
        // query is skipped entirely when none do, leaving accBankMap empty so the limit checks
        // below never run.
        Set<Long> accBankIdSet = Arrays.stream(payScheduleBills).filter(s -> EmptyUtil.isNoEmpty(s.getDynamicObject("acctbank"))).map(s -> s.getDynamicObject("acctbank").getLong("id")).collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(accBankIdSet)) {
            // Loads exactly the fields read later: settlementtype for checkSettleType and strategy
            // for the single-payment limit.
            DynamicObject[] accBanks = TmcDataServiceHelper.load("bd_accountbanks", "id,settlementtype,strategy", new QFilter[]{new QFilter("id", "in", accBankIdSet)});
            if (EmptyUtil.isNoEmpty(accBanks)) {
                //收集查询出来的银行账户
                Stream.of(accBanks).forEach(accBank -> accBankMap.put(accBank.getLong("id"), accBank));
            }
        }


        // These three maps are filled straight from the references on the loaded bills, with no
        // extra query; bills sharing a reference simply overwrite the same key.
        Stream.of(payScheduleBills)
                .forEach(s -> {
                    //收集查询出来的结算方式
                    Optional.ofNullable(s.getDynamicObject("settletype")).ifPresent(settleType -> settleTypeMap.put(settleType.getLong("id"), settleType));
                    //收集查询出来的汇票付款账户
                    Optional.ofNullable(s.getDynamicObject("draftpayacct")).ifPresent(acc -> draftPayAccMap.put(acc.getLong("id"), acc));
                    //收集查询出来的汇票结算方式
                    Optional.ofNullable(s.getDynamicObject("draftsettletype")).ifPresent(settleType -> draftSettleTypeMap.put(settleType.getLong("id"), settleType));
                });

        // 收集源单单据编号
        Set<String> sourceBillNos = new HashSet<>(16);
        // One iteration per deal; every error raised inside it is attached to that deal's entity.
        for (Map.Entry<Long, List<DynamicObject>> entry : scheDealIdAndScheduleListMap.entrySet()) {
            long scheDealId = entry.getKey();
            List<DynamicObject> scheduleList = entry.getValue();
            ExtendedDataEntity data = idAndDyMap.get(scheDealId);
            if (EmptyUtil.isEmpty(data)) {
                continue;
            }
            // Converts the whole group, merged batch models included; later steps pick either all
            // models, only the non-merged ones, or the toValidate mix.
            List<PayScheCalcModel> scheDataList = new PayScheDataTransfer().transScheDataToCalcModelList(scheduleList);
            List<PayScheCalcModel> mergeModelList = scheDataList.stream().filter(Objects::nonNull).filter(PayScheCalcModel::isArchiveMerger).collect(Collectors.toList());
            // Batch numbers of merged models; members of such a batch are excluded from toValidate
            // so that only the merged model stands for them. Example: m1 and m2 in batch B1,
            // merged model M for B1, m3 in batch B2 gives toValidate = [m3, M].
            Set<String> batchNumbers = mergeModelList.stream().map(PayScheCalcModel::getBatchnum).collect(Collectors.toSet());
            List<PayScheCalcModel> toValidate = new ArrayList<>();
            for (PayScheCalcModel psc : scheDataList) {
                String batchNum = psc.getBatchnum();
                if (!batchNumbers.contains(batchNum)) {
                    toValidate.add(psc);
                }
            }
            // Merged models are themselves in a merged batch and were dropped by the loop above,
            // so they are appended here.
            toValidate.addAll(mergeModelList);

            // 校验排款金额和汇票金额是否同时为0
            List<PayScheCalcModel> notMergeModelList = scheDataList.stream().filter(Objects::nonNull).filter(o -> !o.isArchiveMerger()).collect(Collectors.toList());
            BigDecimal totalAmt = BigDecimal.ZERO;
            for (PayScheCalcModel payScheCalcModel : notMergeModelList) {
                // Absolute values are summed so amounts of opposite sign cannot cancel out: 100
                // and -100 give 200, not 0. The error fires only when every non-merged model has
                // both amounts at zero, or when there are no non-merged models, because the total
                // then stays ZERO.
                totalAmt = totalAmt.add(payScheCalcModel.getScheAmt().abs()).add(payScheCalcModel.getDraftBillAmt().abs());
            }
            if (totalAmt.compareTo(BigDecimal.ZERO) == 0) {
                addErrorMessage(data, ResManager.loadKDString("排程总额为0，无法提交。", "PayScheProcSubmitValidator_0", "tmc-psd-business", new Object[0]));
            }
            // 收集票据数据,排款排票校验使用
            List<Long> draftBillIds = scheDataList.stream().map(PayScheCalcModel::getDraftBillIds).filter(EmptyUtil::isNoEmpty).flatMap(Collection::stream).collect(Collectors.toList());
            if (draftBillIds.size() > 0) {
                DynamicObject[] draftBills = TmcDataServiceHelper.load(draftBillIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
                // The map is replaced, not merged, for this group.
                this.draftBillMap = Stream.of(draftBills).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));
            }
            // 校验是否允许提交
            this.validateSubmit(data, notMergeModelList);
            this.checkBids(data, toValidate);
            // Returns all entrust messages joined into one string; an empty string means none, and
            // nothing is added.
            String entrustErrMsg = this.checkEntrustScheduleBill(notMergeModelList);
            if (EmptyUtil.isNoEmpty(entrustErrMsg)) {
                this.addErrorMessage(data, entrustErrMsg);
            }
            // 校验排款排票结算方式、支付渠道是否阻断
            for (PayScheCalcModel payScheCalcModel : scheDataList) {
                String billNo = payScheCalcModel.getScheNumber();
                // 付款排程金额排款结算方式
                BigDecimal amount = payScheCalcModel.getScheAmt();
                // Only a strictly positive cash amount is checked against the account; zero and
                // negative amounts skip both the settlement-type check and the limit check.
                if (amount.compareTo(BigDecimal.ZERO) > 0) {
                    String acctBankType = payScheCalcModel.getAcctBankType();
                    if ("bd_accountbanks".equals(acctBankType)) {
                        // A null id is replaced by 0 so the long cannot fail on unboxing; the
                        // checks run only when accBankMap holds an account for that id.
                        long accBankId = EmptyUtil.isNoEmpty(payScheCalcModel.getAcctBankId()) ? payScheCalcModel.getAcctBankId() : 0L;
                        DynamicObject acctBank = accBankMap.get(accBankId);
                        if (EmptyUtil.isNoEmpty(acctBank)) {
                            long settleTypeId = EmptyUtil.isNoEmpty(payScheCalcModel.getSettleTypeId()) ? payScheCalcModel.getSettleTypeId() : 0L;
                            DynamicObject settleType = settleTypeMap.get(settleTypeId);
                            this.checkSettleType(acctBank, settleType, data, billNo, ResManager.loadKDString("付款排程单号“%s”的排款结算方式不在排款付款账户的限定结算方式范围，请确认。", "PayScheProcSubmitValidator_33", "tmc-psd-business", new Object[0]));

                            // 计算金额是否超出单笔支付限额
                            DynamicObject strategy = acctBank.getDynamicObject("strategy");
                            if (EmptyUtil.isNoEmpty(strategy)) {
                                BigDecimal singlelimit = strategy.getBigDecimal("singlelimit");
                                if (EmptyUtil.isNoEmpty(singlelimit)) {
                                    // Strictly greater fails: with a single limit of 50000, an
                                    // amount of 50000 passes and 50000.01 is reported.
                                    if (amount.compareTo(singlelimit) > 0) {
                                        this.addErrorMessage(data, String.format(ResManager.loadKDString("付款排程单号“%s”排款金额超出排款付款账户的单笔支付限额，请确认。", "PayScheProcSubmitValidator_34", "tmc-psd-business", new Object[0]), billNo));
                                    }
                                }
                            }
                        }
                    }
                }
                // 付款排程金额排票结算方式
                BigDecimal draftAmount = payScheCalcModel.getDraftBillAmt();
                // Same settlement-type rule for the draft side, using the draft payment account
                // and the draft settlement type taken from the bill references.
                if (draftAmount.compareTo(BigDecimal.ZERO) > 0) {
                    long accBankId = EmptyUtil.isNoEmpty(payScheCalcModel.getDraftAcctBankId()) ? payScheCalcModel.getDraftAcctBankId() : 0L;
                    DynamicObject acctBank = draftPayAccMap.get(accBankId);
                    if (EmptyUtil.isNoEmpty(acctBank)) {
                        long settleTypeId = EmptyUtil.isNoEmpty(payScheCalcModel.getDraftSettleTypeId()) ? payScheCalcModel.getDraftSettleTypeId() : 0L;
                        DynamicObject settleType = draftSettleTypeMap.get(settleTypeId);
                        this.checkSettleType(acctBank, settleType, data, billNo, ResManager.loadKDString("付款排程单号“%s”的排票结算方式不在排款付款账户的限定结算方式范围，请确认。", "PayScheProcSubmitValidator_35", "tmc-psd-business", new Object[0]));
                    }
                }

                // The date rule applies only when some amount is scheduled; a model with both
                // amounts at zero may keep an old date.
                if (amount.compareTo(BigDecimal.ZERO) != 0 || draftAmount.compareTo(BigDecimal.ZERO) != 0) {
                    // 排款日期不能早于当前日期
                    Date expectDate = payScheCalcModel.getExpectDate();
                    // The expected date is formatted through DateUtils before the comparison, and
                    // only a date strictly before the current date is reported.
                    if (EmptyUtil.isNoEmpty(expectDate) && DateUtils.getDataFormat(expectDate, true).before(DateUtils.getCurrentDate())) {
                        this.addErrorMessage(data, String.format(ResManager.loadKDString("付款排程单号“%s”的排程付款日期不能早于当前日期。", "PayScheProcSubmitValidator_18", "tmc-psd-business", new Object[0]), billNo));
                    }
                }

                String sourceBillType = payScheCalcModel.getSourceBillType();
                // Only fund payment applications take part in the partial-payment rule;
                // sourceBillNos is declared outside the deal loop, so it keeps numbers from
                // earlier groups and they are queried again.
                if (!"cas_payapplybill".equals(sourceBillType)) {
                    continue;
                }
                String sourceBillNo = payScheCalcModel.getSourceBillNo();
                sourceBillNos.add(sourceBillNo);
            }
            Map<String, Boolean> isPartPaymentMap = new HashMap<>(16);
            if (sourceBillNos.size() > 0) {
                // The map holds, per source bill number, whether the helper allows partial
                // payment; the query is skipped when there are no numbers.
                isPartPaymentMap = PayScheHelper.isPartPaymentBySourceBillNo(sourceBillNos);
            }

            if (isPartPaymentMap.size() > 0) {
                // 若源单是资金付款申请
                for (PayScheCalcModel payScheCalcModel : scheDataList) {
                    String sourceBillType = payScheCalcModel.getSourceBillType();
                    if (!"cas_payapplybill".equals(sourceBillType)) {
                        continue;
                    }
                    String sourceBillNo = payScheCalcModel.getSourceBillNo();
                    // The rule is skipped for a number that is missing from the map and for a
                    // number whose source bill allows partial payment.
                    if (!isPartPaymentMap.containsKey(sourceBillNo) || isPartPaymentMap.get(sourceBillNo)) {
                        continue;
                    }
                    // 源单不允许部分支付时，校验是否部分排款、部分排票或同时排款排票
                    BigDecimal balanceAmount = payScheCalcModel.getScheBalance();
                    BigDecimal amount = payScheCalcModel.getScheAmt();
                    BigDecimal draftAmount = payScheCalcModel.getDraftBillAmt();
                    // The helper decides from balance, draft amount and cash amount whether this
                    // model is split; each offending model adds the same message again.
                    boolean isSchePartPayment = PayScheHelper.isSchePartPayment(balanceAmount, draftAmount, amount);
                    if (isSchePartPayment) {
                        this.addErrorMessage(data, ResManager.loadKDString("资金付款申请单不允许拆分，不可同时排款排票，也不可部分排款或部分排票。", "PayScheProcSubmitValidator_27", "tmc-psd-business", new Object[0]));
                    }
                }
            }
            // Draft transfer information is checked last, on the unfiltered group list;
            // draftInfoValidate applies its own filter.
            this.draftInfoValidate(scheDataList, data);
        }
    }

    /**
     * Reports errorMsg, with billNo filled into its single %s, when the chosen settlement type is
     * not among the account's allowed types. There is no check when either the chosen type or the
     * account's allowed list is empty, so an account without a restriction accepts any type.
     */
    private void checkSettleType(DynamicObject acctBank, DynamicObject settleType, ExtendedDataEntity data, String billNo, String errorMsg) {
        DynamicObjectCollection settlementType = acctBank.getDynamicObjectCollection("settlementtype");
        if (EmptyUtil.isNoEmpty(settleType) && EmptyUtil.isNoEmpty(settlementType)) {
            Set<Long> settlementTypeIds = settlementType.stream().map(s -> s.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            if (!settlementTypeIds.contains(settleType.getLong("id"))) {
                this.addErrorMessage(data, String.format(errorMsg, billNo));
            }
        }
    }


    /**
     * Collects one message per model created from an entrust payment that the helper reports as
     * partially scheduled, and separates the messages with CRLF.
     */
    private String checkEntrustScheduleBill(List<PayScheCalcModel> notMergeModelList) {
        StringBuilder errMsg = new StringBuilder();
        notMergeModelList.forEach(model -> {
            //委托付款生成的排程暂不支持部分排款排票
            if (EmptyUtil.isNoEmpty(model.getEntrustPayId())) {
                BigDecimal balanceAmount = model.getScheBalance();
                BigDecimal amount = model.getScheAmt();
                BigDecimal draftAmount = model.getDraftBillAmt();

                if (PayScheHelper.isSchePartPayment(balanceAmount, draftAmount, amount)) {
                    if (EmptyUtil.isNoEmpty(errMsg.toString())) {
                        errMsg.append("\r\n");
                    }
                    // The schedule number is passed as the resource argument for the {0}
                    // placeholder, unlike the %s messages that use String.format.
                    errMsg.append(ResManager.loadKDString("付款排程单“{0}”由委托付款生成，不支持部分排款、部分排票、同时排款排票、批量排款、批量排票、自动排程、汇总排程。",
                            "PayScheProcSubmitValidator_39", "tmc-psd-business", model.getScheNumber()));
                }
            }
        });
        return errMsg.toString();
    }

    /**
     * Applies the per-model submission rules to the non-merged models: status, currency, dates,
     * settlement types and channels, accounts, draft selection and arrival number. Account rows
     * come from dataProvider, and settlement types come from one query over all ids referenced by
     * the group.
     */
    private void validateSubmit(ExtendedDataEntity entity, List<PayScheCalcModel> payScheDataList) {
        PayScheBaseDataProvider dataProvider = new PayScheBaseDataProvider(payScheDataList);
        // Cash and draft settlement-type ids go into one set, so a single query serves both
        // lookups below.
        Set<Long> lookUpIds = new HashSet<>();
        payScheDataList.stream().filter(Objects::nonNull).forEach(o -> {
            Long lookUpSettleTypeId = o.getSettleTypeId();
            if (EmptyUtil.isNoEmpty(lookUpSettleTypeId)) {
                lookUpIds.add(lookUpSettleTypeId);
            }
        });

        payScheDataList.stream().filter(Objects::nonNull).forEach(o -> {
            Long lookUpDraftSettleTypeId = o.getDraftSettleTypeId();
            if (EmptyUtil.isNoEmpty(lookUpDraftSettleTypeId)) {
                lookUpIds.add(lookUpDraftSettleTypeId);
            }
        });
        DynamicObjectCollection settleTypeArr = QueryServiceHelper.query("bd_settlementtype", "id,paymentchannel,settlementtype", new QFilter[]{new QFilter("id", "in", lookUpIds.toArray())});
        // Keys are Long ids, matching the Long ids passed to get further down; Collectors.toMap
        // would throw if the query returned one id twice.
        Map<Object, DynamicObject> settleTypeMap = settleTypeArr.stream().filter(Objects::nonNull).collect(Collectors.toMap(o -> o.getLong("id"), o -> o));

        for (PayScheCalcModel payScheCalcModel : payScheDataList) {

            String billno = payScheCalcModel.getScheNumber();
            BigDecimal scheAmt = payScheCalcModel.getScheAmt();
            BigDecimal draftBillAmt = payScheCalcModel.getDraftBillAmt();
            String scheStatus = payScheCalcModel.getScheStatus();
            // Used in messages; when the schedule number is empty, the batch number identifies the
            // model instead.
            String mark = EmptyUtil.isEmpty(billno) ? payScheCalcModel.getBatchnum() : billno;

            // Only models in SCHEDULING status are checked, and any other status, or no status,
            // skips every rule below.
            if (EmptyUtil.isEmpty(scheStatus) || !scheStatus.equals(ScheStatusEnum.SCHEDULING.getValue())) {
                continue;
            }

            // 场景支持判断
            if (BigDecimal.ZERO.compareTo(draftBillAmt) < 0) {
                // 如果排票金额大于0
                if (EmptyUtil.isEmpty(payScheCalcModel.getCurrencyId()) || EmptyUtil.isEmpty(payScheCalcModel.getApplyCurrencyId()) || payScheCalcModel.getCurrencyId().compareTo(payScheCalcModel.getApplyCurrencyId()) != 0) {
                    // 如果付款币种与申请币种不同，即为异币种付款
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("明细中的付款排程单号%s为异币种付款业务，不支持排票", "PayScheProcSubmitValidator_32", "tmc-psd-business", new Object[0]), billno));
                }
            }

            // 排程付款日期是否为空
            if (scheAmt.compareTo(BigDecimal.ZERO) != 0 || draftBillAmt.compareTo(BigDecimal.ZERO) != 0) { // 排款金额、排票金额不同时为0则校验
                Date expectDate = payScheCalcModel.getExpectDate();
                if (EmptyUtil.isEmpty(expectDate)) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单“%s”的排程付款日期不能为空。", "PayScheProcSubmitValidator_7", "tmc-psd-business", new Object[0]), billno));
                }
            }

            DynamicObject settleTypeJudge;
            Long orgId;

            // 排款金额不为0
            if (scheAmt.compareTo(BigDecimal.ZERO) != 0) {
                Long settleTypeId = payScheCalcModel.getSettleTypeId();
                if (null == settleTypeId || 0 == settleTypeId) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单号“%s”的排款结算方式不能为空。", "PayScheProcSubmitValidator_1", "tmc-psd-business", new Object[0]), billno));
                }
                Long acctBankId = payScheCalcModel.getAcctBankId();
                settleTypeJudge = settleTypeMap.get(settleTypeId);
                orgId = payScheCalcModel.getOrgId();
                // Whether a missing payment account is an error depends on the organisation's
                // system parameter and the chosen settlement type, as decided by the helper.
                boolean isCheckOurAcc = PayScheHelper.isCheckOurAccBySysParam(orgId, settleTypeJudge);
                if ((null == acctBankId || 0 == acctBankId) && isCheckOurAcc) { // 按系统参数判断是否需要校验付款账户
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("明细中的付款排程单号“%s”的排款付款账户不能为空。", "PayScheProcSubmitValidator_2", "tmc-psd-business", new Object[0]), billno));
                }

                String payChannel = payScheCalcModel.getPayChannel();
                if (StringUtils.isEmpty(payChannel)) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单“%s”的排款支付渠道不能为空。", "PayScheProcSubmitValidator_3", "tmc-psd-business", new Object[0]), billno));
                }

                if (settleTypeJudge == null) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("请填写付款排程单“%s”的排款结算方式。", "PayScheProcSubmitValidator_31", "tmc-psd-business", new Object[0]), mark));
                } else {
                    String paymentchannel = settleTypeJudge.getString("paymentchannel");
                    // The allowed channels are one string matched with String.contains, so a
                    // channel B passes against an allowed value "A,B"; the check is skipped when
                    // either side is empty.
                    if (EmptyUtil.isNoEmpty(paymentchannel) && !StringUtils.isEmpty(payChannel) && !paymentchannel.contains(payChannel)) {
                        this.addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单“%s”的排款支付渠道不在选定的排款结算方式限定支付渠道范围内，请更换排款支付渠道。", "PayScheProcSubmitValidator_28", "tmc-psd-business", new Object[0]), mark));
                    }
                }
            }

            // 排票金额不为0
            if (draftBillAmt.compareTo(BigDecimal.ZERO) != 0) {
                Long draftSettleTypeId = payScheCalcModel.getDraftSettleTypeId();
                String draftPayChannel = payScheCalcModel.getDraftpaychannel();
                if (null == draftSettleTypeId || 0 == draftSettleTypeId) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单“%s”的排票结算方式不能为空。", "PayScheProcSubmitValidator_4", "tmc-psd-business", new Object[0]), billno));
                }
                if (StringUtils.isEmpty(draftPayChannel)) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单“%s”的排票支付渠道不能为空。", "PayScheProcSubmitValidator_5", "tmc-psd-business", new Object[0]), billno));
                }
                String draftPayMethod = payScheCalcModel.getDraftPayMethod();
                // The DRAFTBOOK method means drafts are picked individually. Having none picked is
                // an error only when the model's freeze status is unfrozen.
                if (DraftPayTypeEnum.DRAFTBOOK.getValue().equals(draftPayMethod)) { // 排票方式为"选票据"
                    List<Long> draftBillIds = payScheCalcModel.getDraftBillIds();
                    if (EmptyUtil.isEmpty(draftBillIds) || draftBillIds.size() < 1) { // 未选择票据
                        String freezeStatus = payScheCalcModel.getFreezeStatus();
                        if (FreezeStatusEnum.UnFrozen.getValue().equals(freezeStatus)) {
                            this.addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单“%s”的票据号不能为空。", "PayScheProcSubmitValidator_6", "tmc-psd-business", new Object[0]), billno));
                        }
                    } else {
                        BigDecimal draftnoAmt = BigDecimal.ZERO;
                        for (Long draftBillId : draftBillIds) {
                            DynamicObject draft = draftBillMap.get(draftBillId);
                            draftnoAmt = draftnoAmt.add(draft.getBigDecimal("amount")); // 已选结算金额
                        }
                    }
                }
                // 关联排票付款账户的付款币种
                Long draftPayAcctId = payScheCalcModel.getDraftAcctBankId();
                DynamicObject draftBankAcct = null;
                if (EmptyUtil.isNoEmpty(draftPayAcctId)) {
                    // dataProvider, built from the same model list, supplies the draft account;
                    // its currency collection must contain the model's payment currency.
                    draftBankAcct = dataProvider.getBaseData("bd_accountbanks", draftPayAcctId);
                    Set<Long> currencyIdSet = draftBankAcct.getDynamicObjectCollection("currency").stream().map(o -> o.getDynamicObject("fbasedataid")).map(o -> (Long) o.getPkValue()).collect(Collectors.toSet());
                    if (!currencyIdSet.contains(payScheCalcModel.getCurrencyId())) {
                        this.addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单号“%s”的付款账户不支持所选的付款币种，请重新选择。", "PayScheProcSubmitValidator_24", "tmc-psd-business", new Object[0]), billno));
                    }
                }

                // The BEI draft channel requires a draft account flagged issetbankinterface; no
                // draft account at all counts as not enabled.
                boolean isDraftBePayChannelType = PayChannelEnum.BEI.getValue().equals(payScheCalcModel.getDraftpaychannel());
                if (isDraftBePayChannelType) {
                    boolean hasBeOfDraftBankAcct = false;
                    if (draftBankAcct != null) {
                        hasBeOfDraftBankAcct = draftBankAcct.getBoolean("issetbankinterface");
                    }
                    if (!hasBeOfDraftBankAcct) { // 排票支付渠道为"银企直连"时，排票付款账户必须要开通银企直连
                        if (draftBillAmt.compareTo(BigDecimal.ZERO) != 0) {
                            this.addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单号“%s”的排票付款账户未开通银企直连，请更换排票支付渠道。", "PayScheProcSubmitValidator_25", "tmc-psd-business", new Object[0]), billno));
                        }
                    }
                }

                // The same variable is reused for the draft settlement type, with the same
                // contains rule applied to the draft channel.
                settleTypeJudge = settleTypeMap.get(draftSettleTypeId);
                if (settleTypeJudge == null) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("请填写付款排程单“%s”的排票结算方式。", "PayScheProcSubmitValidator_30", "tmc-psd-business", new Object[0]), mark));
                } else {
                    String paymentchannel = settleTypeJudge.getString("paymentchannel");
                    if (EmptyUtil.isNoEmpty(paymentchannel) && !StringUtils.isEmpty(draftPayChannel) && !paymentchannel.contains(draftPayChannel)) {
                        this.addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单“%s”的排票支付渠道不在选定的排票结算方式限定支付渠道范围内，请更换排票支付渠道。", "PayScheProcSubmitValidator_29", "tmc-psd-business", new Object[0]), mark));
                    }
                }
                // The arrival-number rule applies only when a draft amount is scheduled.
                validateArrival(entity, payScheCalcModel, mark);
            }

            String bankAcctType = payScheCalcModel.getAcctBankType();
            Long bankAcctId = payScheCalcModel.getAcctBankId();
            Long currencyId = payScheCalcModel.getCurrencyId();
            boolean isBankAcctType = "bd_accountbanks".equals(bankAcctType);
            boolean isBePayType = PayChannelEnum.BEI.getValue().equals(payScheCalcModel.getPayChannel());
            DynamicObject bankAcct = null;
            // The currency check on the cash account runs whenever a non-zero bank account id is
            // present, even when the cash amount is zero.
            if (isBankAcctType && bankAcctId != null && bankAcctId != 0) { // 只针对银行账户,才进行下面的逻辑
                bankAcct = dataProvider.getBaseData("bd_accountbanks", bankAcctId);
                Set<Long> currencyIdSet = bankAcct.getDynamicObjectCollection("currency").stream().map(o -> o.getDynamicObject("fbasedataid")).map(o -> (Long) o.getPkValue()).collect(Collectors.toSet());
                if (!currencyIdSet.contains(currencyId)) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单号“%s”的付款账户不支持所选的付款币种，请重新选择。", "PayScheProcSubmitValidator_14", "tmc-psd-business", new Object[0]), billno));
                }
            }

            // The BEI cash channel needs a bank-type account with issetbankinterface set; any
            // other account type leaves hasBe false and is reported whenever the cash amount is
            // non-zero.
            if (isBePayType) {
                boolean hasBe = false;
                if (isBankAcctType) {
                    if (bankAcct != null) {
                        hasBe = bankAcct.getBoolean("issetbankinterface");
                    }
                }
                if (!hasBe) { // 排款支付渠道为"银企直连"时，排款付款账户必须要开通银企直连
                    if (scheAmt.compareTo(BigDecimal.ZERO) != 0) {
                        this.addErrorMessage(entity, String.format(ResManager.loadKDString("付款排程单号“%s”的付款账户未开通银企直连，请更换排款支付渠道。", "PayScheProcSubmitValidator_15", "tmc-psd-business", new Object[0]), billno));
                    }
                }
            }
        }
    }

    //排票结算方式类型为 DRAFT_TYPE_ARRIVAL 时，校验结算号是否为空
    private void validateArrival(ExtendedDataEntity entity, PayScheCalcModel payScheCalcModel, String mark) {
        // Without a draft settlement type there is nothing to compare.
        Long settlementId = payScheCalcModel.getDraftSettleTypeId();
        if (settlementId == null) {
            return;
        }
        DynamicObject settlementTypeObj = TmcDataServiceHelper.loadSingleFromCache(settlementId, "bd_settlementtype");
        // A settlement type missing from the cache yields null, and no arrival check is made.
        String settlementType = Optional.ofNullable(settlementTypeObj).map(o -> o.getString("settlementtype")).orElseGet(() -> null);
        if (!StringUtils.isEmpty(settlementType) && DRAFT_TYPE_ARRIVAL.equals(settlementType)) {
            String arrivalNo = payScheCalcModel.getLcArrivalNo();
            if (StringUtils.isEmpty(arrivalNo)) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("明细中的付款排程单号“%s”的结算号不能为空。", "PayScheProcSubmitValidator_38", "tmc-psd-business", new Object[0]), mark));
            }
        }
    }


    /**
     * For each model that picked individual drafts, sums the face amounts of its drafts from
     * draftBillMap and hands the sum to the overload; models without picked drafts are skipped.
     */
    private void checkBids(ExtendedDataEntity entity, List<PayScheCalcModel> toValidate) {
        for (PayScheCalcModel payScheCalcModel : toValidate) {

            String draftPayMethod = payScheCalcModel.getDraftPayMethod();
            if (!DraftPayTypeEnum.DRAFTBOOK.getValue().equals(draftPayMethod)) {
                continue;
            }
            List<Long> draftBillIds = payScheCalcModel.getDraftBillIds();
            if (EmptyUtil.isEmpty(draftBillIds) || draftBillIds.size() < 1) {
                continue;
            }
            BigDecimal draftnoAmt = BigDecimal.ZERO;
            for (Long draftBillId : draftBillIds) {
                DynamicObject draft = draftBillMap.get(draftBillId);
                draftnoAmt = draftnoAmt.add(draft.getBigDecimal("amount"));
            }

            this.checkBids(entity, payScheCalcModel, draftnoAmt);
        }
    }

    /**
     * Checks the bill-change case, where drafts with a larger face amount pay an application and a
     * receipt bill balances the surplus; non-change models return at once. Each failure adds one
     * message and stops further checks for that model.
     */
    private void checkBids(ExtendedDataEntity entity, PayScheCalcModel payScheCalcModel, BigDecimal draftnoAmt) {
        Boolean isBillBids = payScheCalcModel.isBillDibs();
        if (!isBillBids) {
            return;
        }
        BigDecimal scheAmt = payScheCalcModel.getScheAmt();
        BigDecimal draftBillAmt = payScheCalcModel.getDraftBillAmt();
        String billno = payScheCalcModel.getScheNumber();
        // Face amounts below the draft amount cannot cover the application, e.g. a draft face sum
        // of 9000 against a draft amount of 9200.
        if (draftnoAmt.compareTo(draftBillAmt) < 0) {
            this.addErrorMessage(entity, String.format(ResManager.loadKDString("票据找零业务下，明细中的付款排程单号%s的票据票面金额必须大于等于付款申请金额，请重新选票", "PayScheProcSubmitValidator_20", "tmc-psd-business", new Object[0]), billno));
            return;
        }
        // 平账金额判断
        Long dibsBalance = payScheCalcModel.getDibsBalance();
        if (EmptyUtil.isEmpty(dibsBalance)) {
            addBidsError(entity, billno);
            return;
        }
        // The balancing receipt is looked up by dibsBalance in cas_recbill; a missing id or a
        // missing bill is reported with the generic change error.
        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(dibsBalance, "cas_recbill", "id,actrecamt");
        if (EmptyUtil.isEmpty(recBill)) {
            addBidsError(entity, billno);
            return;
        }
        BigDecimal receiveAmount = recBill.getBigDecimal("actrecamt");
        // 现金金额为0，且票据差额=申请金额且 票据差额+已平账额=票面金额
        Boolean isBalanced = scheAmt.compareTo(BigDecimal.ZERO) == 0
                && draftBillAmt.compareTo(payScheCalcModel.getApplyAmt()) == 0
                && draftBillAmt.add(receiveAmount).compareTo(draftnoAmt) == 0;
        if (!isBalanced) {
            addBidsError(entity, billno);
        }
    }

    /**
     * Shared message for the three failing outcomes of the change check; %1$s takes the schedule
     * number.
     */
    private void addBidsError(ExtendedDataEntity entity, String billno) {
        this.addErrorMessage(entity, String.format(ResManager.loadKDString("操作失败。付款排程单%1$s进行票据找零业务, 所选票据或收款单金额有误，请处理后重新操作", "PayScheProcSubmitValidator_21", "tmc-psd-business", new Object[0]), billno));
    }

    /**
     * Checks the draft transfer lines: every line needs a transfer amount; for non-change models,
     * no amount may be negative, and the amounts must add up to the draft amount.
     */
    private void draftInfoValidate(List<PayScheCalcModel> scheDataList, ExtendedDataEntity data) {
        // 校验票面信息的转让金额
        scheDataList = scheDataList.stream()
                .filter(o -> EmptyUtil.isNoEmpty(o.getPayScheDraftInfos()))
                .filter(o -> o.isArchiveMerger() || EmptyUtil.isEmpty(o.getBatchnum())).collect(Collectors.toList());
        for (PayScheCalcModel payScheCalcModel : scheDataList) {

            // Merged models are identified in messages by batch number, because their own schedule
            // number is not used.
            String mark = payScheCalcModel.isArchiveMerger() ? String.format("BatchNo=%s", payScheCalcModel.getBatchnum()) : payScheCalcModel.getScheNumber();

            // 转让金额不能为空
            Optional<PayScheDraftInfo> anyEmptyTransferAmtOp = payScheCalcModel.getPayScheDraftInfos().stream().filter(o -> EmptyUtil.isEmpty(o.getTransferAmt())).findAny();
            // One empty transfer amount is enough to report the model and skip its remaining
            // checks, which would otherwise meet a null in the comparisons below.
            if (anyEmptyTransferAmtOp.isPresent()) {
                this.addErrorMessage(data, String.format(ResManager.loadKDString("%s 排程单对应的票面信息内的票据转让金额必须大于0", "PayScheSaveOfDraftInfoValidator_1", "tmc-psd-business", new Object[0]), mark));
                continue;
            }
            // Change models skip the negative and sum checks, since their face amounts exceed the
            // draft amount by design.
            boolean isBillDibs = payScheCalcModel.isBillDibs();
            if (!isBillDibs) {
                BigDecimal draftBillAmt = payScheCalcModel.getDraftBillAmt();
                if (EmptyUtil.isEmpty(draftBillAmt)) {
                    draftBillAmt = BigDecimal.ZERO;
                }
                List<PayScheDraftInfo> payScheDraftInfos = payScheCalcModel.getPayScheDraftInfos();
                List<PayScheDraftInfo> lessZeroTransferAmtModel = payScheDraftInfos.stream().filter(o -> BigDecimal.ZERO.compareTo(o.getTransferAmt()) > 0).collect(Collectors.toList());
                if (!lessZeroTransferAmtModel.isEmpty()) {
                    // Every negative line gets its own message, joined with CRLF into one error,
                    // and the sum check is then skipped for that model.
                    String errMsg = lessZeroTransferAmtModel.stream().map(draftinfo -> String.format(ResManager.loadKDString("%1$s 排程单对应票面信息转让金额不能小于0，当前金额为 %2$s，请修改", "PayScheSaveOfDraftInfoValidator_3", "tmc-psd-business", new Object[0]), mark, draftinfo.getTransferAmt())).collect(Collectors.joining("\r\n"));
                    this.addErrorMessage(data, errMsg);
                    continue;
                }
                BigDecimal draftTransferAmtSum = payScheCalcModel.getPayScheDraftInfos().stream().filter(Objects::nonNull).map(PayScheDraftInfo::getTransferAmt).reduce(BigDecimal.ZERO, BigDecimal::add);
                // compareTo ignores scale, so 1000.00 equals 1000. With a draft amount of 1000,
                // lines of 600 and 400 pass, while 600 and 300 are reported; a null draft amount
                // counts as 0.
                if (draftBillAmt.compareTo(draftTransferAmtSum) != 0) {
                    this.addErrorMessage(data, String.format(ResManager.loadKDString("%s 排程单对应的票面信息内的票据转让金额与排票金额不相等，请修改", "PayScheSaveOfDraftInfoValidator_2", "tmc-psd-business", new Object[0]), mark));
                }
            }
        }
    }
}
