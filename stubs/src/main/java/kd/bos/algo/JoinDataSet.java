// Stand-in for the host platform's kd.bos.algo.JoinDataSet: a left join of two DataSets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {
    private final MemDataSet left;
    private final MemDataSet right;
    private final List<int[]> on = new ArrayList<>();
    private final List<Field> outFields = new ArrayList<>();
    private final List<int[]> outSources = new ArrayList<>(); // {side (0 left, 1 right), column}

    JoinDataSet(MemDataSet left, MemDataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new int[] {left.index(leftField), right.index(rightField)});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        for (String f : leftFields) {
            add(f, 0);
        }
        for (String f : rightFields) {
            add(f, 1);
        }
        return this;
    }

    /** Each name may be "col as alias" and may name a column of either side (left first). */
    public JoinDataSet select(String[] fields) {
        for (String f : fields) {
            add(f, left.meta.getFieldIndex(col(f)) >= 0 ? 0 : 1);
        }
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, List<Object[]>> byKey = new HashMap<>();
        for (Object[] r : right.rows) {
            List<Object> k = key(r, 1);
            if (k != null) {
                byKey.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.rows) {
            List<Object> k = key(l, 0);
            List<Object[]> matches = k == null ? null : byKey.get(k);
            for (Object[] r : matches == null ? Collections.singletonList((Object[]) null) : matches) {
                Object[] row = new Object[outSources.size()];
                for (int i = 0; i < row.length; i++) {
                    int[] s = outSources.get(i);
                    row[i] = s[0] == 0 ? l[s[1]] : (r == null ? null : r[s[1]]);
                }
                out.add(row);
            }
        }
        return new MemDataSet(new RowMeta(outFields.toArray(new Field[0])), out);
    }

    private static String col(String spec) {
        return spec.trim().split("(?i)\\s+as\\s+")[0];
    }

    private void add(String spec, int side) {
        String[] parts = spec.trim().split("(?i)\\s+as\\s+");
        MemDataSet ds = side == 0 ? left : right;
        int i = ds.index(parts[0]);
        Field src = ds.meta.getFields()[i];
        outFields.add(new Field(parts.length > 1 ? parts[1] : src.getName(), src.getDataType()));
        outSources.add(new int[] {side, i});
    }

    /** The row's join key, null when a part of it is null (null never matches). */
    private List<Object> key(Object[] row, int side) {
        List<Object> k = new ArrayList<>();
        for (int[] pair : on) {
            Object v = row[pair[side]];
            if (v == null) {
                return null;
            }
            k.add(MemDataSet.key(v));
        }
        return k;
    }
}
