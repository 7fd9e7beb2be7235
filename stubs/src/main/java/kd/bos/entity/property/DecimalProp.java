// Stand-in for the host platform's kd.bos.entity.property.DecimalProp.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.algo.DataType;

public class DecimalProp extends FieldProp {
    private int scale;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    public String getSqlType() {
        return "DECIMAL(23," + scale + ") DEFAULT 0";
    }

    @Override
    public DataType getDataType() {
        return DataType.BigDecimalType;
    }

    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }

    @Override
    public Object toJava(Object dbValue) {
        return toDecimal(dbValue);
    }
}
