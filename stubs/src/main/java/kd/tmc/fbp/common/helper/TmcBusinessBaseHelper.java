// Stand-in for the Kingdee treasury base library's kd.tmc.fbp.common.helper.TmcBusinessBaseHelper: account balance, strategy and in-transit lookups on plain stand-in entities (bei_bankbalance, bd_accountbanks.strategy -> am_acctstrategy, fbp_acctpaying) and an id-list formatter.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcBusinessBaseHelper {
    /** In-transit (paying) amount of a bank account in a currency: the sum of fbp_acctpaying.amount. */
    public static BigDecimal getAcctPayingAmt(Long accountId, Long currencyId) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query("fbp_acctpaying", "amount", filters(accountId, currencyId))) {
            sum = sum.add(row.getBigDecimal("amount"));
        }
        return sum;
    }

    /**
     * The account strategy of a bank account: am_acctstrategy (enable, miniacctlimit, overamt) that
     * bd_accountbanks.strategy points to, loaded whole; null if none. A strategy holds for all the account's currencies.
     */
    public static DynamicObject getAcctStratg(Long accountId, Long currencyId) {
        DynamicObject account = accountId == null ? null : BusinessDataServiceHelper.loadSingle(accountId, "bd_accountbanks");
        DynamicObject strategy = account == null ? null : account.getDynamicObject("strategy");
        return strategy == null ? null : BusinessDataServiceHelper.loadSingle(strategy.getPkValue(), "am_acctstrategy");
    }

    /** The latest bank-enterprise balance (bei_bankbalance with the latest bizdate) of an account and currency; 0 if none. */
    public static BigDecimal getLastestBeBalance(Long accountId, Long currencyId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bei_bankbalance", "amount,bizdate",
                filters(accountId, currencyId), "bizdate desc", 1);
        return rows.isEmpty() ? BigDecimal.ZERO : rows.get(0).getBigDecimal("amount");
    }

    /** "1,2,3" (for SQL in-lists). */
    public static String idListToString(Collection<?> ids) {
        List<String> parts = new ArrayList<>();
        if (ids != null) {
            for (Object id : ids) {
                parts.add(String.valueOf(id));
            }
        }
        return String.join(",", parts);
    }

    private static QFilter[] filters(Long accountId, Long currencyId) {
        return new QFilter[]{new QFilter("accountbank", "=", accountId), new QFilter("currency", "=", currencyId)};
    }
}
