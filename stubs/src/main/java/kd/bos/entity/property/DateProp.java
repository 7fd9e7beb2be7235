// Stand-in for the host platform's kd.bos.entity.property.DateProp.
package kd.bos.entity.property;

import kd.bos.algo.DataType;

public class DateProp extends FieldProp {
    @Override
    public String getSqlType() {
        return "TIMESTAMP";
    }

    @Override
    public DataType getDataType() {
        return DataType.DateType;
    }
}
