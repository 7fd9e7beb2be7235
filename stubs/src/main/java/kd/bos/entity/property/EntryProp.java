// Stand-in for the host platform's kd.bos.entity.property.EntryProp: the collection property of an
// entry on its owner.
package kd.bos.entity.property;

import kd.bos.entity.EntryType;

public class EntryProp extends FieldProp {
    private EntryType itemType;

    public EntryType getItemType() {
        return itemType;
    }

    public void setItemType(EntryType itemType) {
        this.itemType = itemType;
    }
}
