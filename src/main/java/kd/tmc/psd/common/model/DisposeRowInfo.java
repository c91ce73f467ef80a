/*
 * Fluent builder of an insertion-ordered row map; build returns the live map, so later setKeyValue
 * calls still change it.
 */
package kd.tmc.psd.common.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @description: 待处理行数据（键值对构建器）
 */
public class DisposeRowInfo {

    private final Map<String, Object> row = new LinkedHashMap<>();

    public DisposeRowInfo setKeyValue(String key, Object value) {
        row.put(key, value);
        return this;
    }

    public Map<String, Object> build() {
        return row;
    }
}
