/*
 * Picks draft bills from per-organisation candidate pools to cover each waiting payment schedule,
 * within an optional running budget, and locks the picks through a page-keyed lock cache. execute
 * first copies each schedule's rule settings onto its model through fillBillRuleData, releases the
 * bills the schedules held from a previous run, and drops locked bills from all four pools. It
 * then either hands the whole batch to a class named in the app parameters, or walks the schedules
 * in order: book-type schedules go to the rule-driven selectBill, and pay-type schedules go to the
 * exact-match selectPayBill. Both selectors narrow the candidates, pick greedily from a sorted
 * list, write bill ids and amounts onto the schedule model, and shrink both the pools and the
 * budget. They also record which settlement types took linked bills, which changes what later
 * schedules of that type can see.
 */
package kd.tmc.psd.business.service.paysche.autosche.bill;

import java.math.BigDecimal;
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
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sdk.tmc.psd.extpoint.IPayScheduleSelectBill;
import kd.sdk.tmc.psd.extpoint.param.PayScheduleInfo;
import kd.sdk.tmc.psd.extpoint.param.PaySchedulePropVal;
import kd.sdk.tmc.psd.extpoint.param.SelectBillParam;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.IDraftBillProvider;
import kd.tmc.psd.business.service.paysche.autosche.IAutoPayScheExecutor;
import kd.tmc.psd.business.service.paysche.autosche.data.DraftBillCoreData;
import kd.tmc.psd.business.service.paysche.autosche.data.WaitScheData;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.common.enums.BillRuleBalanceEnum;
import kd.tmc.psd.common.enums.BillRulePrimeEnum;
import kd.tmc.psd.common.enums.DefaultAccountTypeEnum;
import kd.tmc.psd.common.enums.DraftAccountTypeEnum;
import kd.tmc.psd.common.enums.DraftPayTypeEnum;
import kd.tmc.psd.common.enums.SelectSettleTypeEnum;
import kd.tmc.psd.common.enums.SettleMentTypeEnum;
import kd.tmc.psd.common.untils.StringUtils;

/**
 * Holds mutable selection state for one organisation and page, so state left by one execute call
 * carries into the next call on the same instance: bills removed from the pools are never added
 * back, and selected ids keep accumulating.
 */
public class AutoPayScheBillExecutor implements IAutoPayScheExecutor {

    private static Log logger = LogFactory.getLog(AutoPayScheBillExecutor.class);


    /**
     * Ids of every bill chosen by this instance; it is only added to, and the whole set is handed
     * to the lock cache after each selection pass.
     */
    private Set<Long> selectedBillIdSet;

    // 可选的银行票据
    private Set<DraftBillCoreData> bankBills;
    // 开票付款可选的银行票据
    private Set<DraftBillCoreData> bankPayBills;
    // 可选的商业票据
    private Set<DraftBillCoreData> bizBills;
    // 开票付款可选的商业票据
    private Set<DraftBillCoreData> bizPayBills;

    /**
     * 锁票缓存
     */
    private DraftBillLockCache billLockCache;

    /**
     * 本次可选的总金额
     */
    private BigDecimal totalAmt;

    /**
     * 本次进行选票的计划 ID
     */
    private Set<Long> curScheIdSet;
    /**
     * 匹配到联动结算方式的计划结算方式集合
     */
    private Set<Long> selectLinkSettypementIds;

    /**
     * Organisation whose bills fill the pools and whose app parameters decide between the standard
     * path and the extension path.
     */
    private Long orgId;

    /**
     * 是否是一键排程选票
     */
    private boolean oneKeySche = false;

    private static final String BASE_DATA_ID = "fbasedataid.id";
    private static final String BASE_DATA_NAME = "fbasedataid.name";

    /**
     * The four candidate pools are loaded once per instance from the DraftBillProvider singleton
     * for orgId, and the lock cache is keyed by pageId. Later code removes bills from these sets
     * in place rather than reloading them.
     */
    public AutoPayScheBillExecutor(Long orgId,String pageId, boolean oneKeySche) {
        IDraftBillProvider billProvider = DraftBillProvider.getInstance();
        this.selectedBillIdSet = new HashSet<>();
        this.selectLinkSettypementIds = new HashSet<>();

        this.bankBills = billProvider.getAllBankBills(orgId);
        this.bankPayBills = billProvider.getAllBankPayBills(orgId);
        this.bizBills = billProvider.getAllBizBills(orgId);
        this.bizPayBills = billProvider.getAllBizPayBills(orgId);
        this.billLockCache = new DraftBillLockCache(pageId);
        this.orgId = orgId;
        this.oneKeySche = oneKeySche;
    }



