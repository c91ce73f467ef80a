/*
 * Applies auto-scheduling rules to a list of waiting schedule records and shares out a total
 * amount among them in list order. execute loads the organisation's default cash and bank accounts
 * once. For each record that has a rule, it decides the settlement type, the payment account and
 * the pay channel, then writes them into the record's calculation model. The account comes either
 * from the organisation defaults or from one entry of the rule's default-account setting, matched
 * by organisation, currency, bank type name and payment type. A running total is shared across the
 * loop, so earlier records are served first.
 */
package kd.tmc.psd.business.service.paysche.autosche.fund;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.psd.business.service.paysche.autosche.IAutoPayScheExecutor;
import kd.tmc.psd.business.service.paysche.autosche.data.WaitScheData;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.common.enums.DefaultAccountTypeEnum;
import kd.tmc.psd.common.enums.PayChannelEnum;
import kd.tmc.psd.common.enums.SelectPaymentAccEnum;
import kd.tmc.psd.common.enums.SelectSettleTypeEnum;

public class AutoPayScheFundExecutor implements IAutoPayScheExecutor {

    private static Log logger = LogFactory.getLog(AutoPayScheFundExecutor.class);
    /**
     * Used only to look up the default accounts. Mapping entries are matched against each record's
     * own organisation instead. Must not be null, because it is unboxed to long when passed to the
     * lookup methods.
     */
    private Long orgId;

    public AutoPayScheFundExecutor(Long orgId) {
        this.orgId = orgId;
    }


