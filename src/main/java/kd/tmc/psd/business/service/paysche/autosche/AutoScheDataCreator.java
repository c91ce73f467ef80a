/*
 * Turns one organisation's payment-schedule calculation models into pending schedule entries. It
 * matches each model's schedule bill against the rows of the automatic scheduling rule. The rule
 * is the organisation's own, or else one with no organisation. Each row's filter formula names the
 * bill fields to query, and the formulas are evaluated in row order to pick a row. That row's
 * ratios split the model's balance into a fund-transfer entry and a draft-bill entry. getBatchNum
 * can choose one row that suits every model and store it per pay bill in defaultRules, and
 * createAutoPayScheList then applies that row before trying per-row matching.
 */
package kd.tmc.psd.business.service.paysche.autosche;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcAmountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.business.service.paysche.autosche.bill.DraftBillLockCache;
import kd.tmc.psd.business.service.paysche.autosche.data.WaitScheData;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.utils.CombineUtil;
import kd.tmc.psd.common.builder.FormulaGetHandle;
import kd.tmc.psd.common.builder.ISingleTaskContext;
import kd.tmc.psd.common.builder.SingleTaskContext;
import kd.tmc.psd.common.helper.PayScheHelper;

public class AutoScheDataCreator {

    private static Log logger = LogFactory.getLog(AutoScheDataCreator.class);

    private long orgId;
    private List<PayScheCalcModel> payScheDataList;
    private DraftBillLockCache billCache;
    /**
     * Maps currency id to amount scale, built once from the currencies of all models; used when
     * rebalancing a model and when summing actual apply amounts per batch.
     */
    private Map<Long, Integer> scaleMap;
    /**
     * When true, only rule rows flagged onekeysche are used, and models that no row accepts are
     * flagged as not matching.
     */
    private boolean oneKeySche;
    /**
     * Pay bill id to the rule row chosen by getBatchNum; createAutoPayScheList looks here before
     * evaluating row filters.
     */
    private Map<Long, DynamicObject> defaultRules;
    /**
     *
     * @param orgId 组织id
     * @param pageId 页面标识
     * @param payScheDataList 排程数据
     */
    public AutoScheDataCreator(long orgId, String pageId, List<PayScheCalcModel> payScheDataList){
        // Ordinary scheduling: oneKeySche is false, so every rule row takes part.
        this(orgId, pageId, payScheDataList, false);
    }

    public AutoScheDataCreator(long orgId, String pageId, List<PayScheCalcModel> payScheDataList, boolean oneKeySche){
        this.orgId = orgId;
        this.payScheDataList = payScheDataList;
        // Lock cache for draft bills under this page; createAutoPayScheList releases the draft
        // bills it detaches through it.
        this.billCache = new DraftBillLockCache(pageId);
        this.scaleMap = TmcAmountHelper.getScaleMap(payScheDataList.stream().map(PayScheCalcModel::getCurrencyId).collect(Collectors.toSet()));
        this.oneKeySche = oneKeySche;
        this.defaultRules = new HashMap<>(16);
    }

    /**
     * Sets only orgId, leaving the list, scale map, lock cache and defaultRules null, so only
     * isCombine, which needs nothing but the rule lookup, suits this form.
     */
    public AutoScheDataCreator(long orgId){
        this.orgId = orgId;
    }

    /**
     * True only when a rule is found and its iscombine flag is set; a missing rule gives false
     * rather than an exception.
     */
    public boolean isCombine(){
        DynamicObject rule = getRule();
        if (rule == null || EmptyUtil.isEmpty(rule)) {
            return false;
        }
        boolean isCombine = rule.getBoolean("iscombine");
        if(!isCombine){
           return false;
        }
        return true;
    }