    /**
     * Must be called with a non-null list. An empty list yields an empty curScheIdSet and nothing
     * to select.
     */
    @Override
    public void execute(List<WaitScheData> waitScheDataList, BigDecimal totalAmt) {
        // A null budget means no overall limit: subtractAmt then does nothing,
        // canContinueSelectBill stays true, and getCanSelectAmt returns each schedule's own
        // amount.
        this.totalAmt = totalAmt;
        // Schedule ids of this batch; the filters accept a locked bill only when its lock source
        // is one of these ids, so bills locked by this same batch stay selectable.
        this.curScheIdSet = waitScheDataList.stream().map(o -> o.getPayScheData().getScheId()).collect(Collectors.toSet());
        // Collects bill ids that the schedules carried from an earlier run, so they can be
        // released before new picks are made.
        Set<Long> prevSelectedBillIdSet = new HashSet<>();
        // 本次选票前需要把前次选的数据释放
        for (WaitScheData waitScheData : waitScheDataList) {
            // 规则的信息需要回填
            fillBillRuleData(waitScheData);
            // 记录上次可能选中并锁定的票
            List<Long> selectedIdList = waitScheData.getPayScheData().getDraftBillIds();
            // Clearing the ids on the model means a schedule that gets no bills this time ends
            // with no stale bill list. The lock cache release below runs before the locked set is
            // read, so the ids just released are not treated as locked.
            if (!CollectionUtils.isEmpty(selectedIdList)) {
                prevSelectedBillIdSet.addAll(selectedIdList);
                // 清空上次选的票
                waitScheData.getPayScheData().setDraftBillIds(null);
            }
        }
        // 释放上次选中的票据
        billLockCache.release(prevSelectedBillIdSet);
        // 已锁定的票据
        Set<DraftBillCoreData> lockedBillSet = billLockCache.getLockedBillIdSet().stream()
                .map(DraftBillCoreData::new)
                .collect(Collectors.toSet());
        // 从待选票据中移除锁定的票据
        this.bankBills.removeAll(lockedBillSet);
        // The locked ids are wrapped in DraftBillCoreData so they can be passed to removeAll on
        // every pool, the pay-on-issue pools included. Selection then sees only bills that are not
        // locked elsewhere.
        this.bizBills.removeAll(lockedBillSet);
        this.bankPayBills.removeAll(lockedBillSet);
        this.bizPayBills.removeAll(lockedBillSet);
        // 执行选票逻辑
        logger.info("选票数据："+ waitScheDataList.stream().map(o -> o.toString()).reduce((a,b) -> "{"+a+"}"+b).orElse(""));

        // The app parameter for this organisation decides the path. The extension path skips
        // fillBillRuleData-driven filtering, the greedy pickers and the link-settlement handling;
        // only the bill ids it returns are locked.
        if(isExtendDevelop()){
            logger.info("组织 {} 的【是否二开选票】开关为【开启】，当前执行二开扩展选票逻辑。", orgId);
            // 二开重写
            IPayScheBill paySelectBill = getSecDevImplClass();
            // The extension receives the schedules, three of the candidate pools and the remaining
            // budget, and returns the bill ids it chose. Any amounts it wants deducted must be set
            // on each schedule's draft bill amount.
            Set<Long> draftBillIds = paySelectBill.selectBill(waitScheDataList, bizPayBills, bankBills, bizBills, totalAmt);

            // Reduces the budget by each schedule's draft bill amount as left by the extension,
            // one schedule at a time.
            waitScheDataList.forEach(w -> {
                subtractAmt(w.getPayScheData().getDraftBillAmt());
            });
            // Added to the shared id set before locking, so the lock call covers these ids
            // together with any earlier picks of this instance.
            this.selectedBillIdSet.addAll(draftBillIds);
            // 锁定票据
            this.billLockCache.lock(selectedBillIdSet);
        }else{
            logger.info("组织 {} 的【是否二开选票】开关为【关闭】，当前执行标准选票逻辑。", orgId);
            // The standard path locks its own picks at the end of selectBill.
            this.selectBill(waitScheDataList);
        }
        // 把详情记录到日志里
        logger.info("锁票ID："+ selectedBillIdSet.stream().map(o -> o.toString()).reduce((a,b) -> "{"+a+"}"+b).orElse(""));

    }

    /**
     * @return 是否开启二开扩展选票逻辑
     */
    private boolean isExtendDevelop(){
        // Reads the boolean "secdev" parameter of the psd application for this organisation; true
        // routes execute to the extension class.
        String appId = AppMetadataCache.getAppInfo("psd").getId();
        boolean isExtDev = (Boolean) TmcParameterHelper.getAppParameter(appId, orgId, "secdev");
        return isExtDev;
    }

    /**
     * 获取二开选票实现类
     * @return IPayScheBill 二开选票扩展接口实现类
     */
    private IPayScheBill getSecDevImplClass(){
        String appId = AppMetadataCache.getAppInfo("psd").getId();
        // Reads the fully qualified class name from the "implclass" parameter of the same
        // application and organisation.
        String implClassStr = (String) TmcParameterHelper.getAppParameter(appId, orgId, "implclass");
        // An empty name stops the run with a business exception instead of failing later during
        // class loading.
        if(StringUtils.isEmpty(implClassStr)){
            throw new KDBizException(ResManager.loadKDString("二开选票实现类不能为空，请到付款排程系统参数中配置。",
                    "AutoPayScheBillExecutor_4", "tmc-psd-business"));
        }
        // The class is loaded by name and built through its public no-argument constructor. Any
        // failure (class not found, wrong type, constructor error) is logged and rethrown as one
        // business exception.
        try {
            Class<?> aClass = Class.forName(implClassStr);
            IPayScheBill implClass = (IPayScheBill) aClass.getConstructor().newInstance();
            return implClass;
        }catch (Exception ex){
            logger.error(ex);
            throw new KDBizException(ResManager.loadKDString("检查二开选票实现全类名是否正确，获取二开选票实现类异常。",
                    "AutoPayScheBillExecutor_5", "tmc-psd-business"));
        }
    }