    /**
     * @Description 按排款规则设置待排程数据的结算方式、付款账户、支付渠道，并在总额内分配排款金额
     * @param waitScheDataList
     * @param totalAmt
     */
    @Override
    public void execute(List<WaitScheData> waitScheDataList, BigDecimal totalAmt) {

        // Loaded before the loop even when no rule asks for the organisation defaults.
        DynamicObject orgDefaultCashAcct = getDefaultCashAccount(this.orgId);

        DynamicObject orgDefaultBankAcct = getDefaultBankAccount(this.orgId);

        for (WaitScheData autoScheData : waitScheDataList) {
            // A null total means no cap. Once the total drops to zero or below, the loop stops and
            // the remaining records keep whatever schedule amount they had. For example, with a
            // total of 100 and amounts 60, 70 and 30, the records get 60 and 40, and the third is
            // never reached.
            if (totalAmt != null && totalAmt.compareTo(BigDecimal.ZERO) <= 0) {
                logger.info("排程处理-排款，totalAmt为空或<= 0");
                break;
            }

            PayScheCalcModel scheData = autoScheData.getPayScheData();
            DynamicObject scheRule = autoScheData.getScheRule();

            // A record without a rule skips the settlement, account and channel steps but still
            // receives an amount below.
            if (scheRule != null) {
                String selSettleType = scheRule.getString("selectsettletype");
                DynamicObject defaultSettleType = null;
                if (SelectSettleTypeEnum.REDEFINESETTLE.getValue().equals(selSettleType)) {
                    defaultSettleType = scheRule.getDynamicObject("defaultsettletype");
                }
                String selPaymentAcc = scheRule.getString("selectpaymentacc");
                DynamicObject defaultAccountObj = scheRule.getDynamicObject("defaultaccount");
                DynamicObject targetMappingInfo = null; //映射到的单据关系
                DynamicObject firstOrgMappingInfo = null; // 只有组织一致的第一条映射关系
                if (SelectPaymentAccEnum.REDEFINEACC.getValue().equals(selPaymentAcc)) {
                    logger.info("排程处理-排款-排款规则中的账户为重定义取值");
                    if (defaultAccountObj != null) {
                        logger.info(String.format("排程处理-排款-排款规则的默认账户不为空，默认账户设置id：{%s}", defaultAccountObj.getPkValue()));
                        // A reference loaded with only a few fields lacks the entry rows, so the
                        // full default-account setting is reloaded by its id.
                        if (!defaultAccountObj.containsProperty("entryentity")){
                            defaultAccountObj = BusinessDataServiceHelper.loadSingle(defaultAccountObj.getPkValue(),
                                    "psd_defaultaccount");
                        }
                        DynamicObjectCollection mappingInfoColl = defaultAccountObj.getDynamicObjectCollection("entryentity");
                        Long dataOrgId = scheData.getOrgId();
                        Long payCurrencyId = scheData.getCurrencyId();
                        Long payeeBank = scheData.getPayeeBank();
                        Long payBillTypeId = scheData.getPaymenttypeId();
                        logger.info(String.format("排程处理-排款-排程单信息，org：{%s},currency:{%s},payeeBank:{%s}",dataOrgId, payCurrencyId,payeeBank));
                        String beBankName = "";
                        // With no payee bank the name stays empty, so no non-empty bank type name
                        // can match it.
                        if (payeeBank != null){
                            DynamicObject beBankObj = TmcDataServiceHelper.loadSingle(payeeBank,
                                    MetadataServiceHelper.getDataEntityType("bd_bebank"));

                            beBankName = beBankObj.getString("name");
                        }
                        // Effectively final copy so the bank name can be used inside the lambda
                        // below.
                        String finalBeBankName = beBankName;
                        List<DynamicObject> orgEqualsColl = mappingInfoColl.stream().filter(e -> e.getDynamicObject("org").getPkValue().equals(dataOrgId))
                                .collect(Collectors.toList());
                        if (orgEqualsColl.size() > 0){
                            logger.info(String.format("排程处理-排款-匹配到组织一致的付款人数：{%s}", orgEqualsColl.size()));
                            for (DynamicObject itemObj : orgEqualsColl){
                                // 组织一致的数据
                                List<Object> currencyList = itemObj.getDynamicObjectCollection("currency").stream().map(e-> e.get("fbasedataid.id"))
                                        .collect(Collectors.toList());
                                List<String> bankTypeNameList = itemObj.getDynamicObjectCollection("banktype").stream().map(e-> e.getString("fbasedataid.name"))
                                        .collect(Collectors.toList());

                                List<Object> payBillTypeList = itemObj.getDynamicObjectCollection("paybilltype").stream().map(e-> e.get("fbasedataid.id"))
                                        .collect(Collectors.toList());
                                // An entry with no currency, bank type or payment type acts as an
                                // organisation-only fallback. Only the first such entry is kept.
                                if (CollectionUtils.isEmpty(currencyList) && CollectionUtils.isEmpty(bankTypeNameList)
                                        && CollectionUtils.isEmpty(payBillTypeList) && firstOrgMappingInfo == null){
                                    logger.info(String.format("排程处理-排款-匹配到第一条只有组织一致的付款人，%s", itemObj.getPkValue()));
                                    firstOrgMappingInfo = itemObj;
                                }
                                // A bank type matches when its name occurs as a substring of the
                                // payee bank's name.
                                List<String> isExistList = bankTypeNameList.stream().filter(e-> finalBeBankName.indexOf(e) >= 0).collect(Collectors.toList());
                                // An entry matching currency, bank type and payment type wins
                                // outright and ends the search.
                                if (currencyList.contains(payCurrencyId) && isExistList.size() > 0 && payBillTypeList.contains(payBillTypeId)){
                                    //  如果全都满足
                                    logger.info(String.format("排程处理-排款-匹配到组织，银行类别，币种，付款类型一致的信息，%s", itemObj.getPkValue()));
                                    targetMappingInfo = itemObj;
                                    break;
                                } else if (targetMappingInfo == null && (currencyList.contains(payCurrencyId) || isExistList.size() > 0 || payBillTypeList.contains(payBillTypeId))){
                                    // 1.组织一致；2.币种一致或银行一致或付款类型一致
                                    logger.info(String.format("排程处理-排款-匹配到组织，银行类别/币种/付款类型一致的信息，%s", itemObj.getPkValue()));
                                    targetMappingInfo = itemObj;
                                }
                            }
                        }
                        // The resulting priority is full match, then first partial match, then
                        // first organisation-only entry. The result is null when none exist.
                        if (targetMappingInfo == null){
                            targetMappingInfo = firstOrgMappingInfo;
                        }
                    }
                }

                DynamicObject defaultCashAcc = null;
                DynamicObject defaultBankAcc = null;
                if (SelectPaymentAccEnum.DEFAULTPAYMENTACC.getValue().equals(selPaymentAcc)) {   // 如果为默认支付账户取组织的默认账户
                    defaultCashAcc = orgDefaultCashAcct;
                    defaultBankAcc = orgDefaultBankAcct;
                } else if (SelectPaymentAccEnum.REDEFINEACC.getValue().equals(selPaymentAcc) && targetMappingInfo != null) {
                    // The setting's account type decides whether the mapped account is treated as
                    // a cash or a bank account. Only one of the two is set.
                    if (defaultAccountObj.get("accounttype").equals(DefaultAccountTypeEnum.CASH.getValue())){  // 现金账户
                        defaultCashAcc = targetMappingInfo.getDynamicObject("account");
                    } else {
                        defaultBankAcc = targetMappingInfo.getDynamicObject("account");
                    }
                }
                //2.付款结算方式处理
                Object settleTypePK = null;

                // When the rule redefines settlement, its settle type overwrites the record's.
                // Otherwise the record's own settle type decides cash versus bank.
                if (SelectSettleTypeEnum.REDEFINESETTLE.getValue().equals(selSettleType)) {
                    if(null != defaultSettleType) {
                        settleTypePK = defaultSettleType.getPkValue();
                        if (null != settleTypePK) {
                            scheData.setSettleTypeId((Long)settleTypePK);
                        }
                    }
                } else {
                    settleTypePK = scheData.getSettleTypeId();
                }

                Boolean isCash = Boolean.FALSE;
                // Only a settlement type whose code is "0" counts as cash. A missing settle type
                // is treated as bank.
                if(null != settleTypePK) {
                    DynamicObject settlementtype = BusinessDataServiceHelper.loadSingleFromCache(settleTypePK,
                            "bd_settlementtype", "settlementtype");
                    if ("0".equals(settlementtype.getString("settlementtype"))) {
                        isCash = Boolean.TRUE;
                    }
                }

                // This entity name tells which account table the account id refers to.
                if (isCash) {
                    scheData.setAcctBankType("cas_accountcash");
                } else {
                    scheData.setAcctBankType("bd_accountbanks");
                }

                //3.付款银行处理
                Long acctBankId = null;

                // For the payment-plan option, the record keeps its existing account. For the
                // other options, the account is overwritten only when one of the matching kind was
                // found. For example, a cash settlement with only a bank account mapped leaves the
                // record's account unchanged.
                if (!SelectPaymentAccEnum.PAYMENTPLANACC.getValue().equals(selPaymentAcc)){
                    if (isCash && null != defaultCashAcc) {
                        Object defaultCashAccId = defaultCashAcc.getPkValue();
                        if (null != defaultCashAccId) {
                            acctBankId = (Long)defaultCashAcc.getPkValue();
                        }
                    } else if(!isCash  && null != defaultBankAcc && null != defaultBankAcc.getPkValue()) {
                        acctBankId = (Long)defaultBankAcc.getPkValue();
                    }
                    if (acctBankId != null) {
                        scheData.setAcctBankId(acctBankId);
                    }
                }

                String payChannel = scheRule.getString("paymentchannel");
                // The schedule-bill option copies the channel the record applied with. Any other
                // value is copied from the rule as is.
                if( PayChannelEnum.PAYSCHBILL.getValue().equals(payChannel)){
                    scheData.setPayChannel(scheData.getApplyPayChannel());
                }else {
                    scheData.setPayChannel(payChannel);
                }
            }
            // The schedule amount is the smaller of the remaining total and the requested amount,
            // or the requested amount alone when there is no total.
            BigDecimal scheAmt = totalAmt == null ? autoScheData.getAmount() : totalAmt.min(autoScheData.getAmount());
            scheData.setScheAmt(scheAmt);
            if (totalAmt != null) {
                totalAmt = totalAmt.subtract(scheAmt);
            }
        }
    }

