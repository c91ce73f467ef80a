// Stand-in for the Kingdee treasury base library's kd.tmc.fbp.common.helper.TmcAmountHelper: amount precision per currency, read from bd_currency.amtprecision.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcAmountHelper {
    /** currency id -> bd_currency.amtprecision; 2 for an id with no bd_currency row. */
    public static Map<Long, Integer> getScaleMap(Collection<Long> currencyIds) {
        Map<Long, Integer> scales = new HashMap<>();
        List<Long> ids = new ArrayList<>();
        if (currencyIds != null) {
            for (Long id : currencyIds) {
                if (id != null) {
                    ids.add(id);
                    scales.put(id, 2);
                }
            }
        }
        if (!ids.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("bd_currency", "id,amtprecision",
                    new QFilter[]{new QFilter("id", "in", ids)})) {
                scales.put(row.getLong("id"), row.getInt("amtprecision"));
            }
        }
        return scales;
    }
}
