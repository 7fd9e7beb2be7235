// Stand-in for the host platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType:
// the shape of a DynamicObject. Plain query rows use it alone; entities use EntityType.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityProperty findProperty(String name) {
        return null;
    }
}
