// Stand-in for the host platform's form data model: an IDataModel over one entity object whose
// setValue fires the plug-ins' propertyChanged, except between beginInit and endInit.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class DataModel implements IDataModel {
    private final MainEntityType type;
    private final DynamicObject data;
    private final List<AbstractBasePlugIn> plugins;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initLevel;
    private boolean dataChanged;

    public DataModel(MainEntityType type, DynamicObject data, List<AbstractBasePlugIn> plugins) {
        this.type = type;
        this.data = data;
        this.plugins = plugins;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    private IDataEntityProperty field(String key) {
        IDataEntityProperty prop = type.getAllFields().get(key);
        if (prop == null) {
            throw new IllegalArgumentException("No field " + key + " in " + type.getName());
        }
        return prop;
    }

    /** The entry holding the field, null for a header field. */
    private String entryOf(IDataEntityProperty prop) {
        return prop.getParent() instanceof EntryType ? prop.getParent().getName() : null;
    }

    private DynamicObject owner(IDataEntityProperty prop, int row) {
        String entry = entryOf(prop);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        IDataEntityProperty prop = field(key);
        return getValue(key, entryOf(prop) == null ? 0 : getEntryCurrentRowIndex(entryOf(prop)));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject owner = owner(field(key), row);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        IDataEntityProperty prop = field(key);
        setValue(key, value, entryOf(prop) == null ? 0 : getEntryCurrentRowIndex(entryOf(prop)));
    }

    /** Sets the value and fires propertyChanged when it changed; a row the entry lacks is ignored. */
    @Override
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty prop = field(key);
        DynamicObject owner = owner(prop, row);
        if (owner == null) {
            return;
        }
        Object old = owner.get(key);
        owner.set(key, value);
        if (initLevel > 0 || Objects.equals(idOf(old), idOf(value))) {
            return;
        }
        dataChanged = true;
        PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(row)});
        for (AbstractBasePlugIn plugin : plugins) {
            plugin.propertyChanged(args);
        }
    }

    private static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    /** The focused row of the entry: the first row until another is focused, -1 when it has none. */
    @Override
    public int getEntryCurrentRowIndex(String entry) {
        int rows = getEntryRowCount(entry);
        int row = currentRows.getOrDefault(entry, 0);
        return rows == 0 ? -1 : Math.min(row, rows - 1);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    /** Appends a row to the entry and focuses it; gives its index. */
    public int createNewEntryRow(String entry) {
        getEntryEntity(entry).addNew();
        int row = getEntryRowCount(entry) - 1;
        setEntryCurrentRowIndex(entry, row);
        dataChanged = true;
        return row;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel--;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }
}