    /**
     * 填充票据规则的信息
     * @param waitScheData
     */
    private void fillBillRuleData(WaitScheData waitScheData){
        // Copies rule settings onto the schedule model before any selection runs; selectBill
        // relies on the draft settlement type id and the draft pay method set here to choose its
        // path and its filters.
        PayScheCalcModel scheData = waitScheData.getPayScheData();
        DynamicObject billRule = waitScheData.getScheRule();
        // 填充结算方式
        String selType = billRule.getString("selectsettletype");
        // The model's settlement type is replaced only when the rule redefines it and actually has
        // a default type; otherwise the model keeps the value it already had.
        if (SelectSettleTypeEnum.REDEFINESETTLE.getValue().equals(selType)) {
            DynamicObject settlementType = billRule.getDynamicObject("defaultsettletype");
            if (settlementType != null) {
                scheData.setDraftSettleTypeId((Long) settlementType.getPkValue());
            }
        }
        // 出票方式
        String draftPayMethod = billRule.getString("billpaytype");
        // The DRAFTPAYPLAN value means "keep the plan's own method", so only other values
        // overwrite the model.
        if (!DraftPayTypeEnum.DRAFTPAYPLAN.getValue().equals(draftPayMethod)) {
            scheData.setDraftPayMethod(draftPayMethod);
        }
        // 支付渠道
        String paymentChannel = billRule.getString("paymentchannel");
        // "paymentplan" likewise keeps the channel already on the model; any other value,
        // including null, is copied over.
        if(!"paymentplan".equals(paymentChannel)){
            scheData.setDraftpaychannel(paymentChannel);
        }
        // 限制银行
        List<Long> bankIdList = billRule.getDynamicObjectCollection("selectbank").stream()
                .map(o -> (Long) o.getDynamicObject("fbasedataid").getPkValue())
                .collect(Collectors.toList());
        // Always overwritten; a rule with no selected banks gives an empty list, not null.
        scheData.setLimitbankIds(bankIdList);
        // 指定出票公司银行账户
        String draftAccountType = billRule.getString("draftaccounttype");
        // Only the REDEFINE and PAYMENT account types change the draft account; other values leave
        // it as is.
        if (DraftAccountTypeEnum.REDEFINE.getValue().equals(draftAccountType)) {
            // 自定义
            // 取默认账户
            DynamicObject defaultAccount = billRule.getDynamicObject("defaultaccount");
            // A rule without a default account leaves the draft account unchanged.
            if(EmptyUtil.isNoEmpty(defaultAccount)){
                // 取出具体的账户信息
                if(!defaultAccount.containsProperty("entryentity")){
                    // The referenced account may arrive without its entry rows, so the full
                    // psd_defaultaccount record is reloaded from cache when the entry property is
                    // absent.
                    defaultAccount = BusinessDataServiceHelper.loadSingleFromCache(defaultAccount.getPkValue(), "psd_defaultaccount");
                }
                // Only bank-type default accounts are mapped; the mapping rows are matched against
                // the schedule's organisation, currency, payee bank and payment type.
                if (DefaultAccountTypeEnum.BANK.getValue().equals(defaultAccount.get("accounttype"))) {
                    DynamicObjectCollection entries = defaultAccount.getDynamicObjectCollection("entryentity");
                    Long dataOrgId = scheData.getOrgId();
                    Long payCurrencyId = scheData.getCurrencyId();
                    Long payeeBank = scheData.getPayeeBank();
                    Long payBillTypeId = scheData.getPaymenttypeId();
                    // 获取收款人银行类型
                    String beBankName = "";
                    // With no payee bank the name stays empty, so the bank-type predicate cannot
                    // match and only the currency and payment-type dimensions can select a row.
                    if (payeeBank != null) {
                        DynamicObject beBankObj = TmcDataServiceHelper.loadSingle(payeeBank,
                                MetadataServiceHelper.getDataEntityType("bd_bebank"));
                        beBankName = beBankObj.getString("name");
                    }
                    // Effectively final copy so the lambda below can capture the bank name.
                    String finalBeBankName = beBankName;
                    logger.info("AutoPayScheBillExecutor fillBillRuleData，org：{},currency:{},payeeBank:{},beBankName:{},payBillTypeId:{}",
                            dataOrgId, payCurrencyId, payeeBank, beBankName, payBillTypeId);
                    // mapping 按照付款组织过滤
                    List<DynamicObject> orgAccountMappingList = entries.stream().filter(e -> e.getDynamicObject("org").getPkValue().equals(dataOrgId)).collect(Collectors.toList());
                    // Only rows whose org matches the schedule's organisation are considered; with
                    // none, the draft account is left unchanged.
                    if (EmptyUtil.isNoEmpty(orgAccountMappingList)) {
                        // A row matches on currency only when its currency list is non-empty and
                        // contains the schedule currency; the payment-type predicate on the next
                        // line works the same way.
                        Predicate<DynamicObject> containCurrency = mappingDy -> EmptyUtil.isNoEmpty(mappingDy.getDynamicObjectCollection("currency")) && mappingDy.getDynamicObjectCollection("currency").stream().anyMatch(e -> e.getLong("fbasedataid.id") == payCurrencyId);
                        Predicate<DynamicObject> containPayBillType = mappingDy -> EmptyUtil.isNoEmpty(mappingDy.getDynamicObjectCollection("paybilltype")) && mappingDy.getDynamicObjectCollection("paybilltype").stream().anyMatch(e -> e.getLong("fbasedataid.id") == payBillTypeId);
                        // Bank-type match is a substring test: a row naming, say, "ABC" matches a
                        // payee bank named "ABC Shanghai Branch". Rows with blank bank-type names
                        // are ignored.
                        Predicate<DynamicObject> containBankNameType = mappingDy -> EmptyUtil.isNoEmpty(mappingDy.getDynamicObjectCollection("banktype")) && mappingDy.getDynamicObjectCollection("banktype").stream().filter(e -> EmptyUtil.isNoEmpty(e.getString("fbasedataid.name"))).anyMatch(e -> finalBeBankName.contains(e.getString("fbasedataid.name")));
                        //三个维度均为空
                        Predicate<DynamicObject> allEmpty = mappingDy -> EmptyUtil.isEmpty(mappingDy.getDynamicObjectCollection("currency")) && EmptyUtil.isEmpty(mappingDy.getDynamicObjectCollection("paybilltype")) && EmptyUtil.isEmpty(mappingDy.getDynamicObjectCollection("banktype"));
                        // allMatch needs all three dimensions to match, while anyMatch needs just
                        // one of them; a row with all three dimensions empty matches neither and
                        // is reached only by the third fallback.
                        Predicate<DynamicObject> allMatchPredicate = containCurrency.and(containPayBillType).and(containBankNameType);
                        Predicate<DynamicObject> anyMatchPredicate = containCurrency.or(containPayBillType).or(containBankNameType);
                        //优先取匹配所有维度条件，取不出来，就取任一维度满足，再取不出来，就取三个维度均为空的
                        DynamicObject targetMappingInfo = orgAccountMappingList.stream().filter(allMatchPredicate).findAny().orElseGet(() -> orgAccountMappingList.stream().filter(anyMatchPredicate).findAny().orElseGet(() -> orgAccountMappingList.stream().filter(allEmpty).findAny().orElse(null)));
                        // Picked in tiers: a row matching all three dimensions, else one matching
                        // any dimension, else a row with all three empty, else null. For example,
                        // a row with only currency set to the schedule currency wins over a fully
                        // empty row. findAny takes an arbitrary row when several qualify in the
                        // same tier.
                        if (EmptyUtil.isNoEmpty(targetMappingInfo)) {
                            DynamicObject acctBank = targetMappingInfo.getDynamicObject("account");
                            if (EmptyUtil.isNoEmpty(acctBank)) {
                                // The draft account is set only when the chosen row actually names
                                // an account.
                                scheData.setDraftAcctBankId((Long) acctBank.getPkValue());
                            }
                        }
                    }
                }
            }
        } else if (DraftAccountTypeEnum.PAYMENT.getValue().equals(draftAccountType)) {
            // 付款申请单账户
            scheData.setDraftAcctBankId(scheData.getApplyAcct());
        }
    }