    /**
     * 获取排程规则批号
     * @return
     */
    public String getBatchNum(long payBillId) {
        // The organisation is loaded so that the no-rule error raised in getRuleEntry can show its
        // name.
        DynamicObject org = TmcDataServiceHelper.loadSingle(orgId, "bos_org");
        DynamicObject rule = this.getRule();
        if (rule == null || EmptyUtil.isEmpty(rule)) {
            return "";
        }
        boolean isCombine = rule.getBoolean("iscombine");
        if(!isCombine){
            return "";
        }
        // Throws when no rule exists or no row is left after the one-key filter.
        List<DynamicObject> ruleEntry = this.getRuleEntry(org, rule);
        Set<String> filterProps = this.getFilterProperties(ruleEntry);
        // 排程单关联单据
        List<Long> allScheIdList = payScheDataList.stream().map(PayScheCalcModel::getScheId).collect(Collectors.toList());
        // Throws when none of the schedule ids is found; ids that are not found are simply absent
        // from the map.
        DynamicObjectCollection scheduleBills = this.getScheduleBills(allScheIdList, filterProps);
        if(EmptyUtil.isEmpty(scheduleBills)){
            throw new KDBizException(ResManager.loadKDString("付款排程单无需排程。", "AutoScheHandler_2", "tmc-psd-business"));
        }
        Map<Long, DynamicObject> scheduleBillMap = new HashMap<>();
        scheduleBills.forEach(bill -> scheduleBillMap.put(bill.getLong("id"), bill));

        // Binds each filter field to the property of the queried collection's type, which the
        // formula evaluation reads values through.
        Map<String, DynamicProperty> fldProperties = new HashMap<>(filterProps.size());
        DynamicObjectType dType = scheduleBills.getDynamicObjectType();
        for(String prop : filterProps){
            fldProperties.put(prop, dType.getProperty(prop));
        }

        // Models in batches whose actual apply amounts sum below zero are left out of the test.
        List<PayScheCalcModel> scheDataList = filterPayScheDataList();
        //所有单据生成批号
        boolean isSameRule = true;
        if(ruleEntry ==null || EmptyUtil.isEmpty(ruleEntry)){
            logger.info("====AutoScheDataCreator==ruleEntry is null");
            return "";
        }else{
            DynamicObject selectRule = null;
            // Rows are tried in order; the first row whose filter accepts the bill of every
            // remaining model is chosen. Example: with rows A and B, A rejects the second model,
            // the inner loop breaks, and then B accepts both, so B is chosen.
            for (DynamicObject ruleRow : ruleEntry) {
                for (PayScheCalcModel scheData : scheDataList) {
                    DynamicObject onlyForFilterScheObj = scheduleBillMap.get(scheData.getScheId());
                    // A split model's own id is not among the queried bills, so the bill of its
                    // top split ancestor, found in the full list, is tested instead.
                    if (onlyForFilterScheObj == null) {
                        //拆分过的排程单
                        Long topSplitId = PayScheCalcModel.getTopSplitId(scheData, payScheDataList);
                        if (topSplitId != null) {
                            onlyForFilterScheObj = scheduleBillMap.get(topSplitId);
                        }
                    }
                    // A model with no bill to test ends the current row's attempt as not shared by
                    // all.
                    if (onlyForFilterScheObj == null) {
                        logger.info("====AutoScheDataCreator==onlyForFilterScheObj is null");
                        isSameRule = false;
                        break;
                    }
                    // 单据过滤条件匹配
                    boolean isMatchRule = isMatchRule(onlyForFilterScheObj, ruleRow, fldProperties);
                    if (!isMatchRule) {
                        logger.info("====AutoScheDataCreator==isMatchRule : {}", false);
                        isSameRule = false;
                        break;
                    } else {
                        isSameRule = true;
                    }
                }
                if (isSameRule) {
                    selectRule = ruleRow;
                    break;
                }
            }
            logger.info("====AutoScheDataCreator==isSameRule : {}",isSameRule);
            // On success the row is stored against payBillId and a fresh combine number is
            // generated for the organisation; otherwise an empty string is returned.
            if(isSameRule){
                defaultRules.put(payBillId, selectRule);
                return CombineUtil.generateCombineNum(orgId);
            }
        }
        return "";
    }

