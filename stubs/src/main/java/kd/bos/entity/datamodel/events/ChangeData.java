// Stand-in for the host platform's kd.bos.entity.datamodel.events.ChangeData: the row of one changed value.
package kd.bos.entity.datamodel.events;

public class ChangeData {
    private final int rowIndex;

    public ChangeData(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
