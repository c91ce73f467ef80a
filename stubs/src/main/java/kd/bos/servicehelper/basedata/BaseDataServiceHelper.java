// Stand-in for the Kingdee Cosmic platform's kd.bos.servicehelper.basedata.BaseDataServiceHelper: exchange rate read from bd_exrate_tb (exratetable, orgcurrency, currency, excval, effectdate): latest rate effective on the date, else the inverse pair; null if none.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurrencyId, Long targetCurrencyId, Date date) {
        if (srcCurrencyId != null && srcCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }
        BigDecimal r = rate(exRateTableId, srcCurrencyId, targetCurrencyId, date);
        if (r != null) {
            return r;
        }
        r = rate(exRateTableId, targetCurrencyId, srcCurrencyId, date);
        return r == null || r.signum() == 0 ? null : BigDecimal.ONE.divide(r, 10, RoundingMode.HALF_UP);
    }

    private static BigDecimal rate(Long table, Long from, Long to, Date date) {
        QFilter f = new QFilter("exratetable", "=", table).and("orgcurrency", "=", from).and("currency", "=", to);
        if (date != null) {
            f.and("effectdate", "<=", date);
        }
        DynamicObjectCollection rows = DataStore.query("bd_exrate_tb", "excval", new QFilter[]{f}, "effectdate desc", 1);
        return rows.isEmpty() ? null : ((DynamicObject) rows.get(0)).getBigDecimal("excval");
    }
}