    /**
     * 生成可排程的数据
     * 自动排程规则查找、有则继续，否则提示
     * @return
     * 资金类调拨类型的排程单
     * 票据类调拨类型的排程单
     */
    public Tuple<List<WaitScheData>,List<WaitScheData>> createAutoPayScheList(){
        List<WaitScheData> waitScheFundData = new ArrayList<>(10);
        List<WaitScheData> waitScheBillData = new ArrayList<>(10);
        DynamicObject org = TmcDataServiceHelper.loadSingle(orgId, "bos_org");
        DynamicObject rule = getRule();
        // Throws when no rule is in effect or no row is usable, so nothing below runs without
        // rows.
        List<DynamicObject> ruleEntry = getRuleEntry(org, rule);
        Set<String> filterProps = getFilterProperties(ruleEntry);

        // 排程单关联单据
        List<Long> allScheIdList = payScheDataList.stream().map(PayScheCalcModel::getScheId).collect(Collectors.toList());
        DynamicObjectCollection scheduleBills = this.getScheduleBills(allScheIdList, filterProps);
        if(EmptyUtil.isEmpty(scheduleBills)){
            throw new KDBizException(ResManager.loadKDString("付款排程单无需排程。", "AutoScheHandler_2", "tmc-psd-business"));
        }
        Map<Long, DynamicObject> scheduleBillMap = new HashMap<>();
        scheduleBills.forEach(bill -> scheduleBillMap.put(bill.getLong("id"), bill));

        Map<String, DynamicProperty> fldProperties = new HashMap<>(filterProps.size());
        DynamicObjectType dType = scheduleBills.getDynamicObjectType();
        for(String prop : filterProps){
            fldProperties.put(prop, dType.getProperty(prop));
        }

        // Draft bill ids detached from rescheduled models; their locks are released together after
        // the loop.
        Set<Long> releasedBillSet = new HashSet<>();

        List<PayScheCalcModel> scheDataList = filterPayScheDataList();
        for(PayScheCalcModel scheData : scheDataList){
            DynamicObject onlyForFilterScheObj = scheduleBillMap.get(scheData.getScheId());
            if (onlyForFilterScheObj == null) {
                //拆分过的排程单
                Long topSplitId = PayScheCalcModel.getTopSplitId(scheData, payScheDataList);
                if (topSplitId != null) {
                    onlyForFilterScheObj = scheduleBillMap.get(topSplitId);
                }
            }
            // Models without a bill to test are skipped unchanged: their amounts and draft bills
            // stay, and they are not flagged as unmatched.
            if(onlyForFilterScheObj == null || ruleEntry ==null){
                continue;
            }
            boolean hasRule = false;
            Long payBillId= scheData.getPayBillId();
            DynamicObject defaultRule = null;
            // The map can be null when replaced through setDefaultRules.
            if(payBillId != null && defaultRules != null){
                defaultRule = defaultRules.get(payBillId);
            }
            // A row chosen earlier by getBatchNum is applied without evaluating its filter again.
            if(defaultRule != null && EmptyUtil.isNoEmpty(defaultRule)){
                hasRule =autoScheduleByRule(waitScheFundData, waitScheBillData, releasedBillSet, scheData, defaultRule);
            }else{
                // Otherwise only the first row whose filter accepts the bill is applied; later
                // rows are not tried.
                for (DynamicObject ruleRow : ruleEntry) {
                    // 单据过滤条件匹配
                    boolean isMatchRule = isMatchRule(onlyForFilterScheObj, ruleRow, fldProperties);
                    if (!isMatchRule) {
                        continue;
                    }
                    // 自动排程
                    hasRule = autoScheduleByRule(waitScheFundData, waitScheBillData, releasedBillSet, scheData, ruleRow);
                    break;
                }
            }
            if (oneKeySche && !hasRule) {
                scheData.setNotMatchAutoScheRule(true);
            }
        }

        // Locks are released only after every model is processed, so a failure inside the loop
        // leaves them held.
        billCache.release(releasedBillSet);
        return Tuple.create(waitScheFundData, waitScheBillData);
    }

