// Stand-in for the Kingdee Cosmic platform's kd.bos.orm.query.QFilter: a condition on a (dotted) property, evaluated in Java on loaded objects; and/or change the receiver.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Conditions are checked in Java by test against objects that are already loaded, whereas the
 * platform's QFilter is turned by the ORM into a where clause that the database evaluates.
 */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? "" : property.trim();
        String c = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.cp = "==".equals(c) ? "=" : "<>".equals(c) ? "!=" : c;
        this.value = value;
    }

    public QFilter and(QFilter f) {
        if (f != null) {
            nests.add(new Object[]{"and", f});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter or(QFilter f) {
        if (f != null) {
            nests.add(new Object[]{"or", f});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** The ids this filter restricts "id" to when it is an id =/in filter joined only by and, else null. */
    public Collection<Object> getIdRestriction() {
        if (!"id".equals(property) || !("=".equals(cp) || "in".equals(cp))) {
            return null;
        }
        for (Object[] n : nests) {
            if (!"and".equals(n[0])) {
                return null;
            }
        }
        return values();
    }

    private Collection<Object> values() {
        if (value instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) value);
        } else if (value instanceof Object[]) {
            return new ArrayList<Object>(Arrays.asList((Object[]) value));
        } else if (value != null && value.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                l.add(java.lang.reflect.Array.get(value, i));
            }
            return l;
        }
        return new ArrayList<Object>(Collections.singletonList(value));
    }

    /** Left to right: ((this and/or n1) and/or n2) ... ; bind maps an entry name to the one row to use. */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> bind) {
        boolean r = testSelf(obj, bind);
        for (Object[] n : nests) {
            boolean x = ((QFilter) n[1]).test(obj, bind);
            r = "and".equals(n[0]) ? r && x : r || x;
        }
        return r;
    }

    private boolean testSelf(DynamicObject obj, Map<String, DynamicObject> bind) {
        List<Object> vals = navigate(obj, property, bind);
        if ("is null".equals(cp)) {
            if (vals.isEmpty()) {
                return true;
            }
            for (Object v : vals) {
                if (isNullish(v)) {
                    return true;
                }
            }
            return false;
        }
        for (Object v : vals) {
            if ("is not null".equals(cp) ? !isNullish(v) : match(v)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNullish(Object v) {
        return v == null || "".equals(v.toString().trim()) || (v instanceof Number && ((Number) v).longValue() == 0L && !(v instanceof BigDecimal));
    }

    private boolean match(Object v) {
        switch (cp) {
            case "=": return eq(v, value);
            case "!=": return !eq(v, value);
            case ">": return cmp(v, value) > 0;
            case ">=": return cmp(v, value) >= 0;
            case "<": return cmp(v, value) < 0 && cmp(v, value) != Integer.MIN_VALUE;
            case "<=": return cmp(v, value) <= 0 && cmp(v, value) != Integer.MIN_VALUE;
            case "in": case "not in":
                boolean in = false;
                for (Object x : values()) {
                    in |= eq(v, x);
                }
                return in == "in".equals(cp);
            case "like": case "not like":
                String re = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return (v != null && Pattern.compile(re, Pattern.DOTALL).matcher(v.toString()).matches()) == "like".equals(cp);
            default:
                throw new IllegalArgumentException("QFilter operator not supported: " + cp);
        }
    }

    private static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b;
        }
        return compareValues(a, b) == 0;
    }

    /** Like compareValues, but a null on either side fails every ordering test (as in SQL). */
    private static int cmp(Object a, Object b) {
        return norm(a) == null || norm(b) == null ? Integer.MIN_VALUE : compareValues(a, b);
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum || v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static boolean isNum(Object v) {
        return v instanceof Number || v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?");
    }

    /** A total order (nulls first): numbers by value, booleans (also "1"/"0"), dates, else text. */
    public static int compareValues(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(DynamicObject.toBool(a), DynamicObject.toBool(b));
        }
        if ((a instanceof Number || b instanceof Number) && isNum(a) && isNum(b)) {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                return DynamicObject.toDate(a).compareTo(DynamicObject.toDate(b));
            } catch (RuntimeException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }

    /** Values reached by a dotted path: every entry / multi-basedata row (or the bound one); a basedata leaf gives its id (0 if empty). */
    public static List<Object> navigate(DynamicObject obj, String path, Map<String, DynamicObject> bind) {
        List<Object> out = new ArrayList<>();
        walk(obj, path.split("\\."), 0, bind, out);
        return out;
    }

    private static void walk(DynamicObject obj, String[] parts, int i, Map<String, DynamicObject> bind, List<Object> out) {
        if (obj == null) {
            out.add(null);
            return;
        }
        String name = parts[i].trim();
        boolean last = i == parts.length - 1;
        DynamicProperty p = obj.getDynamicObjectType().getProperty(name);
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
            List<DynamicObject> use = rows;
            if (i == 0 && bind != null && bind.containsKey(name)) {
                use = bind.get(name) == null ? Collections.<DynamicObject>emptyList() : Collections.singletonList(bind.get(name));
            }
            for (DynamicObject row : use) {
                if (last) {
                    out.add(p instanceof MulBasedataProp ? row.get("fbasedataid_id") : row.getPkValue());
                } else {
                    walk(row, parts, i + 1, null, out);
                }
            }
        } else if (p instanceof BasedataProp) {
            if (last || (i == parts.length - 2 && "id".equals(parts[i + 1].trim()))) {
                out.add(obj.get(name + "_id"));
            } else {
                walk(obj.getDynamicObject(name), parts, i + 1, null, out);
            }
        } else if (last) {
            out.add(obj.get(name));
        } else {
            out.add(null);
        }
    }

    public String toString() {
        StringBuilder s = new StringBuilder("(" + property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value) + ")");
        for (Object[] n : nests) {
            s.append(' ').append(n[0]).append(' ').append(n[1]);
        }
        return s.toString();
    }
}
