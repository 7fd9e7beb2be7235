// Stand-in for the host platform's kd.bos.db.SqlBuilder: SQL text with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        Collections.addAll(params, values);
        return this;
    }

    public SqlBuilder appendIn(String column, Object[] values) {
        sql.append(column).append(" IN (").append(String.join(",", Collections.nCopies(values.length, "?"))).append(')');
        Collections.addAll(params, values);
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
