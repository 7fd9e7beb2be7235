// Stand-in for the host platform's kd.bos.algo.Row: one row of a DataSet; getters convert values.
package kd.bos.algo;

import java.util.Date;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String name) {
        int i = meta.getFieldIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException("No column " + name + " in DataSet");
        }
        return values[i];
    }

    public Long getLong(String name) {
        return (Long) DataType.LongType.convert(get(name));
    }

    public Integer getInteger(String name) {
        return (Integer) DataType.IntegerType.convert(get(name));
    }

    public String getString(String name) {
        return (String) DataType.StringType.convert(get(name));
    }

    public Date getDate(String name) {
        return (Date) DataType.DateType.convert(get(name));
    }
}
