// Stand-in for the host platform's kd.bos.db.DBRoute: every route reaches the one H2 database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute basedata = new DBRoute("basedata");
    public static final DBRoute meta = new DBRoute("meta");

    public DBRoute(String routeKey) {
    }
}
