// Stand-in for the host platform's kd.bos.db.DB: one in-memory H2 database for every route.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.entity.property.FieldProp;

public class DB {
    private static final Pattern DROP_INDEX = Pattern.compile("EXEC\\s+p_DropIdx\\s+'(\\w+)'\\s*,\\s*'(\\w+)'",
            Pattern.CASE_INSENSITIVE);
    private static final FieldProp PLAIN = new FieldProp();
    private static Connection connection;

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:lotmainfile;DB_CLOSE_DELAY=-1");
            connection.createStatement().execute("CREATE SEQUENCE IF NOT EXISTS SEQ_GEN_ID START WITH 100000");
        }
        return connection;
    }

    /** Translates the host dialect that H2 cannot run; other SQL runs as written. */
    private static String translate(String sql) {
        Matcher matcher = DROP_INDEX.matcher(sql.trim());
        return matcher.matches() ? "DROP INDEX IF EXISTS " + matcher.group(1) : sql;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(translate(sql));
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, PLAIN.toDb(params[i]));
        }
        return statement;
    }

    public static synchronized boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.executeUpdate();
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, SqlBuilder builder) {
        return execute(route, builder.getSql(), builder.getParams());
    }

    /**
     * Every count stays 0 in this stub, unlike the host platform, which returns each statement's
     * update count.
     */
    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            execute(route, sql, paramsList.get(i));
        }
        return counts;
    }

    /** Turns auto-commit off, so that the statements up to {@link #endTransaction} form one transaction. */
    public static synchronized void beginTransaction() {
        try {
            connection().setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Commits or rolls back the transaction's work and turns auto-commit back on. */
    public static synchronized void endTransaction(boolean commit) {
        try {
            if (commit) {
                connection().commit();
            } else {
                connection().rollback();
            }
            connection().setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /** The rows of a query in a DataSet whose column names are lower case. */
    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            Field[] fields = new Field[meta.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(meta.getColumnLabel(i + 1).toLowerCase(), dataType(meta.getColumnType(i + 1)));
            }
            DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
            for (Object[] row : read(rs)) {
                builder.append(row);
            }
            return builder.build();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The rows of a query as value arrays, for the stand-in's ORM. */
    public static synchronized List<Object[]> query(String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            return read(rs);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static List<Object[]> read(ResultSet rs) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        int count = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            Object[] row = new Object[count];
            for (int i = 0; i < count; i++) {
                row[i] = rs.getObject(i + 1);
            }
            rows.add(row);
        }
        return rows;
    }

    private static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
                return DataType.BigDecimalType;
            case Types.TIMESTAMP:
            case Types.DATE:
                return DataType.DateType;
            case Types.BOOLEAN:
                return DataType.BooleanType;
            default:
                return DataType.StringType;
        }
    }

    public static synchronized long genLongId(String table) {
        return ((Number) query("SELECT NEXT VALUE FOR SEQ_GEN_ID", null).get(0)[0]).longValue();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(table);
        }
        return ids;
    }
}
