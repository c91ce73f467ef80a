/*
 * Works out a cash balance for one account from a list of payment-schedule calculation models.
 * Currency, account id, account type and rate table are all read from the first model, so the list
 * is expected to share them; scheduled amounts are summed over every model. The balance adds the
 * opening inventory, expected collection and planned financing inflow, then subtracts the
 * scheduled payments, the restricted amount and the in-transit amount. Each getter recomputes on
 * every call and several make remote or database calls, so one balance triggers fresh lookups each
 * time. The org must be set before the opening inventory is asked for, because it goes into the
 * service parameters and the result key.
 */
package kd.tmc.psd.business.service.paysche.data.calc;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 付款计划汇总计算模型
 */
public class PsdCashBalanceCalcModel implements Serializable {

    private static final long serialVersionUID = -1318789774529318060L;
    private static Log logger = LogFactory.getLog(PsdCashBalanceCalcModel.class);
    /**
     * Compared with the account strategy's enable value in getLimitAmt; any other value means the
     * strategy is ignored.
     */
    private static final String ENABLE = "1";
    private List<PayScheCalcModel> pscModelLst = null;


    /**
     * 组织
     * */
    private Long org = null;

    /**
     * 付款单据
     * */
    private String psdBillNo = null;

    /**
     * 查询开始日期
     * */
    private Date startDate = null;

    /**
     * 查询结束日期
     * */
    private Date endDate = null;


    /**
     * Stores the caller's list itself rather than a copy, so later changes to that list show up in
     * every total.
     */
    public PsdCashBalanceCalcModel(List<PayScheCalcModel> pscModelLst) {
        this.pscModelLst = pscModelLst;
    }

    /**
     * Leaves the list null, and the class has no setter for it, so every list-based getter then
     * returns null or zero.
     */
    public PsdCashBalanceCalcModel() {

    }

    public List<PayScheCalcModel> getPscModelList() {
        return this.pscModelLst;
    }

    /**
     * 币种
     * */
    public Long getCurrency() {
        // The first model stands for the whole list; an empty or null list gives null.
        if (null != this.pscModelLst && !this.pscModelLst.isEmpty()) {
            return this.pscModelLst.get(0).getCurrencyId();
        }
        return null;
    }

    /**
     * 资金帐户
     * */
    public Long getProject() {
        if (null != this.pscModelLst && !this.pscModelLst.isEmpty()) {
            return this.pscModelLst.get(0).getAcctBankId();
        }
        return null;
    }

    /**
     * 资金帐户名称
     * */
    public String getProjectText() {
        Long accountId = this.getProject();
        String accountType = this.getAccountType();

        // Returns null when the account id or type is missing or the type is blank.
        if (null == accountId || null == accountType || accountType.trim().isEmpty())
            return null;

        // The account type string is used as the entity to query, so it must name an entity that
        // has id and name fields.
        DynamicObject accountObj = QueryServiceHelper.queryOne(accountType, "id,name", new QFilter[]{new QFilter("id", "=", accountId)});

        // A missing row gives an empty string, so null means missing inputs and an empty string
        // means no account was found.
        return Optional.ofNullable(accountObj).map(o -> o.getString("name")).orElseGet(() -> "");
    }

    /**
     * 资金帐户
     * */
    public String getAccountType() {

        if (null != this.pscModelLst && !this.pscModelLst.isEmpty()) {

            return this.pscModelLst.get(0).getAcctBankType();

        }
        return null;

    }

