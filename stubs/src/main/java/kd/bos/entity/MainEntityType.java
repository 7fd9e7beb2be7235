// Stand-in for the host platform's kd.bos.entity.MainEntityType: a whole entity with every field
// and entry of its tree, its db route and, for forms, its plug-ins and control keys.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {
    private final String dbRouteKey;
    private final Map<String, IDataEntityProperty> allFields = new LinkedHashMap<>();
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    final List<String> plugins = new ArrayList<>();
    final List<String> controls = new ArrayList<>();

    MainEntityType(String name, String caption, String alias, String dbRouteKey) {
        super(name, caption, alias, null);
        this.dbRouteKey = dbRouteKey;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return allFields;
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getControls() {
        return controls;
    }

    void index(EntityType type) {
        allFields.putAll(type.getFields());
        for (EntryType entry : type.getEntries().values()) {
            allEntities.put(entry.getName(), entry);
            index(entry);
        }
    }
}
