// Stand-in for the host platform's kd.bos.entity.filter.FilterBuilder: turns the rows of a
// FilterCondition into one QFilter over the bill's property paths, or into a JEXL script that
// CalcExprParser evaluates against a RowDataModel.
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    /**
     * Only these six comparisons are accepted and any other compare type throws, while the
     * platform's filter grid also offers others, such as contains and empty checks.
     */
    private static final List<String> COMPARES = List.of("=", "!=", ">", ">=", "<", "<=");
    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    public void buildFilter() {
        filter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            QFilter one = new QFilter(row.getFieldName(), compare(row), value(row));
            filter = filter == null ? one : filter.and(one);
        }
    }

    public QFilter getQFilter() {
        return filter;
    }

    /** [0]: a JEXL expression over {@code row.getValue(path)} that holds when every row holds. */
    public String[] buildFilterScript() {
        List<String> parts = new ArrayList<>();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            String get = "row.getValue('" + row.getFieldName() + "')";
            parts.add("(" + get + " != null && " + get + " " + compare(row).replaceAll("^=$", "==") + " " + literal(value(row)) + ")");
        }
        return new String[] {parts.isEmpty() ? "true" : String.join(" && ", parts)};
    }

    /** The field a filter path names: a header field, or one step into a header base data field. */
    public static FieldProp field(MainEntityType type, String path) {
        String[] steps = path.split("\\.");
        IDataEntityProperty prop = type.getProperties().get(steps[0]);
        if (steps.length == 2) {
            prop = prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseType().getProperties().get(steps[1]) : null;
        }
        if (steps.length > 2 || !(prop instanceof FieldProp) || prop instanceof EntryProp || prop.getAlias().isEmpty()) {
            throw new IllegalArgumentException("No filter field " + path + " in " + type.getName());
        }
        return (FieldProp) prop;
    }

    private static String compare(SimpleFilterRow row) {
        if (!COMPARES.contains(row.getCompareType())) {
            throw new IllegalArgumentException("Unsupported compare type " + row.getCompareType());
        }
        return row.getCompareType();
    }

    private Object value(SimpleFilterRow row) {
        FieldProp field = field(type, row.getFieldName());
        String text = row.getValue() == null ? "" : row.getValue().trim();
        if (field instanceof BasedataProp) {
            return field.toJava(text);
        } else if (field instanceof LongProp) {
            return Long.valueOf(text);
        } else if (field instanceof IntegerProp) {
            return Integer.valueOf(text);
        } else if (field instanceof DecimalProp) {
            return new BigDecimal(text);
        } else if (field instanceof BooleanProp) {
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        } else if (field instanceof DateProp) {
            return Timestamp.valueOf(LocalDate.parse(text).atStartOfDay());
        }
        return row.getValue();
    }

    private static String literal(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime() + "L";
        } else if (value instanceof Long) {
            return value + "L";
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString() + "B";
        } else if (value instanceof String) {
            return "'" + ((String) value).replace("\\", "\\\\").replace("'", "\\'") + "'";
        }
        return String.valueOf(value);
    }
}
