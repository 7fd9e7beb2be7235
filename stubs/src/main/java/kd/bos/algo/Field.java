// Stand-in for the host platform's kd.bos.algo.Field: a named, typed column.
package kd.bos.algo;

public class Field {
    private final String name;
    private final DataType type;

    public Field(String name, DataType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return type;
    }
}
