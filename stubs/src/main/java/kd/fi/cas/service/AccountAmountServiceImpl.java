// Stand-in for the cash module's (fi/cas) service "accountAmountService": the balance of a bank or cash account on a
// day, read from the balance records of cas_accountbalance (the latest one of the org, account and currency up to then).
package kd.fi.cas.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Each param: orgid, accountid, currencyid, bizdate. Answer keyed orgid+accountid+currencyid (no key: no balance). */
public class AccountAmountServiceImpl {

    public Map<String, BigDecimal> getBankAccountAmount(List<Map<String, Object>> params) {
        return balances(params, "bd_accountbanks");
    }

    public Map<String, BigDecimal> getCashAccountAmount(List<Map<String, Object>> params) {
        return balances(params, "cas_accountcash");
    }

    private static Map<String, BigDecimal> balances(List<Map<String, Object>> params, String accountType) {
        Map<String, BigDecimal> result = new HashMap<>();
        for (Map<String, Object> p : params) {
            Object org = p.get("orgid");
            Object account = p.get("accountid");
            Object currency = p.get("currencyid");
            Date day = p.get("bizdate") instanceof Date ? (Date) p.get("bizdate") : new Date();
            DynamicObjectCollection rows = QueryServiceHelper.query("cas_accountbalance", "id,balance,bizdate", new QFilter[]{
                    new QFilter("org", "=", org), new QFilter("accounttype", "=", accountType), new QFilter("accountid", "=", account),
                    new QFilter("currency", "=", currency), new QFilter("bizdate", "<=", day)}, "bizdate desc", 1);
            if (!rows.isEmpty()) {
                result.put(String.valueOf(org) + account + currency, rows.get(0).getBigDecimal("balance"));
            }
        }
        return result;
    }
}
