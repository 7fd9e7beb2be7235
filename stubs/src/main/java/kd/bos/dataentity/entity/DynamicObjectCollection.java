// Stand-in for the host platform's kd.bos.dataentity.entity.DynamicObjectCollection: the rows of an
// entry, or of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Adds a new row of the collection's shape; an entry row gets the next sequence number. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        if (type instanceof EntryType) {
            row.set("seq", size() + 1);
        }
        add(row);
        return row;
    }
}
