// Stand-in for the Kingdee Cosmic platform's kd.bos.db.DBRoute: a database route name (one database here).
package kd.bos.db;

public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    /**
     * The key is stored but never read, so every route here reaches the same database, unlike the
     * platform's DBRoute, which picks the database by its key.
     */
    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