    /**
     * Resets the model, detaches its draft bills, recomputes its balance and splits it by the
     * row's ratios into at most one fund entry and one bill entry; returns true in every case.
     */
    private boolean autoScheduleByRule(List<WaitScheData> waitScheFundData, List<WaitScheData> waitScheBillData, Set<Long> releasedBillSet, PayScheCalcModel scheData, DynamicObject ruleRow) {
        DynamicObject fundflowitem = ruleRow.getDynamicObject("fundflowitem");
        DynamicObject fundRule = ruleRow.getDynamicObject("rowchengtrule");
        DynamicObject billRule = ruleRow.getDynamicObject("rowticketrule");
        if (fundflowitem != null) {
            // The model's fund usage is overwritten only when the row names a flow item.
            scheData.setFundUsageId((Long) fundflowitem.getPkValue());
        }

        // Ratios multiply the balance directly with no rounding here. Example: a balance of 1000
        // with ratios 0.6 and 0.4 yields 600 and 400.
        BigDecimal fundScale = ruleRow.getBigDecimal("scheradio");
        BigDecimal billScale = ruleRow.getBigDecimal("schedraftradio");

        // Earlier allocation is zeroed and the draft bills are dropped before reCalcBalance runs,
        // so the split works from a balance with nothing already allocated.
        scheData.setScheAmt(BigDecimal.ZERO);
        scheData.setDraftBillAmt(BigDecimal.ZERO);

        // Draft bills that were attached before are queued so their locks get released.
        if (!CollectionUtils.isEmpty(scheData.getDraftBillIds())) {
            //释放票据锁
            releasedBillSet.addAll(scheData.getDraftBillIds());
        }
        scheData.setDraftBillIds(null);

        scheData.reCalcBalance(scaleMap.get(scheData.getCurrencyId()));

        BigDecimal scheBalance = scheData.getScheBalance();
        BigDecimal fundAmt = scheBalance.multiply(fundScale);
        BigDecimal billAmt = scheBalance.multiply(billScale);

        scheData.setTransferPost(ruleRow.getString("transferpost"));
        //生成资金排程
        if(fundRule != null && fundAmt.compareTo(BigDecimal.ZERO) != 0){
            WaitScheData autoScheData = new WaitScheData();
            autoScheData.setScheRule(fundRule);
            autoScheData.setAmount(fundAmt);
            autoScheData.setPayScheData(scheData);
            waitScheFundData.add(autoScheData);
        }

        //生成票据排程
        if(billRule != null && billAmt.compareTo(BigDecimal.ZERO) != 0
                && EmptyUtil.isNoEmpty(scheData.getCurrencyId())
                && EmptyUtil.isNoEmpty(scheData.getApplyCurrencyId())
                && scheData.getCurrencyId().compareTo(scheData.getApplyCurrencyId())==0){
            // Reached only with a bill rule, a non-zero amount and both currency ids present and
            // equal; a model whose currency differs from its apply currency gets just the fund
            // part.
            WaitScheData autoScheData = new WaitScheData();
            autoScheData.setScheRule(billRule);
            autoScheData.setAmount(billAmt);
            autoScheData.setPayScheData(scheData);
            waitScheBillData.add(autoScheData);
        }
        return true;
    }

