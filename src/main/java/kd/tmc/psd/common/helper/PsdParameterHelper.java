/*
 * Reads payment scheduling app parameters for an organization by looking up the app id of "psd"
 * and delegating to TmcParameterHelper; the public methods convert the raw value to a boolean or a
 * string.
 */
package kd.tmc.psd.common.helper;

import kd.bos.entity.AppMetadataCache;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

/**
 * @description: 付款排程应用参数（按组织）
 */
public class PsdParameterHelper {

    private static final String APP_NUMBER = "psd";

    private static Object getAppParameter(Long orgId, String key) {
        String appId = AppMetadataCache.getAppInfo(APP_NUMBER).getId();
        return TmcParameterHelper.getAppParameter(appId, orgId, key);
    }

    /**
     * 布尔参数，未设置时为 false
     */
    public static boolean getAppBoolParameter(Long orgId, String key) {
        Object value = getAppParameter(orgId, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // A Boolean is used directly; otherwise "true" in any case or "1" counts as true, so
        // "TRUE" gives true, while "yes" or an unset parameter gives false.
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /**
     * 字符串参数，未设置时为 null
     */
    public static String getAppStringParameter(Long orgId, String key) {
        Object value = getAppParameter(orgId, key);
        return value == null ? null : value.toString();
    }
}
