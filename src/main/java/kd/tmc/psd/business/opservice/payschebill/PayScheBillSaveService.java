/*
 * Prepares payment schedule bills for saving. Before processing, the selected account is copied
 * into either the bank-account field or the cash-account field, depending on the account type.
 * Processing then copies the chosen payee item into the payee fields. Where the rate table is
 * blank, it defaults the table from the company's cash management initialization record and
 * derives the exchange rate from bill currency to payment currency for the expected date.
 * getSelector adds the company, currency, rate and account fields these steps read or write.
 */
package kd.tmc.psd.business.opservice.payschebill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 付款排程单-保存操作
 *
 */
public class PayScheBillSaveService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(PayScheBillSaveService.class);

    @Override
    public List<String> getSelector() {
        // Starts from the base class list and appends the fields that beforeProcess and process
        // read or overwrite.
        List<String> selector = super.getSelector();
        selector.add("company");
        selector.add("exratetable");
        selector.add("exchangerate");
        selector.add("currency");
        selector.add("paycurrency");
        selector.add("acctbanktype");
        selector.add("acctbank");
        selector.add("accountbanks");
        selector.add("accountcash");
        return selector;
    }

    @Override
    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            //按账户类型将账户写入银行账户或现金账户
            DynamicObject payScheBill = dataEntity.getDataEntity();
            Object account = payScheBill.get("acctbank");
            // Only the exact type "bd_accountbanks" selects the bank field; any other type,
            // including an empty one, sends the account to the cash field.
            if ("bd_accountbanks".equals(payScheBill.getString("acctbanktype")))
                payScheBill.set("accountbanks", account);
            else
                payScheBill.set("accountcash", account);
        }
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        //填充缺省汇率表
        List<Long> orgList = Arrays.stream(dataEntities)
                .filter(v -> EmptyUtil.isEmpty(v.get("exratetable")))
                .map(v -> v.getDynamicObject("company").getLong("id"))
                .collect(Collectors.toList());
        // orgList holds one company id per bill whose rate table is blank, so the same id can
        // appear more than once; only those companies' initialization records are loaded.
        DynamicObject[] cashMgtinits = TmcDataServiceHelper.load(
                "cas_cashmgtinit", "org,exratetable", new QFilter[]{new QFilter("org", "in", orgList)});

        // If a company has several initialization records, the merge function keeps the first one
        // loaded; a company with none has no key, so the lookup below returns null for it.
        HashMap<Long, DynamicObject> orgExratMap = Arrays.stream(cashMgtinits)
                .collect(Collectors.toMap(v -> v.getDynamicObject("org").getLong("id"),
                        p -> p.getDynamicObject("exratetable"), (o1, o2) -> o1, HashMap::new));

        for (DynamicObject dataEntity : dataEntities) {
            //处理收款单位
            DynamicObject itempayeeDo = dataEntity.getDynamicObject("itempayee");
            // With no payee item selected, the existing payee and payee name are left unchanged.
            if (EmptyUtil.isNoEmpty(itempayeeDo)) {
                dataEntity.set("payee", itempayeeDo.getPkValue());
                dataEntity.set("payeename", itempayeeDo.getString("name"));
            }

            //处理汇率表
            if (EmptyUtil.isEmpty(dataEntity.get("exratetable"))) {
                // A bill that already has a rate table keeps both its table and its current
                // exchange rate untouched.
                long orgId = dataEntity.getDynamicObject("company").getLong("id");
                DynamicObject initExrateTable = orgExratMap.get(orgId);
                // When the company has no initialization record, the table stays blank and the
                // exchange rate is not recomputed.
                if (null != initExrateTable) {
                    dataEntity.set("exratetable", initExrateTable);
                    //获得币种与支付币种的汇率
                    DynamicObject srcCurrency = dataEntity.getDynamicObject("currency");
                    DynamicObject targetCurrency = dataEntity.getDynamicObject("paycurrency");
                    // Defaults to 1 so that a bill paid in its own currency needs no lookup; e.g.
                    // currency id 7 and pay currency id 7 give a rate of 1.
                    BigDecimal exchangeRate = new BigDecimal(1);
                    if (srcCurrency.getLong("id") != targetCurrency.getLong("id")) {
                        Date expectDate = dataEntity.getDate("expectdate");
                        // The rate converts from the bill currency to the payment currency, read
                        // from the defaulted table as of the expected payment date.
                        exchangeRate = BaseDataServiceHelper.getExchangeRate(
                                initExrateTable.getLong("id"),
                                srcCurrency.getLong("id"),
                                targetCurrency.getLong("id"),
                                expectDate);
                    }
                    dataEntity.set("exchangerate", exchangeRate);

                }
            }
            logger.info("待保存的排程单数据: {}", dataEntity.getPkValue());
        }

    }


}
