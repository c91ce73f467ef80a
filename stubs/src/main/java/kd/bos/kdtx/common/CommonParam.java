// Stand-in for the Kingdee Cosmic platform's kd.bos.kdtx.common.CommonParam: a generic EC branch parameter, a map of named values.
package kd.bos.kdtx.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommonParam implements Param {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v == null ? null : String.valueOf(v);
    }

    public CommonParam put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return "CommonParam" + values;
    }
}
