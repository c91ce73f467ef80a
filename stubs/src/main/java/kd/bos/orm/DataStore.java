// Stand-in helper of the Kingdee Cosmic platform's ORM (no public counterpart): load, query, save and delete DynamicObjects on the H2 tables t_<entity>[_<entry>].
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public class DataStore {

    private static String col(DynamicProperty p) {
        return "f" + p.getName().toLowerCase();
    }

    private static boolean stored(DynamicProperty p) {
        return !"id".equals(p.getName()) && !"seq".equals(p.getName()) && !"entry".equals(p.getKind());
    }

    private static List<DynamicCollectionProperty> entries(DynamicObjectType t) {
        List<DynamicCollectionProperty> l = new ArrayList<>();
        for (DynamicProperty p : t.getProperties()) {
            if ("entry".equals(p.getKind())) {
                l.add((DynamicCollectionProperty) p);
            }
        }
        return l;
    }

    private static MainEntityType main(DynamicObjectType t) {
        return t instanceof MainEntityType ? (MainEntityType) t : t == null ? null : EntityMetadataCache.find(t.getName());
    }

    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    // ---------------------------------------------------------------- load

    /** Whole objects (entries, lazy references) of the given ids (null = all rows), in id order given. */
    public static List<DynamicObject> load(DynamicObjectType type, Collection<?> ids) {
        MainEntityType t = main(type);
        List<DynamicObject> out = new ArrayList<>();
        List<Object> keys = ids == null ? null : keys(ids);
        if (t == null || keys != null && keys.isEmpty()) {
            return out;
        }
        String where = keys == null ? "" : " where fid in (" + marks(keys.size()) + ")";
        Object[] args = keys == null ? new Object[0] : keys.toArray();
        Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        for (Map<String, Object> row : DB.query("select * from " + t.getAlias() + where + " order by fid", args)) {
            DynamicObject o = read(t, row);
            o.set("id", row.get("fid"));
            byId.put(DynamicObject.toLong(row.get("fid")), o);
        }
        for (DynamicCollectionProperty ep : entries(t)) {
            DynamicObjectType rt = ep.getDynamicCollectionItemPropertyType();
            String sql = "select * from " + t.getAlias() + "_" + ep.getName().toLowerCase() + where + " order by fid, fseq, fentryid";
            for (Map<String, Object> row : DB.query(sql, args)) {
                DynamicObject head = byId.get(DynamicObject.toLong(row.get("fid")));
                if (head != null) {
                    DynamicObject r = read(rt, row);
                    r.set("id", row.get("fentryid"));
                    r.set("seq", row.get("fseq"));
                    head.getDynamicObjectCollection(ep.getName()).add(r);
                }
            }
        }
        if (keys == null) {
            out.addAll(byId.values());
        } else {
            for (Object k : keys) {
                if (byId.containsKey(k)) {
                    out.add(byId.get(k));
                }
            }
        }
        return out;
    }

    /** The numeric ids (or objects' pks) among ids, as Longs, each once, in the order given. */
    private static List<Object> keys(Collection<?> ids) {
        Set<Object> s = new LinkedHashSet<>();
        for (Object id : ids) {
            id = id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id;
            if (id != null && id.toString().trim().matches("-?\\d+")) {
                s.add(DynamicObject.toLong(id));
            }
        }
        return new ArrayList<>(s);
    }

    private static DynamicObject read(DynamicObjectType t, Map<String, Object> row) {
        DynamicObject o = new DynamicObject(t);
        for (DynamicProperty p : t.getProperties()) {
            if (!stored(p)) {
                continue;
            }
            Object v = row.get(col(p));
            if (p instanceof MulBasedataProp) {
                DynamicObjectCollection c = o.getDynamicObjectCollection(p.getName());
                for (String id : v == null ? new String[0] : v.toString().split(",")) {
                    if (!id.trim().isEmpty()) {
                        DynamicObject r = new DynamicObject(c.getDynamicObjectType());
                        r.set("fbasedataid", Long.valueOf(id.trim()));
                        r.getDataEntityState().setFromDatabase(true);
                        c.add(r);
                    }
                }
                continue;
            }
            if (v instanceof BigDecimal) {
                BigDecimal b = ((BigDecimal) v).stripTrailingZeros();
                v = b.scale() < 0 ? b.setScale(0) : b;
            } else if (p instanceof BasedataProp && DynamicObject.isEmptyId(v)) {
                v = null;
            }
            o.set(p.getName(), v);
        }
        o.getDataEntityState().setFromDatabase(true);
        keepLoaded(t, o);
        return o;
    }

    /** Keeps the multi-basedata values as loaded or saved: a save writes them back only when they changed since. */
    private static void keepLoaded(DynamicObjectType t, DynamicObject o) {
        for (DynamicProperty p : t.getProperties()) {
            if (p instanceof MulBasedataProp) {
                o.getDataEntityState().setLoadedValue(p.getName(), dbValue(p, o));
            }
        }
    }

    /** The referenced object (by id, or by "number" for a non-numeric key), else a new object with just that id. */
    public static DynamicObject loadReference(String entity, Object key) {
        MainEntityType t = EntityMetadataCache.find(entity);
        boolean numeric = key.toString().trim().matches("-?\\d+");
        if (t != null) {
            List<DynamicObject> l = numeric ? load(t, Collections.singletonList(key))
                    : t.getProperty("number") != null ? loadWhere(entity, new QFilter[]{new QFilter("number", "=", key)}, null, 1)
                    : Collections.<DynamicObject>emptyList();
            if (!l.isEmpty()) {
                return l.get(0);
            }
        }
        DynamicObject o = new DynamicObject(t != null ? t : new MainEntityType(entity == null ? "" : entity));
        if (numeric) {
            o.set("id", DynamicObject.toLong(key));
        }
        return o;
    }

    /** Whole objects matching every filter (null filters ignored), ordered ("f desc, g") and cut to top (<= 0: all). */
    public static List<DynamicObject> loadWhere(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object[]> pairs = select(entity, filters, null);
        sort(pairs, orderBy);
        List<DynamicObject> out = new ArrayList<>();
        for (Object[] p : pairs) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            out.add((DynamicObject) p[0]);
        }
        return out;
    }

    /** {object, binding} pairs passing the filters; with an expansion entry one pair per entry row (or one with no row). */
    private static List<Object[]> select(String entity, QFilter[] filters, String expand) {
        List<Object[]> out = new ArrayList<>();
        MainEntityType t = EntityMetadataCache.find(entity);
        if (t == null) {
            return out;
        }
        QFilter[] fs = filters == null ? new QFilter[0] : filters;
        Collection<Object> ids = null;
        for (QFilter f : fs) {
            if (f != null && ids == null) {
                ids = f.getIdRestriction();
            }
        }
        String sameRow = expand == null ? sameRowEntry(t, fs) : null;
        for (DynamicObject o : load(t, ids)) {
            if (sameRow != null) {
                // several conditions on one entry hold on the same row (the ORM joins the entry once); the object once
                for (DynamicObject r : o.getDynamicObjectCollection(sameRow)) {
                    if (passes(fs, o, Collections.singletonMap(sameRow, r))) {
                        out.add(new Object[]{o, new HashMap<String, DynamicObject>()});
                        break;
                    }
                }
            } else if (expand == null || o.getDynamicObjectCollection(expand).isEmpty()) {
                Map<String, DynamicObject> b = new HashMap<>();
                if (expand != null) {
                    b.put(expand, null);
                }
                if (passes(fs, o, b)) {
                    out.add(new Object[]{o, b});
                }
            } else {
                for (DynamicObject r : o.getDynamicObjectCollection(expand)) {
                    Map<String, DynamicObject> b = Collections.singletonMap(expand, r);
                    if (passes(fs, o, b)) {
                        out.add(new Object[]{o, b});
                    }
                }
            }
        }
        return out;
    }

    private static boolean passes(QFilter[] filters, DynamicObject o, Map<String, DynamicObject> bind) {
        for (QFilter f : filters) {
            if (f != null && !f.test(o, bind)) {
                return false;
            }
        }
        return true;
    }

    /** The entry that two or more of the filters' own conditions are on, else null. */
    private static String sameRowEntry(MainEntityType t, QFilter[] filters) {
        Map<String, Integer> count = new HashMap<>();
        for (QFilter f : filters) {
            String head = f == null || f.getProperty() == null ? "" : f.getProperty().split("\\.")[0].trim();
            if (f != null && f.getProperty().contains(".") && t.getProperty(head) instanceof DynamicCollectionProperty
                    && count.merge(head, 1, Integer::sum) > 1) {
                return head;
            }
        }
        return null;
    }

    private static void sort(List<Object[]> pairs, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        // stable sorts by the items in reverse order: the first item decides
        String[] items = orderBy.split(",");
        for (int i = items.length - 1; i >= 0; i--) {
            if (items[i].trim().isEmpty()) {
                continue;
            }
            final String[] w = items[i].trim().split("\\s+");
            final int sign = w.length > 1 && "desc".equalsIgnoreCase(w[1]) ? -1 : 1;
            pairs.sort((a, b) -> sign * QFilter.compareValues(first(a, w[0]), first(b, w[0])));
        }
    }

    @SuppressWarnings("unchecked")
    private static Object first(Object[] pair, String path) {
        List<Object> v = QFilter.navigate((DynamicObject) pair[0], path, (Map<String, DynamicObject>) pair[1]);
        return v.isEmpty() ? null : v.get(0);
    }

    /** Flat rows keyed by the select text ("a.b", "x as y"); one row per entry row when entry fields are selected. */
    @SuppressWarnings("unchecked")
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        MainEntityType t = EntityMetadataCache.find(entity);
        DynamicObjectType rowType = new DynamicObjectType(entity == null ? "" : entity);
        DynamicObjectCollection out = new DynamicObjectCollection(rowType);
        if (t == null) {
            return out;
        }
        List<String[]> items = new ArrayList<>();
        String expand = null;
        for (String s : (select == null || select.trim().isEmpty() ? "id" : select).split(",")) {
            s = s.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] w = s.split("\\s+(?i:as)\\s+");
            String path = w[0].trim();
            String key = w.length > 1 ? w[1].trim() : path;
            items.add(new String[]{path, key});
            rowType.addProperty(new DynamicProperty(key, leafKind(t, path)));
            DynamicProperty head = t.getProperty(path.split("\\.")[0]);
            if (expand == null && head != null && "entry".equals(head.getKind())) {
                expand = head.getName();
            }
        }
        List<Object[]> pairs = select(entity, filters, expand);
        sort(pairs, orderBy);
        for (Object[] p : pairs) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String[] it : items) {
                row.set(it[1], first(p, it[0]));
            }
            out.add(row);
        }
        return out;
    }

    private static String leafKind(DynamicObjectType t, String path) {
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length && t != null; i++) {
            DynamicProperty p = t.getProperty(parts[i].trim());
            boolean last = i == parts.length - 1;
            if (p == null) {
                return null;
            } else if (last) {
                return p instanceof DynamicCollectionProperty || p instanceof BasedataProp ? "long" : p.getKind();
            } else if (p instanceof DynamicCollectionProperty) {
                t = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            } else if (p instanceof BasedataProp) {
                if (i == parts.length - 2 && "id".equals(parts[i + 1].trim())) {
                    return "long";
                }
                t = EntityMetadataCache.find(((BasedataProp) p).getBaseEntityId());
            } else {
                return null;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- save / delete

    /** Inserts new objects (id from the sequence when unset) and updates stored ones; entries are replaced. */
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs == null ? new DynamicObject[0] : objs) {
            MainEntityType t = main(o.getDataEntityType());
            if (t == null) {
                throw new IllegalArgumentException("cannot save an object of type " + o.getDataEntityType().getName());
            }
            long id = assignId(o, t.getAlias());
            boolean exists = !DB.query("select fid from " + t.getAlias() + " where fid = ?", id).isEmpty();
            boolean full = !exists || o.getDataEntityState().getFromDatabase();
            writeRow(t, t.getAlias(), "fid", id, null, 0, o, exists, full);
            for (DynamicCollectionProperty ep : entries(t)) {
                DynamicObjectCollection rows = (DynamicObjectCollection) o.getRaw(ep.getName());
                if (rows == null || !full && rows.isEmpty()) {
                    continue;
                }
                String et = t.getAlias() + "_" + ep.getName().toLowerCase();
                Set<Long> old = new HashSet<>();
                for (Map<String, Object> r : DB.query("select fentryid from " + et + " where fid = ?", id)) {
                    old.add(DynamicObject.toLong(r.get("fentryid")));
                }
                DB.execute("delete from " + et + " where fid = ?", id);
                // the rows' own seq is stored when it rises row by row (e.g. set by an op service), else they are numbered 1..n
                boolean ownSeq = true;
                long last = Long.MIN_VALUE;
                for (DynamicObject r : rows) {
                    Object s = r.getRaw("seq");
                    ownSeq = ownSeq && s != null && DynamicObject.toLong(s) > last;
                    last = s == null ? last : DynamicObject.toLong(s);
                }
                int seq = 0;
                for (DynamicObject r : rows) {
                    long rid = assignId(r, et);
                    seq = ownSeq ? (int) DynamicObject.toLong(r.getRaw("seq")) : seq + 1;
                    r.set("seq", seq);
                    writeRow(ep.getDynamicCollectionItemPropertyType(), et, "fentryid", rid, id, seq, r, false, true);
                    old.remove(rid);
                    r.getDataEntityState().setFromDatabase(true);
                }
                if (!old.isEmpty() && multilang(ep.getDynamicCollectionItemPropertyType())) {
                    DB.execute("delete from " + et + "_l where fentryid in (" + marks(old.size()) + ")", old.toArray());
                }
            }
            o.getDataEntityState().setFromDatabase(true);
            keepLoaded(t, o);
        }
        return objs == null ? new Object[0] : objs;
    }

    /** As a save does first: a new object and its new entry rows get their ids from the sequence. */
    public static void assignIds(DynamicObject o) {
        MainEntityType t = main(o.getDataEntityType());
        assignId(o, t.getAlias());
        for (DynamicCollectionProperty ep : entries(t)) {
            for (DynamicObject r : o.getDynamicObjectCollection(ep.getName())) {
                assignId(r, t.getAlias() + "_" + ep.getName().toLowerCase());
            }
        }
    }

    /** The object's id: a new one from the sequence when unset; a set one keeps the sequence above it. */
    private static long assignId(DynamicObject o, String table) {
        long id = DynamicObject.toLong(o.getPkValue());
        if (id == 0L) {
            id = DB.genLongId(table);
            o.set("id", id);
        } else {
            DB.seenId(id);
        }
        return id;
    }

    private static boolean multilang(DynamicObjectType t) {
        for (DynamicProperty p : t.getProperties()) {
            if ("multilang".equals(p.getKind())) {
                return true;
            }
        }
        return false;
    }

    private static void writeRow(DynamicObjectType t, String table, String pk, long id, Long parent, int seq,
                                 DynamicObject o, boolean update, boolean full) {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (DynamicProperty p : t.getProperties()) {
            if (!stored(p)) {
                continue;
            }
            Object raw = o.getRaw(p.getName());
            if (!full && (raw == null && !o.getSetPropertyNames().contains(p.getName())
                    || p instanceof MulBasedataProp && ((DynamicObjectCollection) raw).isEmpty())) {
                continue;
            }
            // an object from the database updates only the properties set (multi-basedata: changed) since it was loaded
            if (update && o.getDataEntityState().getFromDatabase() && !changedSinceLoaded(p, o)) {
                continue;
            }
            cols.add(col(p));
            vals.add(dbValue(p, o));
        }
        if (update) {
            if (cols.isEmpty()) {
                return;
            }
            vals.add(id);
            DB.execute("update " + table + " set " + String.join(" = ?, ", cols) + " = ? where " + pk + " = ?", vals.toArray());
        } else {
            cols.add(0, pk);
            vals.add(0, id);
            if (parent != null) {
                cols.add("fid");
                vals.add(parent);
                cols.add("fseq");
                vals.add(seq);
            }
            DB.execute("insert into " + table + " (" + String.join(", ", cols) + ") values (" + marks(cols.size()) + ")", vals.toArray());
        }
    }

    private static boolean changedSinceLoaded(DynamicProperty p, DynamicObject o) {
        return p instanceof MulBasedataProp ? !dbValue(p, o).equals(o.getDataEntityState().getLoadedValue(p.getName()))
                : o.getDataEntityState().isDirty(p.getName());
    }

    private static Object dbValue(DynamicProperty p, DynamicObject o) {
        String n = p.getName();
        if (p instanceof MulBasedataProp) {
            List<String> ids = new ArrayList<>();
            for (DynamicObject r : o.getDynamicObjectCollection(n)) {
                ids.add(String.valueOf(r.getLong("fbasedataid_id")));
            }
            return String.join(",", ids);
        }
        if (p instanceof BasedataProp) {
            Object raw = o.getRaw(n);
            if (raw != null && !(raw instanceof DynamicObject) && !raw.toString().trim().matches("-?\\d+")) {
                raw = o.get(n);
            }
            return DynamicObject.toLong(raw);
        }
        return o.get(n); // DB binds a Date as a timestamp, a Boolean as "1"/"0"
    }

    /** Removes the rows (with their entries and _l rows) of the given ids; returns how many head rows went. */
    public static int delete(DynamicObjectType type, Collection<?> ids) {
        MainEntityType t = main(type);
        List<Object> keys = keys(ids == null ? Collections.emptyList() : ids);
        if (t == null || keys.isEmpty()) {
            return 0;
        }
        String in = " in (" + marks(keys.size()) + ")";
        Object[] args = keys.toArray();
        for (DynamicCollectionProperty ep : entries(t)) {
            String et = t.getAlias() + "_" + ep.getName().toLowerCase();
            if (multilang(ep.getDynamicCollectionItemPropertyType())) {
                DB.execute("delete from " + et + "_l where fentryid in (select fentryid from " + et + " where fid" + in + ")", args);
            }
            DB.execute("delete from " + et + " where fid" + in, args);
        }
        if (multilang(t)) {
            DB.execute("delete from " + t.getAlias() + "_l where fid" + in, args);
        }
        return DB.execute("delete from " + t.getAlias() + " where fid" + in, args);
    }

    public static int delete(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : loadWhere(entity, filters, null, -1)) {
            ids.add(o.getPkValue());
        }
        return ids.isEmpty() ? 0 : delete(EntityMetadataCache.find(entity), ids);
    }
}
