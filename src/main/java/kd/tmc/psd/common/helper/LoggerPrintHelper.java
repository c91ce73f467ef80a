/*
 * Turns collections, DynamicObjects and arbitrary arguments into text for log lines. Both
 * DynamicObject printers pass each argument through printEach with either a field dump or an
 * entity-and-key label, and the JSON printer falls back to the toString form if fastjson throws.
 */
package kd.tmc.psd.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * @description: 日志打印辅助（空值安全，打印失败不影响业务）
 */
public class LoggerPrintHelper {

    private static final String NULL = "null";

    public static String printCollectionLogger(Collection<?> collection) {
        return String.valueOf(collection);
    }

    /**
     * 数据包内容（表头字段值，引用字段打印主键，分录打印行数）
     */
    public static String printDyObjLogger(DynamicObject... objs) {
        return printEach(objs, LoggerPrintHelper::dyObjContent);
    }

    /**
     * 数据包标识（实体 + 主键）
     */
    public static String printDyObjLoggerByToString(DynamicObject... objs) {
        return printEach(objs, LoggerPrintHelper::dyObjText);
    }

    /**
     * A null array prints "null"; otherwise each element, null included, is formatted, and the
     * list prints as "[a, b]".
     */
    private static String printEach(DynamicObject[] objs, Function<DynamicObject, String> text) {
        if (objs == null) {
            return NULL;
        }
        List<String> texts = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            texts.add(text.apply(obj));
        }
        return texts.toString();
    }

    public static String printObjectLoggerByJSON(Object... objs) {
        if (objs == null) {
            return NULL;
        }
        // A lone argument is serialized by itself, so one bean prints as {...}, while two or more
        // print as a JSON array.
        Object target = objs.length == 1 ? objs[0] : objs;
        try {
            return JSON.toJSONString(target);
        } catch (Throwable e) {
            return printObjectLoggerByToString(objs);
        }
    }

    public static String printObjectLoggerByToString(Object... objs) {
        if (objs == null) {
            return NULL;
        }
        if (objs.length == 1) {
            Object obj = objs[0];
            // A lone nested array is expanded, e.g. [1, 2], rather than shown as its identity
            // hash.
            return obj instanceof Object[] ? Arrays.deepToString((Object[]) obj) : String.valueOf(obj);
        }
        return Arrays.deepToString(objs);
    }

    private static String dyObjContent(DynamicObject obj) {
        // Objects whose type is not a MainEntityType, or has no field map, fall back to the
        // entity(id=...) label.
        if (obj == null || !(obj.getDataEntityType() instanceof MainEntityType)) {
            return dyObjText(obj);
        }
        Map<String, ?> fields = ((MainEntityType) obj.getDataEntityType()).getAllFields();
        if (fields == null) {
            return dyObjText(obj);
        }
        StringBuilder sb = new StringBuilder(obj.getDataEntityType().getName()).append('{');
        boolean first = true;
        for (String field : fields.keySet()) {
            if (!obj.containsProperty(field)) {
                continue;
            }
            Object value = obj.get(field);
            if (value instanceof DynamicObject) {
                // References print only their key and collections only their size, e.g. entry=[3
                // rows], so the dump never expands nested records.
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof Collection) {
                value = "[" + ((Collection<?>) value).size() + " rows]";
            }
            sb.append(first ? "" : ", ").append(field).append('=').append(value);
            first = false;
        }
        return sb.append('}').toString();
    }

    private static String dyObjText(DynamicObject obj) {
        if (obj == null) {
            return NULL;
        }
        String entity = obj.getDataEntityType() != null ? obj.getDataEntityType().getName() : "DynamicObject";
        return entity + "(id=" + obj.getPkValue() + ")";
    }
}
