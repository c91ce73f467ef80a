/*
 * Null-tolerant string helpers for emptiness, truncation and entity-type substitution.
 */
package kd.tmc.psd.common.untils;

/**
 * @description: 字符串工具
 */
public class StringUtils {

    /**
     * Whitespace counts as empty, so "  " gives true.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * 截取字符串，最长 max 个字符
     */
    public static String maxString(String str, int max) {
        // maxString("abcdef", 4) gives "abcd"; null and strings within the limit come back
        // unchanged.
        if (str == null || str.length() <= max) {
            return str;
        }
        return str.substring(0, max);
    }

    /**
     * 实体类型为 from 时替换成 to（如 F7 列表实体换成单据实体）
     */
    public static String checkEntityType(String entityType, String from, String to) {
        return from != null && from.equals(entityType) ? to : entityType;
    }
}
