// Stand-in for the host platform's kd.bos.dataentity.entity.DynamicObject: values by property name;
// on an entity, entries are collections and base data is read by id when first asked for.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.ORM;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type instanceof EntityType) {
            for (IDataEntityProperty prop : ((EntityType) type).getProperties().values()) {
                if (prop instanceof EntryProp) {
                    values.put(prop.getName(), new DynamicObjectCollection(((EntryProp) prop).getItemType()));
                } else if (!(prop instanceof BasedataProp)) {
                    values.put(prop.getName(), ((FieldProp) prop).toJava(((FieldProp) prop).getDefaultValue()));
                }
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object get(String name) {
        Object value = values.get(name);
        if (value != null && !(value instanceof DynamicObject) && type instanceof EntityType
                && ((EntityType) type).getProperties().get(name) instanceof BasedataProp) {
            value = ORM.loadById(((BasedataProp) ((EntityType) type).getProperties().get(name)).getBaseEntityId(), value);
            values.put(name, value);
        }
        return value;
    }

    public Object get(IDataEntityProperty prop) {
        return get(prop.getName());
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
    }


    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty prop) {
        return getDynamicObject(prop.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }
}
