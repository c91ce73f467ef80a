/*
 * Runs one-click automatic scheduling on the selected payment schedule bills, then saves and
 * audits the bills that pass. First it widens the selection with unselected bills in status
 * noschedule that share a payment application id with the selection, only for organizations where
 * AutoScheDataCreator.isCombine is true. Bills split from one payment application get a shared
 * batch number and one master, and the default rules gathered along the way choose the scheduling
 * service. Scheduling runs per organization, and the results are written back onto the bills and
 * validated. Every failure goes into errorInfoList and errIdSet, so that bill is left out of the
 * save and is reported later through onReturnOperation.
 */
package kd.tmc.psd.business.opservice.payschebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcAmountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.IPayScheService;
import kd.tmc.psd.business.service.paysche.autosche.AutoScheDataCreator;
import kd.tmc.psd.business.service.paysche.data.PayScheDataTransfer;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.data.provider.PayScheBaseDataProvider;
import kd.tmc.psd.business.service.paysche.helper.PayScheHelper;
import kd.tmc.psd.business.service.paysche.service.PayScheServiceFactory;
import kd.tmc.psd.common.enums.DraftPayTypeEnum;
import kd.tmc.psd.common.enums.FreezeStatusEnum;
import kd.tmc.psd.common.enums.PayChannelEnum;
import kd.tmc.psd.common.enums.ScheStatusEnum;

/**
 * 付款排程-一键自动排程
 */
public class PayScheBillAutoScheService extends AbstractTmcBizOppService{

