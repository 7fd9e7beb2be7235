// Stand-in for the host platform's kd.bos.entity.property.LongProp.
package kd.bos.entity.property;

import kd.bos.algo.DataType;

public class LongProp extends FieldProp {
    @Override
    public String getSqlType() {
        return "BIGINT DEFAULT 0";
    }

    @Override
    public DataType getDataType() {
        return DataType.LongType;
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }

    @Override
    public Object toJava(Object dbValue) {
        return toLong(dbValue);
    }
}