    /**
     * 期初库存金额:手工维护的期初余额（银行接口有实时余额，先取默认值、重新计算时直接查询接口的余额，报表查询显示存库余额）（银行账号、现金账号通用取值方式）
     * */
    public BigDecimal getInitialInventoryAmount() {

        // Stays zero for any account type other than the bank and cash types handled below.
        BigDecimal currAcctAmt = BigDecimal.ZERO;

        String accountType = this.getAccountType();

        if (EmptyUtil.isEmpty(accountType))
            return currAcctAmt;

        // The account services take a list of parameter maps; only one entry is sent here.
        List<Map<String, Object>> params = new ArrayList<>(1);
        Map<String, Object> param = new HashMap<>(4);
        param.put("orgid", this.getOrg());
        param.put("accountid", this.getProject());
        param.put("currencyid", this.getCurrency());
        // Uses today's date, not startDate or endDate.
        param.put("bizdate", DateUtils.getCurrentDate());
        params.add(param);


        Long bankAcctId = this.getProject();
        if (accountType.equals("bd_accountbanks")) {
            // The id comes from the schedule's account field and is loaded as a bank account
            // record to read its interface flag.
            DynamicObject bankAcct = BusinessDataServiceHelper.loadSingle(bankAcctId, EntityMetadataCache.getDataEntityType("am_accountbank"));
            if (bankAcct.getBoolean("issetbankinterface")) {
                // Accounts connected to a bank interface take the latest balance from the helper
                // instead of calling the account service.
                currAcctAmt = TmcBusinessBaseHelper.getLastestBeBalance(bankAcctId, this.getCurrency());
            } else {
                Object result = DispatchServiceHelper.invokeBizService("fi", "cas",
                        "accountAmountService", "getBankAccountAmount", new Object[]{params});
                //orgid, bankAcctId(accountid), currencyid
                final String key = String.format("%s%s%s", String.valueOf(this.getOrg()),
                        String.valueOf((this.getProject())),
                        String.valueOf(this.getCurrency()));
                // A null result gives zero, and so does a result map without the key, because
                // Optional.map treats a null mapped value as empty.
                currAcctAmt = Optional.ofNullable(result).map(o -> {
                    Map<String, BigDecimal> resultMap = (Map) result;
                    return resultMap.get(key);
                }).orElseGet(() -> BigDecimal.ZERO);
            }
        }else if(accountType.equals("cas_accountcash")){
            // Cash accounts use the cash-amount service and read the result with the same key and
            // the same zero fallback.
            Object result = DispatchServiceHelper.invokeBizService("fi", "cas", "accountAmountService"
                    , "getCashAccountAmount", new Object[]{params});
            //orgid, bankAcctId(accountid), currencyid
            final String key = String.format("%s%s%s", String.valueOf(this.getOrg()),
                    String.valueOf((this.getProject())),
                    String.valueOf(this.getCurrency()));
            currAcctAmt = Optional.ofNullable(result).map(o -> {
                Map<String, BigDecimal> resultMap = (Map) result;
                return resultMap.get(key);
            }).orElseGet(() -> BigDecimal.ZERO);
        }
        logger.info("期初库存金额: {}", currAcctAmt);

        return currAcctAmt;

    }

    /**
     * 本期预计收款:版本维度（可取值为0） BigDecimal:0
     * */
    public BigDecimal getCurrentExpectCollect() {

        // Always zero, so it never changes the balance.
        return BigDecimal.ZERO;

    }

    /**
     * 计划融资流入:"需要融资流入"为"是"的数据做汇总
     * */
    public BigDecimal getPlanFinanceinFlow() {

        // A null or empty list gives zero.
        if (null != this.pscModelLst && !this.pscModelLst.isEmpty()) {

            BigDecimal planFinanceinFlowAmount = BigDecimal.ZERO;

            for (PayScheCalcModel model : this.pscModelLst) {

                // Only models flagged as needing financing count; for example amounts 100
                // (flagged) and 50 (not flagged) give 100.
                Boolean result = model.getIsNeedFin();

                if (result) {
                    planFinanceinFlowAmount = planFinanceinFlowAmount.add(model.getScheAmt());
                }

            }
            logger.info("计划融资流入金额: {}", planFinanceinFlowAmount);
            return planFinanceinFlowAmount;

        }

        return BigDecimal.ZERO;

    }

    /**
     * 本期排款金额
     * */
    public BigDecimal getCurrentPaymentAmount() {
        if (null != this.pscModelLst && !this.pscModelLst.isEmpty()) {

            BigDecimal currentPaymentAmount = BigDecimal.ZERO;

            // Adds every model's scheduled amount whatever its financing flag; the same 100 and 50
            // give 150.
            for (PayScheCalcModel model : this.pscModelLst)
                currentPaymentAmount = currentPaymentAmount.add(model.getScheAmt());
            logger.info("本期排款金额: {}", currentPaymentAmount);
            return currentPaymentAmount;
        }
        return BigDecimal.ZERO;
    }

    /**
     * 备用金:资金策略的备用金；现金账号没有，暂时为0；作为变量接口（预留）
     * */
    public BigDecimal getStandbyAmount() {
        // Always zero, and getBalance does not include it.
        return BigDecimal.ZERO;
    }

    /**
     * 余额:金额项汇总求和
     * */
    public BigDecimal getBalance() {
        // 0（预留默认值）+期初库存金额 + 本期预计收款 + 计划融资流入金额 - 本期排款金额 - 限用资金余额 - 在途金额
        return BigDecimal.ZERO
                .add(this.getInitialInventoryAmount())
                .add(this.getCurrentExpectCollect())
                .add(this.getPlanFinanceinFlow())
                .subtract(this.getCurrentPaymentAmount())
                .subtract(this.getLimitAmt())
                .subtract(this.getIntransitAmt());
    }

