// Stand-in for the host platform's kd.bos.entity.formula.RowDataModel: the header values of one
// bill, as a filter script reads them (base data by id, dates as epoch millis, values as stored).
package kd.bos.entity.formula;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.FieldProp;

public class RowDataModel {
    private final MainEntityType type;
    private DynamicObject bill;

    public RowDataModel(String entityNumber, MainEntityType type) {
        this.type = type;
    }

    public void setRowContext(DynamicObject bill, int row) {
        this.bill = bill;
    }

    /** The value of a header path such as billno or org.number; null when a step is empty. */
    public Object getValue(String path) {
        FieldProp field = FilterBuilder.field(type, path);
        Object value = bill;
        for (String step : path.split("\\.")) {
            value = value instanceof DynamicObject ? ((DynamicObject) value).get(step) : null;
        }
        if (value == null && path.contains(".")) {
            return null;
        }
        value = field.toJava(field.toDb(value));
        return value instanceof Date ? (Object) ((Date) value).getTime() : value;
    }
}