    /**
     * 选票逻辑
     *
     * @param waitSelectBillList 待排程数据
     */
    private void selectBill(List<WaitScheData> waitSelectBillList) {
        // 查询结算方式
        Long[] draftSettleTypeIdArr = waitSelectBillList.stream()
                .map(o -> o.getPayScheData().getDraftSettleTypeId())
                .distinct()
                .toArray(Long[]::new);
        // Settlement types are loaded once for the distinct ids of the batch; the map gives each
        // id's settlementtype code, which decides between the bank and the business pools.
        DynamicObject[] settlementTypeArr = TmcDataServiceHelper.load(draftSettleTypeIdArr, EntityMetadataCache.getDataEntityType("bd_settlementtype"));
        Map<Long, String> settlementTypeMap = Arrays.stream(settlementTypeArr)
                .collect(Collectors.toMap(o -> (Long) o.getPkValue(),
                        o -> o.getString("settlementtype")));
        //查询开户行类型
        Object[] bankIdArr = waitSelectBillList.stream()
                .map(o -> o.getScheRule().getDynamicObjectCollection("selectbank"))
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .map(o -> o.getDynamicObject("fbasedataid").getPkValue())
                .distinct()
                .toArray();
        // Bank settings referenced by any rule's selectbank list are loaded once; their type_code
        // values become the prefixes used to match bill bank codes.
        DynamicObject[] bankArr = TmcDataServiceHelper.load(bankIdArr, EntityMetadataCache.getDataEntityType("bd_bankcgsetting"));
        Map<Long, String> bankCodeMap = Arrays.stream(bankArr)
                .collect(Collectors.toMap(o -> (Long) o.getPkValue(), o -> o.getString("type_code")));
        // Schedules are served in list order, so earlier schedules get first pick of the pools and
        // the budget.
        for (WaitScheData waitScheData : waitSelectBillList) {
            // Stops once the budget is used up; the remaining schedules keep no bill ids, because
            // execute already cleared them.
            if (!canContinueSelectBill()) {
                break;
            }
            String draftPayMethod = waitScheData.getPayScheData().getDraftPayMethod();
            // Book-type schedules use the rule-driven selector with bank filtering, pay-type
            // schedules use the exact-match selector, and any other pay method is skipped.
            if (DraftPayTypeEnum.DRAFTBOOK.getValue().equals(draftPayMethod)) {
                // 开票记账票据按开户行编码以选定银行类型编码开头进行匹配
                DynamicObjectCollection bankTypeList = waitScheData.getScheRule().getDynamicObjectCollection("selectbank");
                List<String> bankCodeList = new ArrayList<>();
                if(bankTypeList != null){
                    // Selected banks without a loaded setting or type code are dropped, so a rule
                    // whose banks all lack codes ends up with no bank filter at all.
                    bankCodeList.addAll(bankTypeList.stream().map(o -> bankCodeMap.get(o.getDynamicObject("fbasedataid").getLong("id"))).filter(Objects::nonNull).distinct().collect(Collectors.toList()));
                }
                selectBill(waitScheData, settlementTypeMap.get(waitScheData.getPayScheData().getDraftSettleTypeId()), bankCodeList);
            } else if (DraftPayTypeEnum.DRAFTPAY.getValue().equals(draftPayMethod)) {
                selectPayBill(waitScheData, settlementTypeMap.get(waitScheData.getPayScheData().getDraftSettleTypeId()));
            }
        }
        // 本轮选中的票据加锁
        billLockCache.lock(selectedBillIdSet);
    }

