// Stand-in for the host platform's kd.bos.entity.EntityType: an entity or entry with its table,
// key, fields and child entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class EntityType extends DynamicObjectType {
    private final String alias;
    private final LocaleString displayName;
    private final IDataEntityType parent;
    FieldProp primaryKey;
    final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
    final Map<String, EntryType> entries = new LinkedHashMap<>();
    final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    EntityType(String name, String caption, String alias, IDataEntityType parent) {
        super(name);
        this.displayName = new LocaleString(caption == null ? name : caption);
        this.alias = alias;
        this.parent = parent;
    }

    public String getAlias() {
        return alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public FieldProp getPrimaryKey() {
        return primaryKey;
    }

    /** The entity's own fields by name, without its key and sequence. */
    public Map<String, IDataEntityProperty> getFields() {
        return fields;
    }

    /** The entries directly under this entity, by name. */
    public Map<String, EntryType> getEntries() {
        return entries;
    }

    /** Key, sequence, fields and entry collections of this entity alone, by name. */
    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }

    @Override
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty prop = properties.get(name);
        for (EntryType entry : entries.values()) {
            if (prop == null) {
                prop = entry.findProperty(name);
            }
        }
        return prop;
    }

    void addEntry(EntryType entry) {
        entries.put(entry.getName(), entry);
        EntryProp prop = new EntryProp();
        prop.init(entry.getName(), null, entry.getDisplayName().getLocaleValue(), this);
        prop.setItemType(entry);
        properties.put(entry.getName(), prop);
    }
}
