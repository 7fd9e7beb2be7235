// Stand-in for the host platform's kd.bos.entity.property.FieldProp: a field of an entity, with the
// conversions the H2 stand-in needs between Java values and its columns.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class FieldProp implements IDataEntityProperty {
    private String name;
    private String alias;
    private LocaleString displayName;
    private IDataEntityType parent;

    public FieldProp init(String name, String alias, String caption, IDataEntityType parent) {
        this.name = name;
        this.alias = alias == null ? "" : alias;
        this.displayName = new LocaleString(caption == null ? name : caption);
        this.parent = parent;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getSqlType() {
        return "VARCHAR";
    }

    public DataType getDataType() {
        return DataType.StringType;
    }

    /** The value an empty field holds in memory and in its column. */
    public Object getDefaultValue() {
        return null;
    }

    /** A column value read from H2 as the property's Java value. */
    public Object toJava(Object dbValue) {
        return dbValue;
    }

    /** A Java value as the column value written to H2. */
    public Object toDb(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return getDefaultValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    static Long toLong(Object value) {
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    static BigDecimal toDecimal(Object value) {
        return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
