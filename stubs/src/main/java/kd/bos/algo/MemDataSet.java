// Stand-in for the host platform's kd.bos.algo DataSet implementation: rows held in memory.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class MemDataSet implements DataSet {
    final RowMeta meta;
    final List<Object[]> rows;

    MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Row next() {
                return new Row(meta, it.next());
            }
        };
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, (MemDataSet) right);
    }

    @Override
    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(this, keys);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String spec : fields) {
            String[] parts = spec.trim().split("\\s+");
            int i = index(parts[0]);
            Comparator<Object[]> c = (a, b) -> compare(a[i], b[i]);
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? c.reversed() : c);
        }
        List<Object[]> sorted = new ArrayList<>(rows);
        sorted.sort(order);
        return new MemDataSet(meta, sorted);
    }

    @Override
    public void close() {
    }

    int index(String name) {
        int i = meta.getFieldIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException("No column " + name + " in DataSet");
        }
        return i;
    }

    /** A value to compare join and group keys by: numbers by value. */
    static Object key(Object v) {
        return v instanceof Number ? new BigDecimal(v.toString()).stripTrailingZeros() : v;
    }

    /** Nulls first; numbers by value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return ((BigDecimal) key(a)).compareTo((BigDecimal) key(b));
        }
        return ((Comparable) a).compareTo(b);
    }
}
