// Stand-in for the host platform's kd.bos.algo.RowMeta: the columns of a DataSet.
package kd.bos.algo;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field... fields) {
        this.fields = fields.clone();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /** Index of the field, ignoring case; -1 when there is none. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
