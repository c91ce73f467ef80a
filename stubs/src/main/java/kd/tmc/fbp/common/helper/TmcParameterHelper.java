// Stand-in for the Kingdee treasury base library's kd.tmc.fbp.common.helper.TmcParameterHelper: app parameters per org from the plain entity bos_appparameter (appid, org, paramkey, paramvalue).
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcParameterHelper {
    /**
     * The value of parameter key of app appId for org orgId; a row with no org is the default for every org.
     * "true"/"false" come back as Boolean, any other text as String; null when no row is set.
     */
    public static Object getAppParameter(String appId, Long orgId, String key) {
        String orgValue = null;
        String defaultValue = null;
        for (DynamicObject row : QueryServiceHelper.query("bos_appparameter", "org,paramvalue",
                new QFilter[]{new QFilter("appid", "=", appId), new QFilter("paramkey", "=", key)})) {
            long org = row.getLong("org");
            if (orgId != null && org == orgId) {
                orgValue = row.getString("paramvalue");
            } else if (org == 0L) {
                defaultValue = row.getString("paramvalue");
            }
        }
        String value = orgValue != null ? orgValue : defaultValue;
        if (value == null) {
            return null;
        }
        if ("true".equalsIgnoreCase(value.trim()) || "false".equalsIgnoreCase(value.trim())) {
            return Boolean.valueOf(value.trim());
        }
        return value;
    }
}
