/*
 * Stand-in for the host platform's DB: runs SQL through JDBC on one database per route. The URL
 * of route NAME comes from the system property "pmpd.db.NAME", by default an in-memory H2
 * database of that name.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DB {

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        try (Connection conn = connect(route); PreparedStatement ps = prepare(conn, sql); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> columns = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(meta.getColumnLabel(i));
            }
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                List<Object> values = new ArrayList<>();
                for (int i = 1; i <= columns.size(); i++) {
                    values.add(rs.getObject(i));
                }
                rows.add(new Row(columns, values));
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(algoKey + ": " + e.getMessage(), e);
        }
    }

    public static void execute(DBRoute route, SqlBuilder sql) {
        try (Connection conn = connect(route); PreparedStatement ps = prepare(conn, sql)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static Connection connect(DBRoute route) throws SQLException {
        return DriverManager.getConnection(System.getProperty("pmpd.db." + route.name,
                "jdbc:h2:mem:" + route.name + ";DB_CLOSE_DELAY=-1"));
    }

    private static PreparedStatement prepare(Connection conn, SqlBuilder sql) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql.sql.toString());
        for (int i = 0; i < sql.params.size(); i++) {
            ps.setObject(i + 1, sql.params.get(i));
        }
        return ps;
    }
}