    /**
     * @Description 获取指定企业下默认的现金账户
     * @param orgId
     * @return DynamicObject
     */
    private DynamicObject getDefaultCashAccount(long orgId) {
        List<QFilter> qFilters = new ArrayList<>();
        // Matches cash accounts of the organisation flagged as the default payer, loading only the
        // id.
        qFilters.add(new QFilter("org", "=", orgId));
        qFilters.add(new QFilter("isdefaultpayer", "=", Boolean.TRUE));
        DynamicObject accountcash = BusinessDataServiceHelper.loadSingle("cas_accountcash", "id", qFilters.toArray(new QFilter[0]));

        return accountcash;
    }

    /**
     * @Description 获取指定企业下默认的银行账户
     * @param orgId
     * @return DynamicObject
     */
    private DynamicObject getDefaultBankAccount(long orgId) {
        List<QFilter> qFilters = new ArrayList<>();
        // Matches bank accounts of the company that are flagged as the default for payment and are
        // in normal status, loading only the id.
        qFilters.add(new QFilter("company", "=", orgId));
        qFilters.add(new QFilter("isdefaultpay", "=", true));
        qFilters.add(new QFilter("acctstatus", "=", "normal"));
        DynamicObject bankAccont = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id", qFilters.toArray(new QFilter[0]));

        return bankAccont;
    }



}