    /**
     * 通过排程规则处理参与合并排程的数据
     * @param fundRule, 合并排程资金调拨规则
     * @return
     */
    public List<WaitScheData> createFundDataList(DynamicObject fundRule){
        // One entry per model in the filtered list, each carrying the same fund rule.
        List<WaitScheData> autoScheDataList = new ArrayList<>(10);
        List<PayScheCalcModel> dataList = filterPayScheDataList();
        for(PayScheCalcModel payScheCalcModel : dataList){
            WaitScheData autoScheData = new WaitScheData();
            autoScheData.setScheRule(fundRule);
            autoScheData.setPayScheData(payScheCalcModel);
            // A positive scheduled amount is taken as the user's manual figure; otherwise the
            // whole balance is used. Example: scheAmt 0 and balance 500 give an entry of 500.
            if(payScheCalcModel.getScheAmt().compareTo(BigDecimal.ZERO)> 0){
                //手工合并排程，按用户的实际排程金额
                autoScheData.setAmount(payScheCalcModel.getScheAmt());
            }else{
                //一键排程合并，直接选的全部的全部金额
                autoScheData.setAmount(payScheCalcModel.getScheBalance());
            }
            autoScheDataList.add(autoScheData);
        }
        return autoScheDataList;
    }
    /**
     * 根据排程规则生成票据类型的排程数据列表
     * @param billRule
     * @return
     */
    public List<WaitScheData> createBillDataList(DynamicObject billRule){
        // Same as createFundDataList, but it uses the draft-bill amount and the bill rule.
        List<WaitScheData> autoScheDataList = new ArrayList<>(10);
        List<PayScheCalcModel> dataList = filterPayScheDataList();
        for(PayScheCalcModel payScheCalcModel : dataList){
            WaitScheData autoScheData = new WaitScheData();
            autoScheData.setScheRule(billRule);
            autoScheData.setPayScheData(payScheCalcModel);
            // A positive draft-bill amount is used as given; zero or negative falls back to the
            // full balance.
            if(payScheCalcModel.getDraftBillAmt().compareTo(BigDecimal.ZERO)> 0){
                //手工合并排程，按用户的实际排程金额
                autoScheData.setAmount(payScheCalcModel.getDraftBillAmt());
            }else{
                //一键排程合并，直接选的全部的全部金额
                autoScheData.setAmount(payScheCalcModel.getScheBalance());
            }
            autoScheDataList.add(autoScheData);
        }
        return autoScheDataList;
    }

    private DynamicObjectCollection getScheduleBills(List<Long> scheDealBillIds, Collection<String> filterProps){
        // Copies the filter fields and adds the fixed columns; the set removes duplicates between
        // the two.
        Set<String> selProps = new HashSet<>(filterProps);
        selProps.add("id");
        selProps.add("currency");
        selProps.add("expectdate");
        selProps.add("applyamt");
        selProps.add("balanceamt");
        selProps.add("schedulstatus");
        selProps.add("fundflowitem");
        selProps.add("applysettletype");
        selProps.add("applyacctbank");
        selProps.add("paymenttype");

        String selectString = StringUtils.join(
                selProps.toArray(new String[selProps.size()]), ",");

        DynamicObjectCollection scheduleBills = null;
        // Restricts the query to the given schedule ids.
        QFilter pkFilter = new QFilter("id", "in", scheDealBillIds);
        // Try-with-resources closes the dataset once it has been copied.
        try (DataSet dsn = QueryServiceHelper.queryDataSet(AutoScheDataCreator.class.getName(),
                "psd_schedulebill",
                selectString,
                new QFilter[]{pkFilter},
                null)) {
            // Copies the rows into plain dynamic objects that share one type, which the callers
            // read properties from.
            scheduleBills = ORM.create().toPlainDynamicObjectCollection(dsn);
        }
        return scheduleBills;
    }