    /**
     * Extends the parent's field list with every field of psd_schedulebill, so the loaded bills
     * carry every property that the calculation model transfer and the checks read.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("psd_schedulebill");
        selector.addAll(entityType.getAllFields().keySet());
        return selector;
    }

    /**
     * Expands the selection, builds calculation models, assigns batch numbers, and schedules and
     * writes back per organization. It then validates, saves the bills without errors through the
     * save operation, and updates those bills to the audited status. These steps must run in this
     * order: the batch numbers and default rules must exist before the service is created, and the
     * write-back must come before check and the save.
     */
    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {

        // Filled by getDynamicObject and read by addBillBatchNum. It holds the payment application
        // ids found on sibling bills whose status is outside the four statuses listed in
        // getnoSchedulePayIds.
        Set<Long> noSchedulePayBillIds = new HashSet<>(16);
        // The returned array holds the selected bills, fully reloaded, followed by the added
        // sibling bills. Every step below, including the save, treats both groups the same way.
        DynamicObject[] newDynamicObjects = getDynamicObject(dynamicObjects,noSchedulePayBillIds);

        //转换付款排程计算模型
        List<PayScheCalcModel> scheModels = new PayScheDataTransfer().transScheDataToCalcModelList(Arrays.asList(newDynamicObjects));
        //根据组织分组
        Map<Long, List<PayScheCalcModel>> orgIdGroupedMap =
                scheModels.stream().collect(Collectors.groupingBy(PayScheCalcModel::getOrgId));
        // Filled by addBillBatchNum and then handed to PayScheServiceFactory. If no payment
        // application has a non-empty rule, the factory receives an empty map.
        Map<Long, DynamicObject> defaultRules = new HashMap<>(16);

        //生成批次号
        addBillBatchNum(scheModels, orgIdGroupedMap, noSchedulePayBillIds,defaultRules);

        //生成本次排程页面唯一标识
        String virtualPageId = String.valueOf(DB.genGlobalLongId());
        //获取排程服务
        IPayScheService payScheService = PayScheServiceFactory.getPayScheService(defaultRules);
        //付款排程对象map,key-付款排程id
        Map<Object, DynamicObject> scheBillMap =
                Stream.of(newDynamicObjects).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));
        //币种精度
        Map<Long, Integer> scaleMap = TmcAmountHelper
                .getScaleMap(scheModels.stream().map(PayScheCalcModel::getCurrencyId).collect(Collectors.toSet()));
        //按组织分组进行排程计算
        for (Map.Entry<Long, List<PayScheCalcModel>> entry : orgIdGroupedMap.entrySet()) {
            // Each organization gets a new transfer object for its write-back. The dataProvider
            // created inside the loop is also limited to that organization's models.
            PayScheDataTransfer dataTransfer = new PayScheDataTransfer();
            Long orgId = entry.getKey();
            // The models are changed in place by autoSchedule. Because the same objects are
            // referenced by scheModels, check later sees the calculated values.
            try {
                //排程服务进行计算
                payScheService.autoSchedule(orgId, entry.getValue(), virtualPageId, true);
                //判断是否命中规则报错
                String errMsg = ResManager.loadKDString("无符合条件的一键自动排程规则，请确认", "PayScheBillAutoScheService_1",
                        "tmc-psd-business");
                //错误提示
                for (PayScheCalcModel paySche : entry.getValue()) {
                    // A bill that matched no rule is still written back in the loop below. It is
                    // left out of the save only because addErrorMessage put its id into errIdSet.
                    if (paySche.isNotMatchAutoScheRule()) {//没有命中规则
                        DynamicObject scheBill = scheBillMap.get(paySche.getScheId());
                        if (scheBill != null) {
                            addErrorMessage(scheBill, errMsg);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception marks every bill of this organization with the exception message.
                // The balance is recalculated with the currency scale, but nothing is copied back
                // onto the bills.
                for (PayScheCalcModel paySche : entry.getValue()) {
                    //重新计算余额
                    paySche.reCalcBalance(scaleMap.get(paySche.getCurrencyId()));
                    DynamicObject scheBill = scheBillMap.get(paySche.getScheId());
                    if (scheBill != null) {
                        addErrorMessage(scheBill, e.getMessage());
                    }
                }
                // The continue skips the write-back for the failed organization. The other
                // organizations still run, and their results can still be saved.
                continue;
            }
            //将组织下的计算结果写回付款排程
            PayScheBaseDataProvider dataProvider = new PayScheBaseDataProvider(entry.getValue());
            //遍历计算模型
            for (PayScheCalcModel paySche : entry.getValue()) {
                //重新计算余额
                paySche.reCalcBalance(scaleMap.get(paySche.getCurrencyId()));
                // A model whose schedule id has no loaded bill is skipped, so it changes nothing
                // on the data side.
                DynamicObject scheBill = scheBillMap.get(paySche.getScheId());
                if (scheBill == null) {
                    continue;
                }
                // Resets waitpayamt to the full applyamt before the calculated properties are
                // transferred onto the bill.
                scheBill.set("waitpayamt", scheBill.get("applyamt"));
                //填充数据回付款排程
                dataTransfer.transCalcModelPropsToPayScheData(scheBill, paySche, dataProvider, new HashMap<>(2));
            }
        }

        //校验
        PayScheBaseDataProvider dataProvider = new PayScheBaseDataProvider(scheModels);
        // Check also visits the bills that already failed scheduling, but it skips any id already
        // present in errIdSet.
        check(scheBillMap, scheModels, dataProvider);
        // errIdSet is an instance field, so errors recorded earlier on the same service instance
        // also remove their bills here.
        List<DynamicObject> successDataList =
            Arrays.stream(newDynamicObjects).filter(o->!errIdSet.contains(o.getLong("id"))).collect(Collectors.toList());
        // When every bill has failed, nothing is saved or updated, and only the collected errors
        // reach the result.
        if (successDataList.size() == 0){
            return;
        }
        // A failed save aborts the whole operation with the decoded message. No bill then reaches
        // the audit update below, even bills that were valid on their own.
        OperationResult executeOperate = OperationServiceHelper.executeOperate("save", "psd_schedulebill"
                , successDataList.toArray(new DynamicObject[0]), OperateOption.create());
        if (!executeOperate.isSuccess()){
            throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(executeOperate));
        }

        // Runs only after a successful save. It builds one lightweight object per bill, carrying
        // the id, the audit status and whatever scheBillTransAuditProcess sets from the checked
        // amounts.
        List<DynamicObject> needUpdateScheIdList = new ArrayList<>(successDataList.size());
        for (DynamicObject payScheBill : successDataList) {
            // The type is taken from the first bill. The array is non-empty here, because
            // successDataList was non-empty.
            DynamicObject scheBillUpdateInfo = new DynamicObject(newDynamicObjects[0].getDynamicObjectType());
            scheBillUpdateInfo.set("id",payScheBill.getPkValue());
            scheBillUpdateInfo.set("billstatus", BillStatusEnum.AUDIT.getValue());
            // 通过校验则直接更新排程单金额以及占用金额
            BigDecimal checkAmt = payScheBill.getBigDecimal("amount");
            BigDecimal checkDraftAmt = payScheBill.getBigDecimal("draftamt");
            PayScheHelper.scheBillTransAuditProcess(scheBillUpdateInfo,checkAmt,checkDraftAmt);
            needUpdateScheIdList.add(scheBillUpdateInfo);
        }
        // Writes all the audit-status objects in a single call.
        SaveServiceHelper.update(needUpdateScheIdList.toArray(new DynamicObject[0]));


    }

    /**
     * Collects one entry per failed check, not one per bill. A bill can appear several times with
     * different messages. The list is appended to the result in onReturnOperation.
     */
    private List<OperateErrorInfo> errorInfoList = new ArrayList<>(8);
    /**
     * The ids of bills with at least one error. It decides which bills check skips and which bills
     * are saved.
     */
    private Set<Long> errIdSet = new HashSet<>(8);

    /**
     * Validates every model in two independent groups: the fields for the cash amount when scheAmt
     * is non-zero, and the fields for the draft amount when draftBillAmt is non-zero. Each failed
     * rule adds its own message, so one bill can collect several errors in one pass.
     */
    private void check(Map<Object, DynamicObject> scheBillMap, List<PayScheCalcModel> scheModels,
        PayScheBaseDataProvider dataProvider) {
        for (PayScheCalcModel payScheCalcModel : scheModels) {
            Long scheId = payScheCalcModel.getScheId();
            // Only the errors from earlier steps are skipped here. Inside one model, every rule
            // below still runs after the first failure.
            if (errIdSet.contains(scheId)){
                continue;
            }
            DynamicObject entity = scheBillMap.get(scheId);
            if (entity == null){
                continue;
            }
            String billno = payScheCalcModel.getScheNumber();
            BigDecimal scheAmt = payScheCalcModel.getScheAmt();
            BigDecimal draftBillAmt = payScheCalcModel.getDraftBillAmt();
            //只有未排程状态才能排程
            if(!ScheStatusEnum.NOSCHEDULE.getValue().equals(payScheCalcModel.getScheStatus())){
                String scheStatusMsg = String.format(ResManager.loadKDString("请选择排程状态为未排程的付款申请单", "PayScheBillAutoScheService_10",
                    "tmc-psd-business"), billno);
                addErrorMessage(entity,scheStatusMsg);
            }
            // 1. 有排款金额的情况下校验
            if (scheAmt.compareTo(BigDecimal.ZERO) != 0) {
                // 结算方式不能为空
                Long settleTypeId = payScheCalcModel.getSettleTypeId();
                if (null == settleTypeId || 0 == settleTypeId){
                    addErrorMessage(entity , String.format(ResManager.loadKDString("付款排程单号%s的排款结算方式不能为空", "PayScheBillAutoScheService_2",
                        "tmc-psd-business"), billno));
                }
                // 付款账户不能为空
                Long acctBankId = payScheCalcModel.getAcctBankId();
                if (null == acctBankId || 0 == acctBankId){
                    addErrorMessage(entity , String.format(ResManager.loadKDString("付款排程单号%s的排款付款账户不能为空", "PayScheBillAutoScheService_3",
                        "tmc-psd-business"), billno));
                }
                // 排款支付渠道不能为空
                String payChannel = payScheCalcModel.getPayChannel();
                if (StringUtils.isEmpty(payChannel)){
                    addErrorMessage(entity ,
                        String.format(ResManager.loadKDString("付款排程单号%s的排款支付渠道不能为空", "PayScheBillAutoScheService_4",
                            "tmc-psd-business"), billno));
                }
                //排款结算方式校验
                DynamicObject settleTypeDO = dataProvider.getBaseData("bd_settlementtype", payScheCalcModel.getSettleTypeId());
                if (settleTypeDO == null) {
                    addErrorMessage(entity , String.format(ResManager.loadKDString("请填写付款排程单“%s”的排款结算方式。", "PayScheProcSubmitValidator_31",
                        "tmc-psd-business"), billno));
                } else {
                    String paymentchannel = settleTypeDO.getString("paymentchannel");
                    // A substring check on the settlement type's paymentchannel text. When that
                    // text is empty, any pay channel is accepted.
                    if (EmptyUtil.isNoEmpty(paymentchannel) && !paymentchannel.contains(payChannel)) {
                        addErrorMessage(entity , String.format(ResManager.loadKDString("付款排程单“%s”的排款支付渠道不在选定的排款结算方式限定支付渠道范围内，请更换排款支付渠道。", "PayScheProcSubmitValidator_28",
                            "tmc-psd-business"), billno));

                    }
                }

                // 校验银行账户信息
                Long payAcctId = payScheCalcModel.getAcctBankId();
                DynamicObject payBankAcct = dataProvider.getBaseData("bd_accountbanks", payAcctId);
                // An account that cannot be found skips every account rule. The only report left
                // is the empty id check above.
                if (payBankAcct != null && EmptyUtil.isNoEmpty(payBankAcct)) {
                    // 1.2 银行账户币种校验
                    Set<Long> currencyIdSet = payBankAcct.getDynamicObjectCollection("currency").stream()
                            .map(o -> o.getDynamicObject("fbasedataid")).map(o -> (Long) o.getPkValue())
                            .collect(Collectors.toSet());
                    // The account's currency collection must include the bill currency. An account
                    // with no currencies listed therefore fails this rule.
                    if (!currencyIdSet.contains(payScheCalcModel.getCurrencyId())) {
                        addErrorMessage(entity , String.format(
                                ResManager.loadKDString("付款排程单号%s的排款付款账户不支持所选的付款币种, 请重新选择",
                                        "PayScheBillAutoScheService_18", "tmc-psd-business"),
                                billno));
                    }
                    // 1.3 银企互联校验
                    if (PayChannelEnum.BEI.getValue().equals(payScheCalcModel.getPayChannel())) {
                        boolean isSetBankInterface = payBankAcct.getBoolean("issetbankinterface");
                        if (!isSetBankInterface) {
                            addErrorMessage(entity , String.format(ResManager.loadKDString(
                                    "付款排程单号%s的排款付款账户未开通银企直连, 请更换排票支付渠道",
                                    "PayScheBillAutoScheService_12", "tmc-psd-business"),
                                    billno));
                        }
                    }
                    // 1.4 网银 开通校验
                    else if (PayChannelEnum.ONLINEBANK.getValue().equals(payScheCalcModel.getPayChannel())) {
                        boolean isOpenBank = payBankAcct.getBoolean("isopenbank");
                        if (!isOpenBank) {
                            addErrorMessage(entity , String.format(ResManager.loadKDString(
                                    "付款排程单号%s的排款付款账户未开通网上银行, 请更换排票支付渠道",
                                    "PayScheBillAutoScheService_13", "tmc-psd-business"),
                                    billno));
                        }
                    }
                    // 1.5 排款结算方式校验: 取决于银行账户的限定结算方式
                    Set<Long> settlementTypeIds =
                            payBankAcct.getDynamicObjectCollection("settlementtype").stream()
                                    .map(o -> o.getDynamicObject("fbasedataid"))
                                    .map(o -> (Long) o.getPkValue()).collect(Collectors.toSet());
                    // An empty restricted list on the account allows every settlement type.
                    // Otherwise the settlement type id must be in the list.
                    if (settleTypeDO != null && settlementTypeIds.size() > 0 && !settlementTypeIds.contains(settleTypeDO.getLong("id"))) {
                        addErrorMessage(entity , String.format(ResManager.loadKDString(
                                "付款排程单号“%s”的排款结算方式不在排款付款账户的限定结算方式范围，请确认。",
                                "PayScheBillAutoScheService_19", "tmc-psd-business"), billno));
                    }
                    //1.6 单笔限额
                    DynamicObject strategy = payBankAcct.getDynamicObject("strategy");
                    // The limit applies only when the account has a strategy with a non-empty
                    // singlelimit. For example, a limit of 50000 rejects a scheAmt of 60000 but
                    // accepts exactly 50000.
                    if (EmptyUtil.isNoEmpty(strategy)){
                        BigDecimal singlelimit = strategy.getBigDecimal("singlelimit");
                        if (EmptyUtil.isNoEmpty(singlelimit)){
                            if (scheAmt.compareTo(singlelimit) > 0){
                                addErrorMessage(entity , String.format(ResManager.loadKDString(
                                        "付款排程单号“%s”排款金额超出排款付款账户的单笔支付限额，请确认。",
                                        "PayScheBillAutoScheService_20", "tmc-psd-business"), billno));
                            }
                        }
                    }
                }
            }

            // 2 有排票金额的情况下校验
            if (draftBillAmt.compareTo(BigDecimal.ZERO) != 0) {
                // 排票结算方式不能为空
                Long draftSettleTypeId = payScheCalcModel.getDraftSettleTypeId();
                String draftPayChannel = payScheCalcModel.getDraftpaychannel();
                if (null == draftSettleTypeId || 0 == draftSettleTypeId){
                    addErrorMessage(entity , String.format(ResManager.loadKDString("付款排程单号%s的排票结算方式不能为空", "PayScheBillAutoScheService_5",
                        "tmc-psd-business"), billno));
                }
                // 排票支付渠道不能为空
                if (StringUtils.isEmpty(draftPayChannel)){
                    addErrorMessage(entity , String.format(ResManager.loadKDString("付款排程单号%s的排票支付渠道不能为空", "PayScheBillAutoScheService_6",
                        "tmc-psd-business"), billno));
                }
                // 排票方式为票据台账时票据号不能为空
                String draftPayMethod = payScheCalcModel.getDraftPayMethod();
                // Bill numbers are required only for the DRAFTBOOK pay method, and only when the
                // freeze status is UnFrozen. Other freeze statuses accept an empty bill list.
                if (DraftPayTypeEnum.DRAFTBOOK.getValue().equals(draftPayMethod)){
                    List<Long> draftBillIds = payScheCalcModel.getDraftBillIds();
                    if (EmptyUtil.isEmpty(draftBillIds) || draftBillIds.size() < 1){
                        // 获取票据冻结状态
                        String freezeStatus = payScheCalcModel.getFreezeStatus();
                        // 票据未冻结时票据号不能为空
                        if (FreezeStatusEnum.UnFrozen.getValue().equals(freezeStatus)){
                            addErrorMessage(entity , String.format(ResManager.loadKDString("付款排程单号%s的票据号不能为空", "PayScheBillAutoScheService_7",
                                "tmc-psd-business"), billno));
                        }
                    }
                }
                // 排票付款账户信息校验
                Long draftPayAcctId = payScheCalcModel.getDraftAcctBankId();
                DynamicObject draftBankAcct = null;
                // The draft account is looked up only when its id is non-empty. Otherwise
                // draftBankAcct stays null, and the currency and restriction checks are skipped.
                if (EmptyUtil.isNoEmpty(draftPayAcctId)){
                    draftBankAcct = dataProvider.getBaseData("bd_accountbanks", draftPayAcctId);
                }
                if (draftBankAcct != null){
                    // 银行账户币种校验
                    Set<Long> currencyIdSet = draftBankAcct.getDynamicObjectCollection("currency").stream()
                            .map(o -> o.getDynamicObject("fbasedataid")).map(o -> (Long) o.getPkValue())
                            .collect(Collectors.toSet());
                    if (!currencyIdSet.contains(payScheCalcModel.getCurrencyId())) {
                        addErrorMessage(entity , String.format(
                                ResManager.loadKDString("付款排程单号%s的排票付款账户不支持所选的付款币种, 请重新选择",
                                        "PayScheBillAutoScheService_8", "tmc-psd-business"),
                                billno));
                    }
                }

                // 银企互联校验
                boolean isDraftBePayChannelType = PayChannelEnum.BEI.getValue().equals(payScheCalcModel.getDraftpaychannel());
                // Unlike the cash checks, a missing draft account counts as not connected. A BEI
                // draft channel without a resolvable account is therefore reported.
                if (isDraftBePayChannelType){
                    boolean hasBeOfDraftBankAcct = false;
                    if (draftBankAcct != null){
                        hasBeOfDraftBankAcct = draftBankAcct.getBoolean("issetbankinterface");
                    }
                    if (!hasBeOfDraftBankAcct && draftBillAmt.compareTo(BigDecimal.ZERO) != 0) {
                        addErrorMessage(entity , String.format(ResManager.loadKDString(
                                "付款排程单号%s的排票付款账户未开通银企直连, 请更换排票支付渠道",
                                "PayScheBillAutoScheService_9", "tmc-psd-business"), billno));
                    }
                }

                // 网上银行校验
                boolean isDraftBePayChannelOnline = PayChannelEnum.ONLINEBANK.getValue().equals(payScheCalcModel.getDraftpaychannel());
                // The same rule applies to online banking: with no draft account, hasOpenBank
                // stays false and an error is added.
                if (isDraftBePayChannelOnline) {
                    boolean hasOpenBank = false;
                    if (draftBankAcct != null) {
                        hasOpenBank = draftBankAcct.getBoolean("isopenbank");
                    }
                    if (!hasOpenBank) {
                        addErrorMessage(entity , String.format(ResManager.loadKDString(
                                "付款排程单号%s的排票付款账户未开通网上银行, 请更换排票支付渠道",
                                "PayScheBillAutoScheService_11", "tmc-psd-business"), billno));
                    }
                }

                // 排票结算方式校验: 取决于银行账户的限定结算方式
                DynamicObject settleTypeDO = dataProvider.getBaseData("bd_settlementtype", draftSettleTypeId);
                // The continue skips the remaining draft rules for this model. Those rules are the
                // last ones, so no other checks are lost.
                if (settleTypeDO == null) {
                    addErrorMessage(entity, String.format(
                        ResManager.loadKDString("请填写付款排程单“%s”的排票结算方式。", "PayScheProcSubmitValidator_30",
                            "tmc-psd-business"), billno));
                    continue;
                }
                String paymentchannel = settleTypeDO.getString("paymentchannel");
                // The same substring rule as for the cash channel, applied to the draft pay
                // channel.
                if (EmptyUtil.isNoEmpty(paymentchannel) && !paymentchannel.contains(draftPayChannel)) {
                    addErrorMessage(entity, String.format(
                        ResManager.loadKDString("付款排程单“%s”的排票支付渠道不在选定的排票结算方式限定支付渠道范围内，请更换排票支付渠道。",
                            "PayScheProcSubmitValidator_29", "tmc-psd-business"), billno));
                }
                if (draftBankAcct != null) {
                    Set<Long> settlementTypeIds = draftBankAcct.getDynamicObjectCollection("settlementtype").stream()
                            .map(o -> o.getDynamicObject("fbasedataid")).map(o -> (Long) o.getPkValue())
                            .collect(Collectors.toSet());
                    // An empty restricted list on the draft account allows any draft settlement
                    // type.
                    if (settleTypeDO != null && settlementTypeIds.size() > 0
                            && !settlementTypeIds.contains(settleTypeDO.getLong("id"))) {
                        addErrorMessage(entity , String.format(ResManager.loadKDString(
                                "付款排程单号“%s”的排票结算方式不在排款付款账户的限定结算方式范围，请确认。",
                                "PayScheBillAutoScheService_21", "tmc-psd-business"), billno));
                    }
                }
            }
        }

    }

    /**
     * Records one error for the bill: the message is prefixed with the bill number and keyed by
     * the bill's pk and entity name. It also marks the bill's id as failed, which excludes the
     * bill from the save.
     */
    private void addErrorMessage(DynamicObject paySche,String msg){
        OperateErrorInfo operateErrorInfo =
            new OperateErrorInfo("", ErrorLevel.Error, paySche.getPkValue(), paySche.getDynamicObjectType().getName());
        operateErrorInfo.setMessage(paySche.get("billno") + ":" + msg);
        errorInfoList.add(operateErrorInfo);
        errIdSet.add(paySche.getLong("id"));
    }

    /**
     * The parent's handling runs first. Then every collected error is appended to the returned
     * result, including the scheduling errors of bills that were never saved.
     */
    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        super.onReturnOperation(e);
        for (OperateErrorInfo operateErrorInfo : errorInfoList) {
            e.addErrorInfo(operateErrorInfo);
        }
    }

    /**
     * 同源付款拆单的付款排程需要生成同个批次号
     */
    private void addBillBatchNum(List<PayScheCalcModel> scheModels, Map<Long, List<PayScheCalcModel>> orgIdGroupedMap,
            Set<Long> noSchedulePayBillIds, Map<Long, DynamicObject> defaultRules) {
        // 同个付款申请单ID一共生成了多少笔排程单
        Map<Long, List<PayScheCalcModel>> groupByPayBillIdMap =
                scheModels.stream().collect(Collectors.groupingBy(PayScheCalcModel::getPayBillId));
        // One page id is shared by every AutoScheDataCreator built in this method. It is separate
        // from the virtualPageId that process later passes to autoSchedule.
        String pageId = String.valueOf(DB.genGlobalLongId());
        Map<Long, String> sourceBatchNums = new HashMap<>(16);
        // 计算出总共需要排程的付款申请单的批次号
        for (Map.Entry<Long, List<PayScheCalcModel>> entry : groupByPayBillIdMap.entrySet()) {
            List<PayScheCalcModel> payScheCalcModels = entry.getValue();
            // A payment application with only one schedule bill gets no batch number and
            // contributes no default rules.
            if (payScheCalcModels == null || payScheCalcModels.size() <= 1) {
                continue;
            }
            // The first model of the group supplies the organization id and the status used to
            // decide whether the batch number is kept.
            PayScheCalcModel payScheCalcModel = payScheCalcModels.get(0);
            Long orgId = payScheCalcModel.getOrgId();
            long payBillId = entry.getKey();
            // A payment application that is also referenced by a sibling whose status is outside
            // the four in getnoSchedulePayIds gets no batch number here.
            if (noSchedulePayBillIds.contains(payBillId)){
                continue;
            }
            // 调用自动排程数据构建器
            AutoScheDataCreator autoScheDataCreator =
                    new AutoScheDataCreator(orgId, pageId, entry.getValue(), true);
            // 获取批次号
            String batchNum = autoScheDataCreator.getBatchNum(payBillId);
            // 获取启用规则map
            Map<Long, DynamicObject> ruleMap = autoScheDataCreator.getDefaultRules();
            // The rules are merged only when this payment application itself has a non-empty rule.
            // The whole ruleMap is then copied, so later entries overwrite earlier ones that share
            // a key.
            if ((ruleMap != null && ruleMap.get(payBillId) != null && EmptyUtil.isNoEmpty(ruleMap.get(payBillId)))){
                defaultRules.putAll(ruleMap);
            }
            // The batch number is kept only when it is non-empty and the group's first model is
            // still in noschedule status.
            if (StringUtils.isNotEmpty(batchNum) && ScheStatusEnum.NOSCHEDULE.getValue().equals(payScheCalcModel.getScheStatus())) {
                sourceBatchNums.put(payBillId, batchNum);
            }
        }

        // With no batch numbers to assign, nothing changes. The defaultRules gathered so far still
        // reach the caller.
        if (sourceBatchNums.isEmpty()) {
            return;
        }

        // 按组织为同源排程单设置批次号，每个付款申请单的首笔设为主数据
        Set<Long> masterPayBillIds = new HashSet<>(16);
        for (Map.Entry<Long, List<PayScheCalcModel>> entry : orgIdGroupedMap.entrySet()) {
            // 获取排程单据
            List<PayScheCalcModel> payScheCalcModels = entry.getValue();
            // Organizations with fewer than two models are skipped. A split payment application
            // always has at least two models in the organization that holds it.
            if (payScheCalcModels.size() == 0 || payScheCalcModels.size() == 1) {
                continue;
            }
            for (PayScheCalcModel payScheCalcModel : payScheCalcModels) {
                long payBillId = payScheCalcModel.getPayBillId();
                if (sourceBatchNums.containsKey(payBillId)) {
                    String batchNum = sourceBatchNums.get(payBillId);
                    payScheCalcModel.setBatchnum(batchNum);
                    // masterPayBillIds is shared across organizations, so each payment application
                    // gets exactly one master. For example, if bills A and B both come from
                    // payment application 100, then A, met first in list order, becomes the
                    // master, and both get the same batch number.
                    if (masterPayBillIds.add(payBillId)) {
                        payScheCalcModel.setMasterData(true);
                    }
                }
            }

        }

    }

    /**
     * Reloads the selected bills in full and collects their payment application ids by company. It
     * then adds every other noschedule bill that references those ids in organizations where
     * isCombine is true. It fills noSchedulePayBillIds as a side effect.
     */
    private DynamicObject[] getDynamicObject(DynamicObject[] dynamicObjects,Set<Long> noSchedulePayBillIds){
        List<Long> existIds = Arrays.stream(dynamicObjects).map(v -> v.getLong("id")).collect(Collectors.toList());
        DynamicObject[] payScheduleObject = TmcDataServiceHelper.load(existIds.toArray(),
            EntityMetadataCache.getDataEntityType("psd_schedulebill"));
        // The key is company_id, and the value holds the distinct non-null e_payid values from the
        // entries of that company's bills.
        Map<Long,Set<Long>> orgPayBillIds = new HashMap<>(payScheduleObject.length);
        for (DynamicObject dynamicObject : payScheduleObject) {
            DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection("entrys");
            // Bills without entries contribute no payment application ids, so they never pull in
            // siblings. They are still kept in the result.
            if (entries == null || entries.size() == 0){
                continue;
            }
            Long org = dynamicObject.getLong("company_id");
            Set<Long> payBillIds = orgPayBillIds.computeIfAbsent(org, v -> new HashSet<>(16));
            for (DynamicObject entry : entries) {
                Long payBillId = entry.getLong("e_payid");
                if (payBillId == null) {
                    continue;
                }
                payBillIds.add(payBillId);
            }
        }
        //过滤没有启用同源单据合并拆分的组织
        Set<Long> removeOrgId = new HashSet<>(32);
        // One AutoScheDataCreator is built per company just to read isCombine. Companies where it
        // is false are removed, so they never get sibling bills.
        for (Long orgId : orgPayBillIds.keySet()) {
            AutoScheDataCreator autoScheDataCreator = new AutoScheDataCreator(orgId);
            boolean isCombine = autoScheDataCreator.isCombine();
            if (!isCombine){
                removeOrgId.add(orgId);
            }
        }
        orgPayBillIds.keySet().removeIf(p->removeOrgId.contains(p));

        Set<Long> payIds = new HashSet<>(32);
        for (Map.Entry<Long, Set<Long>> entry : orgPayBillIds.entrySet()) {
            payIds.addAll(entry.getValue());
        }
        DynamicObject[] scheduleBills = null;
        // With no remaining payment ids, scheduleBills stays null and only the reloaded selection
        // is returned.
        if (payIds.size() > 0) {
            // The query reads only id, schedulstatus and the entry payment ids, because these
            // bills are needed only to classify statuses and pick ids.
            QFilter qPayId = new QFilter("entrys.e_payid", "in", payIds);
            DynamicObject[] payScheduleBills = TmcDataServiceHelper.load("psd_schedulebill",
                "id, schedulstatus, entrys.e_payid", new QFilter[] {qPayId});
            // Runs over every bill that shares a payment application with the selection, including
            // the selected bills themselves.
            noSchedulePayBillIds.addAll(getnoSchedulePayIds(payScheduleBills));
            List<DynamicObject> noScheduleBills = getScheduleObjects(payScheduleBills);
            Set<Long>  removeIds = noScheduleBills.stream().map(v-> v.getLong("id")).collect(Collectors.toSet());
            List<Long> payScheduleBillsIds = Arrays.stream(payScheduleBills).map(v->v.getLong("id")).collect(Collectors.toList());
            // The remaining ids are the noschedule bills that were not selected. For example, if
            // payment application 100 has selected bill A, unselected bill B in noschedule and
            // bill C in another status, only B is added.
            payScheduleBillsIds.removeAll(existIds);
            payScheduleBillsIds.removeAll(removeIds);
            // The chosen siblings are loaded in full, with the whole entity type, because they go
            // through the same calculation, check and save as the selected bills.
            scheduleBills = TmcDataServiceHelper.load(payScheduleBillsIds.toArray(),
                EntityMetadataCache.getDataEntityType("psd_schedulebill"));
        }
        // The array is sized to the selection alone unless siblings were found. The selection is
        // copied first, so the selected bills keep their positions at the front.
        DynamicObject[] newDynamicObjects = new DynamicObject[payScheduleObject.length];
        if (scheduleBills != null && scheduleBills.length>0){
            newDynamicObjects = new DynamicObject[payScheduleObject.length + scheduleBills.length];
        }
        System.arraycopy(payScheduleObject,0, newDynamicObjects,0,payScheduleObject.length);
        if (scheduleBills != null && scheduleBills.length>0){
            System.arraycopy(scheduleBills,0, newDynamicObjects,payScheduleObject.length,scheduleBills.length);
        }
        return newDynamicObjects;
    }

    /**
     * Returns the payment application ids on bills whose status is outside yetchargeback,
     * afreshsche, discard and noschedule. Every entry's e_payid is added, null values included.
     */
    private Set<Long> getnoSchedulePayIds(DynamicObject[] payScheduleBills){
        Set<String> scheduleStatus = new HashSet<>(4);
        scheduleStatus.add("yetchargeback");
        scheduleStatus.add("afreshsche");
        scheduleStatus.add("discard");
        scheduleStatus.add("noschedule");
        List<DynamicObject> noScheduleBills =
            Arrays.stream(payScheduleBills)
                .filter(v -> !scheduleStatus.contains(v.getString("schedulstatus"))).collect(Collectors.toList());
        Set<Long> noSchedulePayBillIds = new HashSet<>(16);
        for (DynamicObject scheduleBill : noScheduleBills) {
            DynamicObjectCollection entries = scheduleBill.getDynamicObjectCollection("entrys");
            if (entries == null ||EmptyUtil.isEmpty(entries) || entries.size() == 0){
                continue;
            }
            for (DynamicObject entry : entries) {
                noSchedulePayBillIds.add(entry.getLong("e_payid"));
            }
        }
        return noSchedulePayBillIds;
    }


    /**
     * Returns the bills whose status is anything other than noschedule. getDynamicObject then
     * removes them from the siblings that it adds.
     */
    private List<DynamicObject> getScheduleObjects(DynamicObject[] payScheduleBills){
        return Arrays.stream(payScheduleBills).filter(v -> !v.getString("schedulstatus").equals("noschedule"))
            .collect(Collectors.toList());
    }

}
