// Stand-in for the account-management module's (tmc/am) service "restrictFundsData": the restricted (limited-use)
// funds of bank accounts, summed from the records of am_restrictfunds that are in force on the filter date.
package kd.tmc.am.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Filter keys read: filter_org / orgIds (orgs), filter_mulbankacct (accounts, all if empty), filter_currency
 * (currencies, all if empty), filter_date (default today). Answer: JSON map bank account id -> restricted amount.
 */
public class RestrictFundsDataServiceImpl {

    public String getLimitFunds(Map<String, Object> filter, List<Long> orgIds) {
        Date day = filter.get("filter_date") instanceof Date ? (Date) filter.get("filter_date") : new Date();
        List<Object> orgs = new ArrayList<>();
        if (orgIds != null) {
            orgs.addAll(orgIds);
        }
        if (orgs.isEmpty() && filter.get("filter_org") instanceof Collection) {
            orgs.addAll((Collection<?>) filter.get("filter_org"));
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgs));
        filters.add(new QFilter("begindate", "<=", day));
        filters.add(new QFilter("enddate", ">=", day).or(QFilter.isNull("enddate")));
        List<Object> accounts = ids(filter.get("filter_mulbankacct"));
        if (!accounts.isEmpty()) {
            filters.add(new QFilter("bankacct", "in", accounts));
        }
        List<Object> currencies = ids(filter.get("filter_currency"));
        if (!currencies.isEmpty()) {
            filters.add(new QFilter("currency", "in", currencies));
        }
        Map<String, BigDecimal> funds = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("am_restrictfunds", "id,bankacct,amount", filters.toArray(new QFilter[0]))) {
            String key = String.valueOf(row.getLong("bankacct"));
            BigDecimal sum = funds.containsKey(key) ? funds.get(key) : BigDecimal.ZERO;
            funds.put(key, sum.add(row.getBigDecimal("amount")));
        }
        return JSON.toJSONString(funds);
    }

    private static List<Object> ids(Object value) {
        List<Object> ids = new ArrayList<>();
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject o : (DynamicObjectCollection) value) {
                ids.add(o.getPkValue() != null ? o.getPkValue() : o.get("id"));
            }
        }
        return ids;
    }
}
