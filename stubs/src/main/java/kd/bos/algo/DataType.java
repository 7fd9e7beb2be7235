// Stand-in for the host platform's kd.bos.algo.DataType: column types, with value conversion.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public enum DataType {
    LongType, IntegerType, StringType, DateType, BigDecimalType, BooleanType;

    Object convert(Object v) {
        if (v == null) {
            return null;
        }
        switch (this) {
            case LongType:
                return v instanceof Number ? (Object) ((Number) v).longValue() : Long.valueOf(v.toString().trim());
            case IntegerType:
                return v instanceof Number ? (Object) ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
            case BigDecimalType:
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
            case StringType:
                return v.toString();
            case BooleanType:
                if (v instanceof Boolean) {
                    return v;
                }
                if (v instanceof Number) {
                    return ((Number) v).doubleValue() != 0;
                }
                return "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
            default:
                return (Date) v;
        }
    }
}
