// Stand-in for the host platform's kd.bos.orm.query.QFilter: a condition on a property path,
// with further conditions joined by AND.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.orm.ORM;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The SQL condition over the select's joins; a property that is a number literal is used as it is. */
    public String toSql(ORM.Select select, List<Object> params) {
        String left = property.matches("\\d+") ? property : select.column(property).getKey();
        String op = cp.trim().toLowerCase();
        String sql;
        if ("in".equals(op)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            sql = values.isEmpty() ? "1 = 0" : left + " IN (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
            params.addAll(values);
        } else if (op.startsWith("is ")) {
            sql = left + " " + op.toUpperCase();
        } else {
            sql = left + ("!=".equals(op) ? " <> " : " " + op + " ") + "?";
            params.add(value);
        }
        for (QFilter and : ands) {
            sql = "(" + sql + ") AND (" + and.toSql(select, params) + ")";
        }
        return sql;
    }
}
