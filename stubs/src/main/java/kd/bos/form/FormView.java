// Stand-in for the host platform's form runtime: opens a form by id over a new or saved object,
// with the plug-ins and controls its entity lists, runs the open events in order, and takes the
// user's actions (click, focus a row, set values, close a shown child form, run an operation).
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {
    private final List<AbstractBasePlugIn> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final DataModel model;
    private FormShowParameter shownForm;
    private String lastTip;
    private String lastError;

    private FormView(MainEntityType type, DynamicObject data) {
        model = new DataModel(type, data, plugins);
        type.getAllFields().keySet().forEach(key -> controls.put(key, new Control(key)));
        type.getAllEntities().keySet().forEach(key -> controls.put(key, new EntryGrid(key)));
        type.getControls().forEach(key -> controls.put(key, key.endsWith("filtergrid") ? new FilterGrid(key) : new Control(key)));
        for (String className : type.getPlugins()) {
            try {
                AbstractBasePlugIn plugin = (AbstractBasePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + className, e);
            }
        }
    }

    /** Opens the form over a new object. */
    public static FormView open(String formId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        FormView view = new FormView(type, new DynamicObject(type));
        view.load(false);
        return view;
    }

    /** Opens the form over the saved object with this id. */
    public static FormView open(String formId, Object pkId) {
        Map<Object, DynamicObject> loaded = BusinessDataServiceHelper.loadFromCache(new Object[] {pkId}, formId);
        if (loaded.isEmpty()) {
            throw new IllegalArgumentException("No " + formId + " with id " + pkId);
        }
        FormView view = new FormView(EntityMetadataCache.getDataEntityType(formId), loaded.values().iterator().next());
        view.load(true);
        return view;
    }

    private void load(boolean saved) {
        EventObject e = new EventObject(this);
        plugins.forEach(AbstractBasePlugIn::initialize);
        plugins.forEach(p -> p.registerListener(e));
        if (saved) {
            plugins.forEach(p -> p.afterLoadData(e));
        }
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
        bindEntries();
    }

    private void bindEntries() {
        controls.values().stream().filter(c -> c instanceof EntryGrid).forEach(c -> bindEntry((EntryGrid) c));
    }

    private void bindEntry(EntryGrid grid) {
        List<RowDataEntity> rows = new ArrayList<>();
        DynamicObjectCollection entries = model.getEntryEntity(grid.getKey());
        for (int i = 0; i < entries.size(); i++) {
            rows.add(new RowDataEntity(i, entries.get(i)));
        }
        grid.fireBindData(new EntryGridBindDataEvent(grid, rows));
    }

    @Override
    public DataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, value);
        }
    }

    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(enabled.get(key));
    }

    /** A cell's state: set for the row, else the key's. */
    public boolean isEnabled(String key, int row) {
        Boolean value = enabled.get(key + "#" + row);
        return value == null ? isEnabled(key) : value;
    }

    /** Refreshes the whole view: the entry grids bind their rows again. */
    @Override
    public void updateView() {
        bindEntries();
    }

    @Override
    public void updateView(String key) {
        if (controls.get(key) instanceof EntryGrid) {
            bindEntry((EntryGrid) controls.get(key));
        }
    }

    /**
     * This does nothing in this stub, unlike the platform's view, which redraws this field's cell
     * in that entry row.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void showTipNotification(String message) {
        lastTip = message;
    }

    @Override
    public void showErrorNotification(String message) {
        lastError = message;
    }

    public String getLastTip() {
        return lastTip;
    }

    public String getLastError() {
        return lastError;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForm = parameter;
    }

    /** The child form shown last and not closed yet, else null. */
    public FormShowParameter getShownForm() {
        return shownForm;
    }

    // The user's side.

    /** Clicks a control: the plug-ins that listen to its clicks hear it. */
    public void click(String key) {
        Control control = controls.get(key);
        if (control == null) {
            throw new IllegalArgumentException("No control " + key);
        }
        plugins.stream().filter(p -> p.listensClick(key)).forEach(p -> p.click(new EventObject(control)));
    }

    public void focusRow(String entry, int row) {
        model.setEntryCurrentRowIndex(entry, row);
    }

    /** Closes the shown child form with this return data; its close callback's plug-in hears it. */
    public void closeShownForm(Object returnData) {
        CloseCallBack callBack = shownForm.getCloseCallBack();
        shownForm = null;
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
        plugins.stream().filter(p -> p == callBack.getPlugin()).forEach(p -> p.closedCallBack(e));
    }

    /** Picks the node with this id in the shown field tree (custom param "jsonTree") and closes it. */
    public void pickTreeNode(String id) {
        JSONObject node = findNode(JSON.parseArray((String) shownForm.getCustomParam("jsonTree")), id);
        if (node == null) {
            throw new IllegalArgumentException("The shown tree offers no node " + id);
        }
        JSONObject picked = new JSONObject();
        picked.put("id", id);
        picked.put("text", node.getString("text"));
        JSONArray data = new JSONArray();
        data.add(picked);
        closeShownForm(data.toJSONString());
    }

    private static JSONObject findNode(JSONArray nodes, String id) {
        for (int i = 0; nodes != null && i < nodes.size(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            JSONObject found = id.equals(node.getString("id")) ? node : findNode(node.getJSONArray("children"), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs an operation: the plug-ins' beforeDoOperation, then "save" saves the object. */
    public void invokeOperation(String operateKey) {
        BeforeDoOperationEventArgs e = new BeforeDoOperationEventArgs(new AbstractOperate(operateKey));
        plugins.forEach(p -> p.beforeDoOperation(e));
        if ("save".equals(operateKey)) {
            SaveServiceHelper.save(new DynamicObject[] {model.getDataEntity()});
            model.setDataChanged(false);
        }
    }
}