    /**
     * 1.批号非空的情况下，过滤出批号对应可排程金额是负数的全部原始应付单据，剩余数据进行后续逻辑处理
     * 2.批号为空，无需处理
     * @return
     */
    private List<PayScheCalcModel> filterPayScheDataList(){
        // Groups only the models that carry a batch number; models without one are never dropped.
        Map<String, List<PayScheCalcModel>> groupedList = this.payScheDataList
                .stream()
                .filter(o -> EmptyUtil.isNotEmpty(o.getBatchnum()))
                .collect(Collectors.groupingBy(PayScheCalcModel::getBatchnum));
        //判断每个批号对应的等级实际申请金额(批号非空时)
        Set<String> negateCombineNumSet = groupedList.entrySet().stream().filter(o -> {
            // Sums each batch's actual apply amounts at their currency scale. Example: amounts 300
            // and -500 sum to -200, so the whole batch is dropped.
            BigDecimal applyAmtSum = o.getValue().stream()
                    .map(t -> t.getActualApplyAmt(this.scaleMap.get(t.getCurrencyId())))
                    .reduce(BigDecimal::add)
                    .orElseGet(() -> BigDecimal.ZERO);
            return applyAmtSum.compareTo(BigDecimal.ZERO) < 0;
        }).map(Map.Entry::getKey).collect(Collectors.toSet());
        // Keeps unbatched models and those in batches summing to zero or more, in their original
        // order.
        List<PayScheCalcModel> scheModelList  = this.payScheDataList.stream()
                .filter(o ->{
                    if(!EmptyUtil.isEmpty(o.getBatchnum())){
                        String batchNum = o.getBatchnum();
                        if (negateCombineNumSet.contains(batchNum)) {
                            return false;
                        }
                    }
                    return true;
                })
        .collect(Collectors.toList());
        return scheModelList;
    }

    /**
     * A row matches when it has no filter, when its filter builds an empty formula, or when the
     * formula evaluates true on the bill; an evaluation exception is logged and counts as no
     * match.
     */
    private boolean isMatchRule(DynamicObject schedulebill,DynamicObject ruleRow, Map<String, DynamicProperty> fldProperties) {
        boolean isMatchRule = false;
        // The row's filter is stored as a serialized CRCondition in JSON.
        String filterStr = ruleRow.getString("e_datafilterdesc_real_TAG");
        if (EmptyUtil.isNoEmpty(filterStr)) {
            CRCondition filterObj = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("psd_schedulebill");
            String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
            if (!"".equals(baseFilterStr)) {
                try {
                    ISingleTaskContext taskContext = new SingleTaskContext();
                    taskContext.setSrcEntityType(mainEntityType);
                    // Evaluates the formula against the bill, reading field values through the
                    // property map built from the queried fields.
                    FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle(taskContext, baseFilterStr, false);
                    Boolean baseBoolean = basebillFilterHandle.GetVchFldValue(fldProperties, schedulebill, null);
                    if (baseBoolean) {
                        isMatchRule = true;
                    }
                } catch (Exception ee) {
                    logger.error(ee);
                }
            }else{
                isMatchRule = true;
            }
        }else{
            isMatchRule = true;
        }
        return isMatchRule;
    }

    /**
     * 取组织层级的排程规则
     * @return
     */
    private DynamicObject getRule() {
        // Returns the organisation's enabled rule within its effective period, or otherwise an
        // enabled one with no organisation, or null.
        DynamicObject rule = null;
        QFilter orgF = new QFilter("orgentryentity.org.id", "=", orgId);
        QFilter enableF = new QFilter("enable", "=", Boolean.TRUE);
        //排程规则有效期
        QFilter effDateFilter = PayScheHelper.buildAutoRuleEffDateFilter();

        String queryProp = String.join(",",
                "entryentity.e_datafilterdesc_real",
                "entryentity.e_datafilterdesc_real_TAG",
                "entryentity.scheradio",
                "entryentity.schedraftradio",
                "entryentity.rowchengtrule",
                "entryentity.rowticketrule",
                "entryentity.fundflowitem",
                "entryentity.transferpost",
                "entryentity.onekeysche",
                "iscombine");
        // When several rules qualify, the first one loaded is used.
        DynamicObject[] rules = BusinessDataServiceHelper.load("psd_autoschedule_rule"
                , queryProp
                , new QFilter[]{orgF, enableF, effDateFilter});
        if(EmptyUtil.isNoEmpty(rules)){
            rule = rules[0];
            //替换默认账户
            DynamicObjectCollection entryEntities = rule.getDynamicObjectCollection("entryentity");
            // Replaces each fund rule's default account with a full load of the account record;
            // this is done only in the organisation branch, and the global rule is returned as
            // loaded.
            entryEntities.stream().filter(Objects::nonNull).forEach( dy ->{
                DynamicObject amtRule = dy.getDynamicObject("rowchengtrule");
                DynamicObject defaultAcct = Optional.ofNullable(amtRule)
                        .map(o -> o.getDynamicObject("defaultaccount"))
                        .orElseGet(() -> null);
                if(null != defaultAcct){
                    defaultAcct=BusinessDataServiceHelper.loadSingle(defaultAcct.getPkValue(),"psd_defaultaccount");
                    dy.getDynamicObject("rowchengtrule").set("defaultaccount",defaultAcct);
                }
            });

        }else {
            //找全局的
            rules = BusinessDataServiceHelper.load("psd_autoschedule_rule"
                    , queryProp
                    , new QFilter[]{enableF, QFilter.isNull("orgentryentity.org.id"), effDateFilter});
            if(EmptyUtil.isNoEmpty(rules)){
                rule = rules[0];
            }
        }
        return rule;
    }

