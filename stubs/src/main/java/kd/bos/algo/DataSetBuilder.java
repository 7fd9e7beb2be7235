// Stand-in for the host platform's kd.bos.algo.DataSetBuilder: collects rows, values converted to column types.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object... values) {
        Field[] fields = meta.getFields();
        if (values.length != fields.length) {
            throw new IllegalArgumentException(values.length + " values for " + fields.length + " columns");
        }
        Object[] row = new Object[fields.length];
        for (int i = 0; i < row.length; i++) {
            row[i] = fields[i].getDataType().convert(values[i]);
        }
        rows.add(row);
        return this;
    }

    public DataSet build() {
        return new MemDataSet(meta, new ArrayList<>(rows));
    }
}