    /**
     * 取限用资金余额
     * */
    public BigDecimal getLimitAmt() {
        BigDecimal limitAmt = BigDecimal.ZERO;
        String accountType = this.getAccountType();
        // Cash accounts and a missing type have no restricted amount.
        if (EmptyUtil.isEmpty(accountType) || accountType.equals("cas_accountcash"))
            return BigDecimal.ZERO;

        Long bankAcctId = this.getProject();
        Long currencyId = this.getCurrency();
        // The strategy is looked up by account and currency taken from the first model.
        DynamicObject acctStrategy = TmcBusinessBaseHelper.getAcctStratg(bankAcctId, currencyId);

        if (null != acctStrategy && StringUtils.equals(acctStrategy.getString("enable"), ENABLE)) {
            // Null strategy amounts count as zero; for example a limit of 1000 and an over amount
            // of 200 give 800, and the result goes negative if the over amount is larger.
            BigDecimal miniAcctLimit = acctStrategy.getBigDecimal("miniacctlimit") == null ? BigDecimal.ZERO : acctStrategy.getBigDecimal("miniacctlimit");
            BigDecimal overAmt = acctStrategy.getBigDecimal("overamt") == null ? BigDecimal.ZERO : acctStrategy.getBigDecimal("overamt");
            limitAmt = miniAcctLimit.subtract(overAmt);
            logger.info("本期排款金额: {}", limitAmt);
            return limitAmt;
        }

        return BigDecimal.ZERO;
    }

    /**
     * 获取账户策略内管控范围的限用资金
     * @param bankAccIds (过滤资金帐户)
     * @param orgIds (资金组织)
     * @param currencyId (过滤币种)
     * @param exrateTableId (汇率表)
     * @return 限用资金，调用失败时为空
     */
    public Map<String, BigDecimal> getLimitAmtFunds(Set<Long> bankAccIds, List<Long> orgIds, Long currencyId, Long exrateTableId) {
        // Builds the filter map for the restricted-funds service from the arguments, not from the
        // model list.
        Map<String, Object> param = new HashMap<>(16);
        DynamicObjectCollection accountBanks = new DynamicObjectCollection();
        // Each id becomes a new account object with only its id set; an empty set sends an empty
        // account filter.
        for (Long bankAcctId : bankAccIds) {
            DynamicObject accountBank = BusinessDataServiceHelper.newDynamicObject("am_accountbank");
            accountBank.set("id", bankAcctId);
            accountBanks.add(accountBank);
        }
        param.put("filter_mulbankacct", accountBanks);
        param.put("filter_statisticalunits", "1");
        param.put("filter_isshowsubtotal",false);
        param.put("filter_currencyunit", "1");

        DynamicObject exrateTable = BusinessDataServiceHelper.newDynamicObject("bd_exratetable");
        exrateTable.set("id", exrateTableId);
        param.put("filter_exratetable", exrateTable);
        param.put("filter_querytype","org"); // 组织模式下获取限用资金
        param.put("filter_isincludelower", false);
        param.put("filter_org", orgIds);
        param.put("filter_isshowtotal", false);

        DynamicObjectCollection  currencies = new DynamicObjectCollection();
        // One currency object is used both as the currency filter and as the statistics currency.
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        currency.set("id", currencyId);
        currencies.add(currency);

        param.put("filter_currency", currencies);
        param.put("filter_statcurrency",currency);
        // The query date is always the current moment.
        param.put("filter_date", new Date());
        param.put("filter_queryway","org"); // 组织方案模式下获取限用资金
        param.put("filter_isincludefinorg", true);

        Map<String, BigDecimal> limitFunds = new HashMap<>(16);
        // Any failure, including a non-string reply, is logged and the empty map made above is
        // returned, so the caller never gets null.
        try {
            String  limitFundsStr = (String)DispatchServiceHelper.invokeBizService("tmc", "am",
                    "restrictFundsData", "getLimitFunds", new Object[]{param, orgIds});
            limitFunds = JSONObject.parseObject(limitFundsStr, Map.class);
            // Parsing a null or empty reply gives null, which is replaced by an empty map.
            if(limitFunds == null){
                limitFunds = new HashMap<>(2);
            }
        }catch (Exception e){
            logger.error("排程获取受限资金余额异常:",e);
        }
        return limitFunds;
    }

    /**
     * 在途金额
     * @return 汇总后在途金额
     * @see TmcBusinessBaseHelper#getAcctPayingAmt(Long, Long)
     */
    public BigDecimal getIntransitAmt() {
        // 根据账户，币种，查询预占表获取在途金额
        return TmcBusinessBaseHelper.getAcctPayingAmt(this.getProject(), this.getCurrency());
    }

    /**
     * Returns the same list as getPscModelList.
     */
    public List<PayScheCalcModel> getPscModelLst() {
        return pscModelLst;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public String getPsdBillNo() {
        return psdBillNo;
    }

    public void setPsdBillNo(String psdBillNo) {
        this.psdBillNo = psdBillNo;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * The rate table also comes from the first model only; an empty or null list gives null.
     */
    public Long getExrateTable() {
        if (null != this.pscModelLst && !this.pscModelLst.isEmpty()) {

            return this.pscModelLst.get(0).getExratetable();

        }
        return null;
    }
}
