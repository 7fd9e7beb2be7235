// Stand-in for the host platform's kd.bos.entity.EntryType: an entry (or sub-entry) of a bill.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.FieldProp;

public class EntryType extends EntityType {
    private final String parentColumn;
    FieldProp seqProp;

    EntryType(String name, String caption, String alias, IDataEntityType parent, String parentColumn) {
        super(name, caption, alias, parent);
        this.parentColumn = parentColumn;
    }

    /** The column holding the owner's id. */
    public String getParentColumn() {
        return parentColumn;
    }

    public FieldProp getSeqProp() {
        return seqProp;
    }
}
