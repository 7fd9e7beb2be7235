// Stand-in for the host platform's kd.bos.algo.GroupbyDataSet: count / max under the aggregated column.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final MemDataSet source;
    private final int[] keys;
    private final List<int[]> aggs = new ArrayList<>(); // {column, 0 count / 1 max}

    GroupbyDataSet(MemDataSet source, String[] keyNames) {
        this.source = source;
        this.keys = new int[keyNames.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = source.index(keyNames[i]);
        }
    }

    public GroupbyDataSet count(String field) {
        aggs.add(new int[] {source.index(field), 0});
        return this;
    }

    public GroupbyDataSet max(String field) {
        aggs.add(new int[] {source.index(field), 1});
        return this;
    }

    public DataSet finish() {
        Field[] src = source.meta.getFields();
        List<Field> fields = new ArrayList<>();
        for (int k : keys) {
            fields.add(src[k]);
        }
        for (int[] a : aggs) {
            fields.add(a[1] == 0 ? new Field(src[a[0]].getName(), DataType.LongType) : src[a[0]]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : source.rows) {
            List<Object> k = new ArrayList<>();
            for (int i : keys) {
                k.add(MemDataSet.key(r[i]));
            }
            groups.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups.values()) {
            Object[] row = new Object[keys.length + aggs.size()];
            for (int i = 0; i < keys.length; i++) {
                row[i] = group.get(0)[keys[i]];
            }
            for (int j = 0; j < aggs.size(); j++) {
                int c = aggs.get(j)[0];
                long count = 0;
                Object max = null;
                for (Object[] r : group) {
                    if (r[c] != null) {
                        count++;
                        max = max == null || MemDataSet.compare(r[c], max) > 0 ? r[c] : max;
                    }
                }
                row[keys.length + j] = aggs.get(j)[1] == 0 ? (Object) count : max;
            }
            out.add(row);
        }
        return new MemDataSet(new RowMeta(fields.toArray(new Field[0])), out);
    }
}
