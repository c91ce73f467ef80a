// Stand-in for the Kingdee Cosmic platform's kd.bos.dataentity.entity.DynamicObject: values by property of its type, typed defaults, lazy references, dotted navigation.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.DataStore;

public class DynamicObject extends DataEntityBase {
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || refProp(name) != null;
    }

    /** Property names that hold a value (set or loaded), host helper. */
    public Set<String> getSetPropertyNames() {
        return values.keySet();
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return getByProp(p);
        }
        DynamicProperty ref = refProp(name);
        if (ref != null) {
            Object v = values.get(ref.getName());
            Object id = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            return id == null ? Long.valueOf(0L) : id;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object v = get(name.substring(0, dot));
            if (v instanceof DynamicObjectCollection) {
                v = ((DynamicObjectCollection) v).isEmpty() ? null : ((DynamicObjectCollection) v).get(0);
            }
            return v instanceof DynamicObject ? ((DynamicObject) v).get(name.substring(dot + 1)) : null;
        }
        // An undeclared property name prints one warning per type and name to stderr and returns
        // whatever was stored under that name, usually null; the platform's DynamicObject throws
        // for a property its type lacks.
        warn(name);
        return values.get(name);
    }

    /** "x_id" for a basedata property x. */
    private DynamicProperty refProp(String name) {
        if (name.endsWith("_id")) {
            DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
            if (p instanceof BasedataProp) {
                return p;
            }
        }
        return null;
    }

    private void warn(String name) {
        if (!type.getName().isEmpty() && WARNED.add(type.getName() + "." + name)) {
            System.err.println("[kd-stub] property '" + name + "' is not in the schema of " + type.getName());
        }
    }

    private Object getByProp(DynamicProperty p) {
        String n = p.getName();
        Object v = values.get(n);
        if (p instanceof DynamicCollectionProperty) {
            if (v == null) {
                v = new DynamicObjectCollection(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType());
                values.put(n, v);
            }
            return v;
        }
        if (p instanceof BasedataProp) {
            if (v == null || v instanceof DynamicObject) {
                return v;
            }
            if (isEmptyId(v)) {
                return null;
            }
            String entity = p instanceof ItemClassProp ? getString(((ItemClassProp) p).getTypePropName()) : ((BasedataProp) p).getBaseEntityId();
            DynamicObject ref = DataStore.loadReference(entity, v);
            values.put(n, ref);
            return ref;
        }
        return v != null ? v : defaultOf(p.getKind());
    }

    static Object defaultOf(String kind) {
        if ("amount".equals(kind)) {
            return BigDecimal.ZERO;
        } else if ("long".equals(kind)) {
            return 0L;
        } else if ("integer".equals(kind)) {
            return 0;
        } else if ("boolean".equals(kind)) {
            return Boolean.FALSE;
        } else if ("text".equals(kind) || "multilang".equals(kind)) {
            return "";
        }
        return null;
    }

    public static boolean isEmptyId(Object v) {
        if (v == null) {
            return true;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue() == 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() || "0".equals(s);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            DynamicProperty ref = refProp(name);
            if (ref != null) {
                set(ref.getName(), value);
                return;
            }
            // Setting an undeclared property likewise only warns and stores the value, where the
            // platform throws.
            warn(name);
            values.put(name, value);
            return;
        }
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection coll = (DynamicObjectCollection) getByProp(p);
            if (value == coll) {
                return;
            }
            Collection<?> items = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : null;
            coll.clear();
            if (items != null) {
                for (Object o : items.toArray()) {
                    if (p instanceof MulBasedataProp && !(o instanceof DynamicObject && ((DynamicObject) o).containsProperty("fbasedataid"))) {
                        DynamicObject row = new DynamicObject(coll.getDynamicObjectType());
                        row.set("fbasedataid", o);
                        coll.add(row);
                    } else if (o instanceof DynamicObject) {
                        coll.add((DynamicObject) o);
                    }
                }
            }
            return;
        }
        values.put(name, convert(p, value));
        state.setDirty(name);
    }

    private static Object convert(DynamicProperty p, Object v) {
        if (v == null || p instanceof BasedataProp) {
            if (v instanceof String && ((String) v).trim().matches("-?\\d+")) {
                return Long.valueOf(((String) v).trim());
            }
            return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : v;
        }
        String k = p.getKind();
        if ("amount".equals(k)) {
            return toBigDecimal(v);
        } else if ("long".equals(k)) {
            return toLong(v);
        } else if ("integer".equals(k)) {
            return (int) toLong(v);
        } else if ("boolean".equals(k)) {
            return toBool(v);
        } else if ("date".equals(k)) {
            return toDate(v);
        } else if ("text".equals(k) || "multilang".equals(k)) {
            return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v.toString();
        }
        return v;
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null || "".equals(v)) {
            return null;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        } else if (v instanceof Number) {
            return ((Number) v).longValue();
        } else if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        } else if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static boolean toBool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        } else if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date && v.getClass() == Date.class) {
            return (Date) v;
        } else if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        } else if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String f = s.length() > 10 ? (s.charAt(10) == 'T' ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd HH:mm:ss") : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(f).parse(s.length() > 19 ? s.substring(0, 19) : s);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        BigDecimal b = v instanceof DynamicObject ? null : toBigDecimal(v);
        return b == null ? BigDecimal.ZERO : b;
    }

    public boolean getBoolean(String name) {
        return toBool(get(name));
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection c = new DynamicObjectCollection(null);
        if (type.getProperty(name) == null && name.indexOf('.') < 0) {
            values.put(name, c);
        }
        return c;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    /** The "id" value as a Long (0L while unset); null if the type has no id. */
    public Object getPkValue() {
        if (type.getProperty("id") == null && !values.containsKey("id")) {
            return null;
        }
        Object v = values.get("id");
        return v == null ? Long.valueOf(0L) : v instanceof Long ? v : (Object) toLong(v);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    /** The raw stored value (an id for an unresolved reference), host helper. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    /** A deep copy: same values, copied entry rows (new row ids), not from the database. */
    public DynamicObject copy(boolean newRowIds) {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection dst = new DynamicObjectCollection(src.getDynamicObjectType());
                for (DynamicObject row : src) {
                    DynamicObject r = row.copy(newRowIds);
                    if (newRowIds && r.type.getProperty("id") != null) {
                        r.values.put("id", kd.bos.db.DB.genLongId(""));
                    }
                    dst.add(r);
                }
                v = dst;
            }
            c.values.put(e.getKey(), v);
        }
        return c;
    }

    public String toString() {
        Map<String, Object> m = new HashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            m.put(e.getKey(), v instanceof DynamicObject && v != this ? "{" + type.getName() + "#" + ((DynamicObject) v).getPkValue() + "}" : v);
        }
        return type.getName() + m;
    }
}
