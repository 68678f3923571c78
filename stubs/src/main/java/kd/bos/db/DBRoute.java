/*
 * Stand-in for the host platform's DBRoute: the name of a database route.
 */
package kd.bos.db;

public class DBRoute {

    final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }
}
