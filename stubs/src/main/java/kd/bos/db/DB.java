/*
 * Stand-in of the platform host: raw SQL on one embedded H2 database (MSSQLServer mode) with the plainest schema of
 * the t_* tables the parts name (stubs/src/main/resources/host-schema.sql); ids are unique within a run.
 */
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.dataentity.SqlParameter;
import kd.bos.host.EntityStore;

public class DB {
    private static Connection connection;

    public static synchronized Connection connection() {
        if (connection == null) {
            try (InputStream schema = DB.class.getResourceAsStream("/host-schema.sql")) {
                connection = DriverManager.getConnection("jdbc:h2:mem:host;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
                try (Statement statement = connection.createStatement()) {
                    statement.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return connection;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> T query(DBRoute route, SqlBuilder builder, ResultSetHandler<T> handler) {
        return query(route, builder.getSql(), builder.getParams(), handler);
    }

    public static boolean execute(DBRoute route, SqlBuilder builder) {
        try (PreparedStatement statement = prepare(builder.getSql(), builder.getParams())) {
            return statement.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i]);
        }
        return statement;
    }

    public static String genStringId(String table) {
        return Long.toString(EntityStore.newId(), 36).toUpperCase();
    }

    public static long genGlobalLongId() {
        return EntityStore.newId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = EntityStore.newId();
        }
        return ids;
    }
}
