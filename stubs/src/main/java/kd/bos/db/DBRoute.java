/* Stand-in of the platform host: the database routes; here all of them reach the one embedded H2 database. */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute meta = new DBRoute();
    public static final DBRoute basedata = new DBRoute();

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
