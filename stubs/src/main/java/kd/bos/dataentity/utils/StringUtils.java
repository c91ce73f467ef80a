// Stand-in for the Kingdee Cosmic platform's kd.bos.dataentity.utils.StringUtils: string tests and join.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotBlank(Object o) {
        return o != null && !o.toString().trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String join(Object[] items, String sep) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; items != null && i < items.length; i++) {
            s.append(i > 0 ? sep : "").append(items[i] == null ? "" : items[i]);
        }
        return s.toString();
    }
}
