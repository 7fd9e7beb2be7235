// Stand-in for the host platform's kd.bos.entity.property.IntegerProp.
package kd.bos.entity.property;

import kd.bos.algo.DataType;

public class IntegerProp extends FieldProp {
    @Override
    public String getSqlType() {
        return "INT DEFAULT 0";
    }

    @Override
    public DataType getDataType() {
        return DataType.IntegerType;
    }

    @Override
    public Object getDefaultValue() {
        return 0;
    }

    @Override
    public Object toJava(Object dbValue) {
        return dbValue == null ? null : ((Number) dbValue).intValue();
    }
}
