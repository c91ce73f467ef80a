// Stand-in for the Kingdee Cosmic platform's kd.bos.db.DB: raw SQL and ids on the one H2 in-memory database (tables made from the schema at first use).
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Every call here runs on one in-memory H2 database in PostgreSQL mode. The DBRoute arguments are
 * ignored, whereas the platform picks the database by route.
 */
public class DB {
    public static final String URL = "jdbc:h2:mem:kd;MODE=PostgreSQL;DB_CLOSE_DELAY=-1";
    private static final ThreadLocal<Connection> CONN = new ThreadLocal<>();
    private static final AtomicLong SEQ = new AtomicLong(1000000L);
    private static volatile boolean ready;

    /** This thread's connection (the innermost open TX's, else an auto-commit one); creates the tables at the first use. Host hook. */
    public static Connection getConnection() {
        try {
            Connection c = CONN.get();
            if (c == null || c.isClosed()) {
                c = newConnection();
                CONN.set(c);
            }
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new connection of its own (TXHandle's transactions). */
    public static Connection newConnection() {
        try {
            init();
            return DriverManager.getConnection(URL, "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Makes c this thread's connection (null: a fresh auto-commit one at next use); returns the one it replaces (TXHandle). */
    public static Connection useConnection(Connection c) {
        Connection prev = CONN.get();
        CONN.set(c);
        return prev;
    }

    private static synchronized void init() throws SQLException {
        if (!ready) {
            try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement st = c.createStatement()) {
                createTables(st);
            }
            ready = true;
        }
    }

    /** Drops every table and makes them again, empty (host/test hook). */
    public static synchronized void reset() {
        try (Statement st = getConnection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
            createTables(st);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void createTables(Statement st) throws SQLException {
        for (MainEntityType t : EntityMetadataCache.getAllTypes()) {
            createTables(st, t.getAlias(), t, "fid");
        }
    }

    private static void createTables(Statement st, String table, DynamicObjectType t, String pk) throws SQLException {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (" + pk + " BIGINT PRIMARY KEY");
        if (!"fid".equals(pk)) {
            sql.append(", fid BIGINT, fseq INT");
        }
        StringBuilder ml = new StringBuilder();
        for (DynamicProperty p : t.getProperties()) {
            String k = p.getKind();
            if ("entry".equals(k)) {
                createTables(st, table + "_" + p.getName().toLowerCase(), ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), "fentryid");
            } else if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                sql.append(", f").append(p.getName().toLowerCase()).append(' ').append(sqlType(k));
                if ("multilang".equals(k)) {
                    ml.append(", f").append(p.getName().toLowerCase()).append(" VARCHAR");
                }
            }
        }
        st.execute(sql.append(")").toString());
        if (ml.length() > 0) {
            st.execute("CREATE TABLE IF NOT EXISTS " + table + "_l (fpkid VARCHAR(40) PRIMARY KEY, " + pk + " BIGINT, flocaleid VARCHAR(20)" + ml + ")");
        }
    }

    private static String sqlType(String kind) {
        switch (kind) {
            case "amount": return "DECIMAL(38,10)";
            case "integer": return "INT";
            case "long": case "basedata": case "itemclass": return "BIGINT";
            case "boolean": return "CHAR(1)";
            case "date": return "TIMESTAMP";
            default: return "VARCHAR";
        }
    }

    /** Runs the statement once per parameter array; returns the update counts. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        // route is not read, so statements for any route hit the same tables.
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            if (params == null || params.isEmpty()) {
                return new int[]{ps.executeUpdate()};
            }
            int[] r = new int[params.size()];
            for (int i = 0; i < r.length; i++) {
                bind(ps, params.get(i));
                r[i] = ps.executeUpdate();
            }
            return r;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Runs a statement with parameters; returns the update count (host helper). */
    public static int execute(String sql, Object... params) {
        return executeBatch(null, sql, java.util.Collections.singletonList(params))[0];
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
                v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            } else if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            }
            ps.setObject(i + 1, v);
        }
    }

    public static long genGlobalLongId() {
        return SEQ.incrementAndGet();
    }

    public static long genLongId(String tableName) {
        return SEQ.incrementAndGet();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] r = new long[count];
        for (int i = 0; i < count; i++) {
            r[i] = SEQ.incrementAndGet();
        }
        return r;
    }

    /** Keeps generated ids above an id stored from outside. */
    public static void seenId(long id) {
        SEQ.accumulateAndGet(id, Math::max);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /** Rows of a raw SQL query, keyed by lower-case column label. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        // algoKey and route go unused in this stub.
        return new ListDataSet(query(sql, params), null);
    }

    /** Rows of a raw SQL query, keyed by lower-case column label (host helper). */
    public static List<Map<String, Object>> query(String sql, Object... params) {
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            bind(ps, params);
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }
}
