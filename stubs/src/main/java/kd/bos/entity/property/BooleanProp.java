// Stand-in for the host platform's kd.bos.entity.property.BooleanProp: stored as CHAR(1) '1'/'0'.
package kd.bos.entity.property;

import kd.bos.algo.DataType;

public class BooleanProp extends FieldProp {
    @Override
    public String getSqlType() {
        return "CHAR(1) DEFAULT '0'";
    }

    @Override
    public DataType getDataType() {
        return DataType.BooleanType;
    }

    @Override
    public Object getDefaultValue() {
        return "0";
    }

    @Override
    public Object toJava(Object dbValue) {
        return dbValue == null ? null : dbValue instanceof Boolean ? dbValue : "1".equals(dbValue.toString().trim());
    }
}