    /**
     * Returns the rows that apply in the current mode, or throws the same no-rule error when the
     * rule is missing or no rows remain.
     */
    private List<DynamicObject> getRuleEntry(DynamicObject org, DynamicObject rule){
        List<DynamicObject> ruleEntry = null;
        if(EmptyUtil.isEmpty(rule)){
            throw new KDBizException(String.format(ResManager.loadKDString("%s组织没有启用状态或启用时间内的自动排程规则。", "AutoScheHandler_1", "tmc-psd-business"), org.getString("name")));
        }
        if (rule == null || EmptyUtil.isEmpty(rule)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s组织没有启用状态或启用时间内的自动排程规则。", "AutoScheHandler_1", "tmc-psd-business"), org.getString("name")));

        }else{
            // In one-key mode only rows flagged onekeysche are kept; row order is preserved, which
            // decides which row matches first.
            ruleEntry = rule.getDynamicObjectCollection("entryentity").stream()
                    .filter(o -> !oneKeySche || o.getBoolean("onekeysche")).collect(Collectors.toList());
            if(EmptyUtil.isEmpty(ruleEntry)){
                throw new KDBizException(String.format(ResManager.loadKDString("%s组织没有启用状态或启用时间内的自动排程规则。", "AutoScheHandler_1", "tmc-psd-business"), org.getString("name")));
            }
            if(EmptyUtil.isEmpty(ruleEntry)){
                throw new KDBizException(String.format(ResManager.loadKDString("%s组织没有启用状态或启用时间内的自动排程规则。", "AutoScheHandler_1", "tmc-psd-business"), org.getString("name")));
            }
        }
        return ruleEntry;
    }

    /**
     * Collects the field names that the rows' filter formulas reference; getScheduleBills queries
     * them alongside its fixed columns.
     */
    private Set<String> getFilterProperties(List<DynamicObject> ruleEntry) {
        Set<String> filterProps = new HashSet<>();
        if (ruleEntry != null) {
            //获取规则中本次参数会用到的所有单据字段
            for (DynamicObject ruleRow : ruleEntry) {
                String filterStr = ruleRow.getString("e_datafilterdesc_real_TAG");
                if (EmptyUtil.isNoEmpty(filterStr)) {
                    CRCondition filterObj = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
                    MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("psd_schedulebill");
                    String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
                    if (EmptyUtil.isNotEmpty(baseFilterStr)) {
                        // Variable names taken from the formula are the schedule bill field keys
                        // it reads.
                        String[] vars = FormulaEngine.extractVariables(baseFilterStr);
                        filterProps.addAll(Arrays.asList(vars));
                    }
                }
            }
        }
        return filterProps;
    }

    public Map<Long, DynamicObject> getDefaultRules() {
        return defaultRules;
    }

    /**
     * The passed map itself is kept, so later getBatchNum calls write their chosen rows into the
     * caller's map.
     */
    public void setDefaultRules(Map<Long, DynamicObject> defaultRules) {
        this.defaultRules = defaultRules;
    }
}