    /**
     * 票据选票逻辑
     *
     * @param waitScheData   待排程数据
     * @param settlementType 结算方式类型
     */
    private void selectBill(WaitScheData waitScheData, String settlementType, List<String> bankCodeList) {
        // Starts as the filtered pool for the schedule's settlement type, then is narrowed step by
        // step; any step that leaves it empty ends selection for this schedule with nothing
        // recorded.
        Set<DraftBillCoreData> billDataSet;
        PayScheCalcModel payScheCalcModel = waitScheData.getPayScheData();

        // The target is the schedule amount capped by the remaining budget, for example 500
        // against a budget of 300 gives 300.
        BigDecimal amt = getCanSelectAmt(waitScheData.getAmount());

        // 处理规则，筛选票据
        DynamicObject rule = waitScheData.getScheRule();
        String primeRule = rule.getString("primerule");
        String balanceRule = rule.getString("balancerule");
        // Bounds on a single bill's available amount; a null or zero bound means no limit. The
        // upper bound is inclusive and the lower bound is exclusive.
        BigDecimal limitAmountFloor = rule.getBigDecimal("limitamountfloor");
        BigDecimal limitAmount = rule.getBigDecimal("limitamount");
        String beginDateStr = rule.getString("bookbegin");
        boolean haveBegin = StringUtils.isNotEmpty(beginDateStr);
        // Begin and end come from DateUtils.getNextMonth applied to today with the rule's month
        // offset, truncated to the day. A missing setting uses offset 0 and also switches that
        // side of the window off.
        Date beginDate = DateUtils.truncateDate(DateUtils
                .getNextMonth(new Date(), haveBegin ? Integer.parseInt(beginDateStr) : 0));
        String endDateStr = rule.getString("bookend");
        boolean haveEnd = StringUtils.isNotEmpty(endDateStr);
        Date endDate = DateUtils.truncateDate(DateUtils
                .getNextMonth(new Date(), haveEnd ? Integer.parseInt(endDateStr) : 0));
        // 现金类结算方式与 票据的结算方式关联
        DynamicObject settleType = rule.getDynamicObject("defaultsettletype");
        // When the rule names a default settlement type, a bill must list that type among its
        // settlement types to qualify.
        Long settleTypeId = (settleType != null && EmptyUtil.isNoEmpty(settleType)) ? settleType.getLong("id") : null;
        // Bank settlement draws from the bank pool and business settlement from the business pool;
        // any other type leaves the schedule without bills.
        if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
            billDataSet = bankBills.stream()
                    .filter(o -> {
                        // Example: with limit 10000 and floor 1000, a bill of 1000 fails the floor
                        // because it must be strictly above it, and a bill of 10000 passes the
                        // limit.
                        boolean limitMatch = limitAmount == null
                                || BigDecimal.ZERO.compareTo(limitAmount) == 0
                                || o.getAvaliableAmount().compareTo(limitAmount) <= 0;
                        boolean limitMatchFloor = limitAmountFloor == null
                                || BigDecimal.ZERO.compareTo(limitAmountFloor) == 0
                                || o.getAvaliableAmount().compareTo(limitAmountFloor) > 0;
                        // A bill with no date is treated as dated today for the window test.
                        Date date = o.getDate();
                        if (date == null) {
                            date = new Date();
                        }
                        date = DateUtils.truncateDate(date);
                        boolean beginDateMatch = !haveBegin || date.compareTo(beginDate) >= 0;
                        boolean endDateMatch = !haveEnd || date.compareTo(endDate) <= 0;
                        // A bill must have a positive available amount no larger than the target,
                        // so that any single bill could be taken without overshooting.
                        boolean amtMatched = o.getAvaliableAmount().compareTo(amt) <= 0 && BigDecimal.ZERO.compareTo(o.getAvaliableAmount()) < 0;
                        // 开户行为空，不做匹配
                        boolean bankMatch = CollectionUtils.isEmpty(bankCodeList) || StringUtils.isEmpty(o.getBankCode()) || bankCodeList.stream().anyMatch(t -> o.getBankCode().startsWith(t));
                        Long currencyId = o.getCurrencyId();

                        boolean currencyMatch = currencyId.equals(waitScheData.getPayScheData().getCurrencyId());
                        // A locked bill stays eligible only if it is locked by a schedule in the
                        // current batch.
                        boolean unLockOrCurrLock = !o.isLocked() || curScheIdSet.contains(o.getLockSourceId());
                        Set<Long> settleTypeIds = o.getSettleTypeIdLst();
                        // A bill with no settlement type list is treated as having none, so it
                        // fails whenever the rule requires a settlement type.
                        if (settleTypeIds == null) {
                            settleTypeIds = new HashSet<>(2);
                        }
                        if (settleTypeId != null) {
                            boolean isSameSettleType = settleTypeIds.contains(settleTypeId);
                            return limitMatch && limitMatchFloor && beginDateMatch
                                    && endDateMatch && amtMatched && bankMatch && currencyMatch
                                    && unLockOrCurrLock && isSameSettleType;
                        }
                        return limitMatch && limitMatchFloor && beginDateMatch
                                && endDateMatch && amtMatched && bankMatch && currencyMatch
                                && unLockOrCurrLock;
                    })
                    .collect(Collectors.toSet());
            // Narrows the result in place to bills linked to the schedule's settlement type, or
            // empties it when required by the link handling.
            dealLinkSettylementData(billDataSet, payScheCalcModel);
        } else if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
            billDataSet = bizBills.stream()
                    .filter(o -> {
                        boolean limitMatch = limitAmount == null
                                || BigDecimal.ZERO.compareTo(limitAmount) == 0
                                || o.getAvaliableAmount().compareTo(limitAmount) <= 0;
                        boolean limitMatchFloor = limitAmountFloor == null
                                || BigDecimal.ZERO.compareTo(limitAmountFloor) == 0
                                || o.getAvaliableAmount().compareTo(limitAmountFloor) > 0;
                        Date date = o.getDate();
                        if (date == null) {
                            date = new Date();
                        }
                        date = DateUtils.truncateDate(date);
                        boolean beginDateMatch = !haveBegin || date.compareTo(beginDate) >= 0;
                        boolean endDateMatch = !haveEnd || date.compareTo(endDate) <= 0;
                        boolean amtMatched = o.getAvaliableAmount().compareTo(amt) <= 0 && BigDecimal.ZERO.compareTo(o.getAvaliableAmount()) < 0;
                        Long currencyId = o.getCurrencyId();
                        // In the business pool, a bill with no currency is rejected before the
                        // currency comparison.
                        if (currencyId == null) {
                            return false;
                        }

                        boolean currencyMatch = currencyId.equals(waitScheData.getPayScheData().getCurrencyId());
                        boolean unLockOrCurrLock = !o.isLocked() || curScheIdSet.contains(o.getLockSourceId());
                        Set<Long> settleTypeIds = o.getSettleTypeIdLst();
                        if (settleTypeIds == null) {
                            settleTypeIds = new HashSet<>(2);
                        }
                        if (settleTypeId != null) {
                            boolean isSameSettleType = settleTypeIds.contains(settleTypeId);
                            return limitMatch && limitMatchFloor && beginDateMatch
                                    && endDateMatch && amtMatched && currencyMatch
                                    && unLockOrCurrLock && isSameSettleType;
                        }
                        return limitMatch && limitMatchFloor && beginDateMatch
                                && endDateMatch && amtMatched && currencyMatch
                                && unLockOrCurrLock;
                    })
                    .collect(Collectors.toSet());
            dealLinkSettylementData(billDataSet, payScheCalcModel);
        } else {
            return;
        }
        if (billDataSet.isEmpty()) {
            return;
        }

        //扩展点处理
        PluginProxy<IPayScheduleSelectBill> pluginProxy = PluginProxy.create(IPayScheduleSelectBill.class, "kd.sdk.tmc.psd.extpoint.IPayScheduleSelectBill.selectBills");
        // Effectively final copy for the lambda, since billDataSet is reassigned below.
        Set<DraftBillCoreData> finalBillDataSet = billDataSet;
        List<Set<Long>> result = pluginProxy.callReplace(selectProxy -> selectProxy.selectBills(createSelectBillParam(payScheCalcModel, finalBillDataSet)));
        logger.info("[付款排程选票规则选票二开扩展]处理结果：{}", result);
        // A non-empty id set reloads those bills through DraftBillProvider and replaces the
        // filtered set; an empty set leaves no candidates; a null or empty result keeps the
        // filtered set.
        if (EmptyUtil.isNoEmpty(result) && result.get(0) != null) {
            Set<Long> filterBillIds = result.get(0);
            if (filterBillIds.size() > 0) {
                billDataSet = DraftBillProvider.getInstance().getDraftBills(Collections.singletonList(new QFilter("id", "in", filterBillIds)));
            } else {
                billDataSet = new HashSet<>(8);
            }
        }
        //扩展点处理完毕
        if (billDataSet == null || billDataSet.isEmpty()) {
            return;
        }

        // 是否联动结算方式中联动票据  联动则只取联动票据 否则只取普通票据
        boolean isSelectLinkBills = rule.getBoolean("issellinkedbills");
        // Linked bills are those whose source system is "bei". The set is narrowed to linked or to
        // non-linked bills as the rule asks, but only if that group is non-empty; otherwise the
        // whole set is kept.
        if (isSelectLinkBills) {
            List<DraftBillCoreData> linkedBills = billDataSet.stream().filter(o -> "bei".equals(o.getSourceSys())).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(linkedBills)) {
                billDataSet.clear();
                billDataSet.addAll(linkedBills);
            }
        } else {
            List<DraftBillCoreData> nonLinkedBills = billDataSet.stream().filter(o -> !"bei".equals(o.getSourceSys())).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(nonLinkedBills)) {
                billDataSet.clear();
                billDataSet.addAll(nonLinkedBills);
            }
        }
        if (billDataSet.isEmpty()) {
            return;
        }
        // 到期日为空的票据同上面的筛选按当天算，即最早到期
        List<DraftBillCoreData> sortedBillList;
        // Amount priority sorts by available amount, largest first. Ties go latest date first with
        // null dates last when date priority is on, and otherwise earliest date first with null
        // dates first.
        if (BillRulePrimeEnum.AMOUNT.getValue().equals(primeRule)) {
            // 按照余额优先
            sortedBillList = new ArrayList<>(billDataSet);
            boolean isDatePriority = rule.getBoolean("isdatepriority");
            if (isDatePriority) {
                sortedBillList.sort(Comparator.comparing(DraftBillCoreData::getAvaliableAmount, Comparator.reverseOrder())
                        .thenComparing(DraftBillCoreData::getDate, Comparator.nullsLast(Comparator.reverseOrder())));
            } else {
                sortedBillList.sort(Comparator.comparing(DraftBillCoreData::getAvaliableAmount, Comparator.reverseOrder())
                        .thenComparing(DraftBillCoreData::getDate, Comparator.nullsFirst(Comparator.naturalOrder())));
            }
        } else if (BillRulePrimeEnum.DATE.getValue().equals(primeRule)) {
            // 按照日期优先
            sortedBillList = new ArrayList<>(billDataSet);
            boolean isAmtPriority = rule.getBoolean("isamtpriority");
            if (isAmtPriority) {
                sortedBillList.sort(Comparator.comparing(DraftBillCoreData::getDate, Comparator.nullsLast(Comparator.reverseOrder()))
                        .thenComparing(DraftBillCoreData::getAvaliableAmount, Comparator.reverseOrder()));
            } else {
                sortedBillList.sort(Comparator.comparing(DraftBillCoreData::getDate, Comparator.nullsLast(Comparator.reverseOrder()))
                        .thenComparing(DraftBillCoreData::getAvaliableAmount));
            }
        } else {
            // Any other prime rule value stops the run with a business exception.
            throw new KDBizException(ResManager.loadKDString("自动选票规则不支持。",
                    "AutoPayScheBillExecutor_2", "tmc-psd-business"));
        }

        // 查询，并计算匹配后，需进行排程金额与可选金额的调整
        BigDecimal balance = amt;
        // 可选票据中的最小金额
        BigDecimal minAmt = sortedBillList.stream()
                .map(DraftBillCoreData::getAvaliableAmount)
                .min(BigDecimal::compareTo)
                .orElseGet(() -> BigDecimal.ZERO);
        // Greedy pass: each bill that fits the remaining balance is taken, and a bill that does
        // not fit is skipped. Example with target 100 and bills 60, 50, 30, 10: take 60 (balance
        // 40), skip 50, take 30 (balance 10), take 10 (balance 0) and stop.
        Set<DraftBillCoreData> currSelectBillSet = new HashSet<>();
        for (DraftBillCoreData billData : sortedBillList) {
            BigDecimal billAmt = billData.getAvaliableAmount();
            if (billAmt.compareTo(balance) <= 0) {
                // 不超过可选金额：选中，处理可选金额
                currSelectBillSet.add(billData);
                balance = balance.subtract(billAmt);
            }
            // The pass ends on an exact match, or when even the smallest candidate exceeds the
            // balance, because no later bill could fit.
            if (BigDecimal.ZERO.compareTo(balance) == 0 || minAmt.compareTo(balance) > 0) {
                // 金额已完全匹配或后续金额均大于余额：结束
                break;
            }
        }
        BigDecimal maxamount = rule.getBigDecimal("maxamount");
        // A non-zero maximum difference rejects the whole selection when the uncovered part
        // exceeds it. For example, with target 100, bills taken for 90 and a maximum of 5, nothing
        // is recorded and the pools and budget are untouched.
        if (null != maxamount && maxamount.compareTo(BigDecimal.ZERO) != 0) {
            // 未匹配的差额大于允许的最大差额，不选票
            if (balance.compareTo(maxamount) > 0) {
                return;
            }
        }
        // 处理结果
        payScheCalcModel.setDraftBillIds(currSelectBillSet.stream()
                .map(DraftBillCoreData::getId)
                .collect(Collectors.toList()));
        // Recorded amount is the part actually covered, target minus uncovered balance.
        payScheCalcModel.setDraftBillAmt(amt.subtract(balance));
        // 从总可选金额中扣减已选票据金额
        subtractAmt(payScheCalcModel.getDraftBillAmt());
        // Taken bills leave the matching pool so no later schedule in this instance can pick them
        // again.
        if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
            bankBills.removeAll(currSelectBillSet);
        } else if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
            bizBills.removeAll(currSelectBillSet);
        }
        selectedBillIdSet.addAll(currSelectBillSet.stream()
                .map(DraftBillCoreData::getId)
                .collect(Collectors.toSet()));
        // Remembers the schedule's settlement type when a taken bill is linked to it;
        // dealLinkSettylementData then empties the candidates for later schedules of that type
        // that find no linked bills.
        currSelectBillSet.stream().filter(Objects::nonNull).forEach(o -> {
            Set<Long> settleTypeIdLst = o.getSettleTypeIdLst();
            if (settleTypeIdLst != null && settleTypeIdLst.contains(payScheCalcModel.getDraftSettleTypeId())) {
                selectLinkSettypementIds.add(payScheCalcModel.getDraftSettleTypeId());
            }
        });

        // An uncovered remainder is handled by the rule's balance setting; an exact match skips
        // this block.
        if (balance.compareTo(BigDecimal.ZERO) > 0) {

            // NEW_BILL with a ticket rule marks the schedule for bill scheduling of the remainder
            // and swaps its rule for the loaded queue-ticket rule; without a ticket rule nothing
            // happens.
            if (BillRuleBalanceEnum.NEW_BILL.getValue().equals(balanceRule)) {
                DynamicObject ticketRule = rule.getDynamicObject("scheticketrule");
                if (EmptyUtil.isNoEmpty(ticketRule)) {
                    // 排票
                    waitScheData.setNeedDoBillSche(true);
                    waitScheData.setBalance(balance);
                    waitScheData.setScheRule(TmcDataServiceHelper.loadSingle(ticketRule.getPkValue(),
                            EntityMetadataCache.getDataEntityType("psd_queueticket_rule")));
                }
            } else if (BillRuleBalanceEnum.TRANS_FUND.getValue().equals(balanceRule)) {
                // TRANS_FUND without a payment rule adds the remainder to the scheduled amount and
                // deducts it from the budget as well. With a payment rule, the schedule is instead
                // marked for fund scheduling under that rule with the remainder as balance.
                DynamicObject payrule = rule.getDynamicObject("schepayrule");
                if (EmptyUtil.isEmpty(payrule)) {
                    // 转为资金
                    payScheCalcModel.setScheAmt(payScheCalcModel.getScheAmt().add(balance));
                    // 排程金额更新后，可选金额也需要更新
                    subtractAmt(balance);
                } else {
                    // 资金排程
                    waitScheData.setNeedDoFundSche(true);
                    waitScheData.setBalance(balance);
                    waitScheData.setScheRule(TmcDataServiceHelper.loadSingle(payrule.getPkValue(),
                            EntityMetadataCache.getDataEntityType("psd_payment_rule")));
                }
            } else if (BillRuleBalanceEnum.IGNORE.getValue().equals(balanceRule)) {
                // 忽略，不做处理
            } else {
                // Any other balance rule value throws; by then the bill ids, amounts, pools and
                // budget have already been updated for this schedule.
                throw new KDBizException(ResManager.loadKDString("排票差额处理不支持。",
                        "AutoPayScheBillExecutor_3", "tmc-psd-business"));
            }
        }
    }


    /**
     * Builds the extension point input from the schedule, its merged schedules when there are any,
     * and the ids of the current candidates.
     */
    private SelectBillParam createSelectBillParam(PayScheCalcModel payScheCalcModel, Set<DraftBillCoreData> billDataSet) {
        PayScheduleInfo payScheduleInfo = transCalcModelToPayScheduleInfo(payScheCalcModel);
        SelectBillParam param = new SelectBillParam(payScheduleInfo);
        List<PayScheCalcModel> mergeScheduleList = payScheCalcModel.getMergeScheduleList();
        if (EmptyUtil.isNoEmpty(mergeScheduleList)) {
            param.setMergeScheduleList(mergeScheduleList.stream().map(this::transCalcModelToPayScheduleInfo).collect(Collectors.toList()));
        }
        param.setSelectBillIds(billDataSet.stream().map(DraftBillCoreData::getId).collect(Collectors.toSet()));
        return param;
    }

    /**
     * Each entry of the model's data map is copied into a new PaySchedulePropVal under the same
     * key, filling the map instance that was handed to the PayScheduleInfo constructor.
     */
    public PayScheduleInfo transCalcModelToPayScheduleInfo(PayScheCalcModel payScheCalcModel) {
        Map<String, PaySchedulePropVal> dataMap = new HashMap<>(10);
        PayScheduleInfo payScheduleInfo = new PayScheduleInfo(dataMap);
        payScheCalcModel.getDataMap().forEach((k, v) -> {
            PaySchedulePropVal propVal = new PaySchedulePropVal();
            propVal.setScheCalcProp(v.getScheCalcProp());
            propVal.setScheProp(v.getScheProp());
            propVal.setData(v.getData());
            dataMap.put(k, propVal);
        });
        return payScheduleInfo;
    }

    /**
     * 查询付票
     *
     * @param waitScheData   待排程数据
     * @param settlementType 结算方式类型
     */
    private void selectPayBill(WaitScheData waitScheData, String settlementType) {
        Set<DraftBillCoreData> billDataSet;
        PayScheCalcModel payScheCalcModel = waitScheData.getPayScheData();

        // Same target as in selectBill: the schedule amount capped by the remaining budget.
        BigDecimal amt = getCanSelectAmt(waitScheData.getAmount());

        // 处理规则，筛选票据
        DynamicObject rule = waitScheData.getScheRule();
        // 未开启开票付款选票或一键排程时不选票
        if (!rule.getBoolean("ispayselectbook") || oneKeySche) {
            logger.info("开票付款选票未开启");
            // 本次可选金额全部计为票据金额
            waitScheData.getPayScheData().setDraftBillAmt(amt);
            subtractAmt(amt);
            return;
        }

        // Pay pools are filtered only by receiver name equal to the payee name, by currency and by
        // lock state; there are no amount, date or bank filters here.
        if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
            billDataSet = bankPayBills.stream()
                    .filter(o -> {
                        String recName = o.getRecName();
                        boolean recNameMatch = recName.equals(waitScheData.getPayScheData().getPayeeName());
                        Long currencyId = o.getCurrencyId();
                        boolean currencyMatch = currencyId.equals(waitScheData.getPayScheData().getCurrencyId());
                        boolean unLockOrCurrLock = !o.isLocked() || curScheIdSet.contains(o.getLockSourceId());
                        return recNameMatch && currencyMatch
                                && unLockOrCurrLock;
                    })
                    .collect(Collectors.toSet());
            // Same link handling as in selectBill, applied to the pay-on-issue candidates.
            dealLinkSettylementData(billDataSet, payScheCalcModel);
        } else if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
            billDataSet = bizPayBills.stream()
                    .filter(o -> {
                        String recName = o.getRecName();
                        boolean recNameMatch = recName.equals(waitScheData.getPayScheData().getPayeeName());
                        Long currencyId = o.getCurrencyId();
                        boolean currencyMatch = currencyId.equals(waitScheData.getPayScheData().getCurrencyId());
                        boolean unLockOrCurrLock = !o.isLocked() || curScheIdSet.contains(o.getLockSourceId());
                        return recNameMatch && currencyMatch
                                && unLockOrCurrLock;
                    })
                    .collect(Collectors.toSet());
            dealLinkSettylementData(billDataSet, payScheCalcModel);
        } else {
            return;
        }
        if (billDataSet.isEmpty()) {
            return;
        }

        List<DraftBillCoreData> sortedBillList = new ArrayList<>(billDataSet);
        // 按照余额优先
        sortedBillList.sort(Comparator.comparing(DraftBillCoreData::getAvaliableAmount).reversed());

        // 查询，并计算匹配后，需进行排程金额与可选金额的调整
        BigDecimal balance = amt;
        // 可选票据中的最小金额
        BigDecimal minAmt = sortedBillList.stream()
                .map(DraftBillCoreData::getAvaliableAmount)
                .min(BigDecimal::compareTo)
                .orElseGet(() -> BigDecimal.ZERO);
        Set<DraftBillCoreData> currSelectBillSet = new HashSet<>();
        // Same greedy pass as in selectBill. Example with target 100 and bills 70, 30: take 70
        // (balance 30), take 30 (balance 0) and stop. With bills 70, 50: take 70, then 50 exceeds
        // 30, so the pass stops with 30 uncovered.
        for (DraftBillCoreData billData : sortedBillList) {
            BigDecimal billAmt = billData.getAvaliableAmount();
            if (billAmt.compareTo(balance) <= 0) {
                // 不超过可选金额：选中，处理可选金额
                currSelectBillSet.add(billData);
                balance = balance.subtract(billAmt);
            }
            if (BigDecimal.ZERO.compareTo(balance) == 0 || minAmt.compareTo(balance) > 0) {
                // 金额已完全匹配或如下金额均大于余额：结束
                break;
            }
        }

        // Pay-side selection is all or nothing: any uncovered remainder discards the picks,
        // leaving the schedule, the pools and the budget unchanged.
        if (balance.compareTo(BigDecimal.ZERO) != 0) {
            // 金额必须完全一致
            return;
        }
        // 处理结果
        payScheCalcModel.setDraftBillIds(currSelectBillSet.stream()
                .map(DraftBillCoreData::getId)
                .collect(Collectors.toList()));
        // Since balance is zero here, the recorded amount equals the full target.
        payScheCalcModel.setDraftBillAmt(amt.subtract(balance));
        // 从总可选金额中扣减已选票据金额
        subtractAmt(payScheCalcModel.getDraftBillAmt());

        // Taken bills leave the matching pay pool so later schedules cannot reuse them.
        if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
            bankPayBills.removeAll(currSelectBillSet);
        } else if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
            bizPayBills.removeAll(currSelectBillSet);
        }
        selectedBillIdSet.addAll(currSelectBillSet.stream()
                .map(DraftBillCoreData::getId)
                .collect(Collectors.toSet()));
        // Records linked settlement types as in selectBill, so later schedules in either selector
        // see the same restriction.
        currSelectBillSet.stream().filter(Objects::nonNull).forEach(o -> {
            Set<Long> settleTypeIdLst = o.getSettleTypeIdLst();
            if (settleTypeIdLst != null && settleTypeIdLst.contains(payScheCalcModel.getDraftSettleTypeId())) {
                selectLinkSettypementIds.add(payScheCalcModel.getDraftSettleTypeId());
            }
        });
    }

    /**
     * With no budget set this does nothing; otherwise the budget can go below zero, which stops
     * the selection loop.
     */
    private void subtractAmt(BigDecimal amt) {
        if (totalAmt != null) {
            totalAmt = totalAmt.subtract(amt);
        }
    }

    /**
     * True while no budget is set or the remaining budget is above zero; a budget of exactly zero
     * stops selection.
     */
    private boolean canContinueSelectBill() {
        return totalAmt == null || totalAmt.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Caps the amount by the remaining budget, or returns it unchanged when no budget is set.
     */
    private BigDecimal getCanSelectAmt(BigDecimal amt) {
        return totalAmt == null ? amt : amt.min(totalAmt);
    }

    /**
     * 处理联动结算方式的票据
     */
    private void dealLinkSettylementData(Set<DraftBillCoreData> billDataSet, PayScheCalcModel payScheCalcModel) {
        // Nothing to narrow for an empty or null set.
        if (null == billDataSet || 0 == billDataSet.size()) {
            return;
        }
        // Linked bills are those whose settlement type list contains the schedule's draft
        // settlement type id.
        Set<DraftBillCoreData> linkedSettleTypeBills = billDataSet.stream()
                .filter(Objects::nonNull)
                .filter(o -> {
                    Set<Long> settleTypeList = o.getSettleTypeIdLst();
                    if (null == settleTypeList || 0 == settleTypeList.size()) {
                        return false;
                    }
                    return settleTypeList.contains(payScheCalcModel.getDraftSettleTypeId());
                }).collect(Collectors.toSet());
        // When linked bills exist, only they stay. Example: candidates A (types {5}) and B (no
        // types) for a schedule of type 5 leave just A.
        if (null != linkedSettleTypeBills && linkedSettleTypeBills.size() > 0) {
            billDataSet.clear();
            billDataSet.addAll(linkedSettleTypeBills);
        } else {
            // With no linked bills, the set is emptied only if an earlier schedule of this
            // instance already took linked bills for the same settlement type; otherwise the
            // candidates are kept as they are.
            if (selectLinkSettypementIds.contains(payScheCalcModel.getDraftSettleTypeId())) {
                billDataSet.clear();
            }
        }
    }
}
