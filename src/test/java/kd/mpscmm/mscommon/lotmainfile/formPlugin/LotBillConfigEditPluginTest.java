/*
 * Drives the msmod_lotbillconf form through FormView. It covers opening blank and saved configs,
 * picking the source entry, the lot fields and the target and source fields through the field tree
 * page, clearing of dependent values after changes, saving and config lookup, return entry locks,
 * and tips when a prerequisite is missing. Helpers open the form with the sample bill as source,
 * gather every node id from the shown tree's jsonTree, add a row and pick its target, and save a
 * config straight to the database.
 */
package kd.mpscmm.mscommon.lotmainfile.formPlugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.lotmainfile.helper.LotMainFileConfigHelper;

class LotBillConfigEditPluginTest {
    private static final String FORM = "msmod_lotbillconf";
    private static final String BILL = "im_lotsamplebill";
    /**
     * The tip texts are compared verbatim with getLastTip.
     */
    private static final String NO_SOURCE_TIP = "来源单据为空，请先选择来源单据。";
    private static final String NO_ENTRY_TIP = "来源单据体为空，请先选择来源单据体。";
    private static final String NO_DB_COL_TIP = "不能选择数据库字段名为空的字段。";

    @BeforeAll
    static void registerBills() {
        // The bills exist in the entity registry, as they do for a user picking the source bill.
        EntityMetadataCache.getDataEntityType(BILL);
        // im_billtpl is registered because changesClearDependentValues switches the source bill to
        // it.
        EntityMetadataCache.getDataEntityType("im_billtpl");
    }

    /**
     * The source bill is set straight on the model; the entry is picked through the tree only when
     * given, and null leaves it empty for the missing-entry tests.
     */
    private static FormView openWithSource(String entry) {
        FormView view = FormView.open(FORM);
        view.getModel().setValue("srcbillobj", BILL);
        if (entry != null) {
            view.click("srcbillentry");
            view.pickTreeNode(entry);
        }
        return view;
    }

    private static Set<String> treeIds(FormView view) {
        Set<String> ids = new HashSet<>();
        // Node ids are collected from every depth, so assertions ignore nesting and only check
        // what is offered.
        collect(JSON.parseArray((String) view.getShownForm().getCustomParam("jsonTree")), ids);
        return ids;
    }

    private static void collect(JSONArray nodes, Set<String> ids) {
        // The null check covers field nodes, which have no children array.
        for (int i = 0; nodes != null && i < nodes.size(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            ids.add(node.getString("id"));
            collect(node.getJSONArray("children"), ids);
        }
    }

    /** Adds a row to the entry and picks its target field through the field tree. */
    private static int pickTarget(FormView view, String entry, String colNo, String field) {
        // The new row index is returned, and the click and pick that follow fill that row.
        int row = view.getModel().createNewEntryRow(entry);
        view.click(colNo);
        view.pickTreeNode(field);
        return row;
    }

    /**
     * Saved without the form; the UUID keeps numbers unique across calls, and preset decides
     * whether the opened form locks conentpanel.
     */
    private static DynamicObject savedConfig(boolean preset) {
        DynamicObject cfg = new DynamicObject(EntityMetadataCache.getDataEntityType(FORM));
        cfg.set("number", "T-" + UUID.randomUUID());
        cfg.set("srcbillobj", BILL);
        cfg.set("srcbillentry", "billentry");
        cfg.set("ispreset", preset);
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(new SimpleFilterRow("billno", "=", "SAVED-1"));
        cfg.set("billfilter", SerializationUtils.toJsonString(condition));
        addRow(cfg, "mainfentry", "mainfcol", "material", "mainfsrcbillcol", "billentry.material");
        addRow(cfg, "mainfentry", "mainfcol", "remark", "mainfsrcbillcol", "billentry.entryremark");
        // The track source is a sub-entry field although srcbillentry is billentry, so opening
        // must resolve names from nested paths.
        addRow(cfg, "trackentry", "trackcol", "trackremark", "tracksrcbillcol", "billentry.subentryentity.sublotnumber");
        // The return rows come in the order number, material, createorg, remark, which
        // returnEntryBindDisablesCells checks by index 0 to 3.
        for (String col : new String[] {"number", "material", "createorg", "remark"}) {
            addRow(cfg, "lotmfreturnentry", "lotmfreturncol", col, "lotmfreturnsrcbillcol", "remark");
        }
        SaveServiceHelper.save(new DynamicObject[] {cfg});
        return cfg;
    }

    private static void addRow(DynamicObject cfg, String entry, String col, String value, String srcCol, String srcValue) {
        DynamicObject row = cfg.getDynamicObjectCollection(entry).addNew();
        row.set(col, value);
        row.set(srcCol, srcValue);
    }

    /**
     * A blank form has no filter columns or rows and an editable conentpanel; a saved preset
     * config gets its grid, locks and display names back without being marked changed.
     */
    @Test
    void openNewAndSavedConfig() {
        FormView blank = FormView.open(FORM);
        FilterGrid blankGrid = blank.getControl("billfiltergrid");
        assertTrue(blankGrid.getFilterColumns().isEmpty());
        assertTrue(blankGrid.getFilterGridState().getFilterCondition().getFilterRow().isEmpty());
        assertTrue(blank.isEnabled("conentpanel"));

        FormView view = FormView.open(FORM, savedConfig(true).getPkValue());
        DataModel model = view.getModel();
        FilterGrid grid = view.getControl("billfiltergrid");
        MainEntityType bill = EntityMetadataCache.getDataEntityType(BILL);
        assertEquals(BILL, grid.getEntityNumber());
        assertEquals(new EntityTypeUtil().getFilterColumns(bill, true), grid.getFilterColumns());
        assertEquals("SAVED-1", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getValue());
        // Row 0 targets material and has its update condition locked; row 1 targets remark and
        // stays editable.
        assertFalse(view.isEnabled("updateconditon", 0));
        assertTrue(view.isEnabled("updateconditon", 1));
        assertFalse(view.isEnabled("conentpanel"));
        assertEquals("Bill entries", model.getValue("srcbillentryname"));
        assertEquals("material", model.getValue("mainfcol", 0));
        assertEquals("Material", model.getValue("mainfcolno", 0));
        assertEquals("billentry.entryremark", model.getValue("mainfsrcbillcol", 1));
        assertEquals("Entry remark", model.getValue("mainfsrcbillcolno", 1));
        assertEquals("Track remark", model.getValue("trackcolno", 0));
        assertEquals("Sub lot number", model.getValue("tracksrcbillcolno", 0));
        assertEquals("Lot number", model.getValue("lotmfreturncolno", 0));
        assertEquals("Remark", model.getValue("lotmfreturnsrcbillcolno", 0));
        assertFalse(model.isDataChanged());
        assertNull(view.getLastError());
    }

    /**
     * The source entry tree offers only the two entries; picking one stores its key and name and
     * closes the tree page.
     */
    @Test
    void pickSourceEntry() {
        FormView view = openWithSource(null);
        view.click("srcbillentry");
        assertEquals("msmod_colstree", view.getShownForm().getFormId());
        assertEquals(Set.of("billentry", "subentryentity"), treeIds(view));
        view.pickTreeNode("subentryentity");
        assertEquals("subentryentity", view.getModel().getValue("srcbillentry"));
        assertEquals("Sub-entries", view.getModel().getValue("srcbillentryname"));
        assertNull(view.getShownForm());
    }

    /**
     * The lot id tree offers the entry and billentry.lot only, while the lot number tree offers
     * lotnumber and entryremark.
     */
    @Test
    void pickLotIdAndLotNumberFields() {
        FormView view = openWithSource("billentry");
        view.click("lotidfield");
        assertEquals(Set.of("billentry", "billentry.lot"), treeIds(view));
        view.pickTreeNode("billentry.lot");
        assertEquals("billentry.lot", view.getModel().getValue("lotidfield"));
        assertEquals("Lot", view.getModel().getValue("lotid"));

        view.click("lotnumberfield");
        assertEquals(Set.of("billentry", "billentry.lotnumber", "billentry.entryremark"), treeIds(view));
        view.pickTreeNode("billentry.lotnumber");
        assertEquals("billentry.lotnumber", view.getModel().getValue("lotnumberfield"));
        assertNull(view.getLastTip());
    }

    /**
     * Picking a target clears the row's source, sets and locks the condition for material, and
     * removes used targets from later trees; return-entry targets set selectcondition and
     * returnbill.
     */
    @Test
    void pickTargetFields() {
        FormView view = openWithSource("billentry");
        DataModel model = view.getModel();
        int row = model.createNewEntryRow("mainfentry");
        model.setValue("mainfsrcbillcol", "billentry.material", row);
        model.setValue("mainfsrcbillcolno", "Material", row);
        view.click("mainfcolno");
        Set<String> offered = treeIds(view);
        assertTrue(offered.containsAll(List.of("material", "number", "remark", "createorg")));
        // These keys must never appear in the target tree, whether as header fields, entries or
        // entry fields.
        for (String hidden : List.of("currentorgid", "lotstatus", "masterfiletype", "entryentity", "entryentity.entrycomment")) {
            assertFalse(offered.contains(hidden), hidden);
        }
        view.pickTreeNode("material");
        assertEquals("material", model.getValue("mainfcol", row));
        assertEquals("Material", model.getValue("mainfcolno", row));
        assertNull(model.getValue("mainfsrcbillcol", row));
        assertNull(model.getValue("mainfsrcbillcolno", row));
        // The material target forces the update condition to "2" and locks it.
        assertEquals("2", model.getValue("updateconditon", row));
        assertFalse(view.isEnabled("updateconditon", row));
        // Picking the row's source keeps the lock that belongs to its target.
        view.click("mainfsrcbillcolno");
        view.pickTreeNode("billentry.material");
        assertEquals("billentry.material", model.getValue("mainfsrcbillcol", row));
        assertFalse(view.isEnabled("updateconditon", row));

        int second = model.createNewEntryRow("mainfentry");
        view.click("mainfcolno");
        // material is already mapped on the first row, so it is no longer offered.
        assertFalse(treeIds(view).contains("material"));
        view.pickTreeNode("remark");
        assertTrue(view.isEnabled("updateconditon", second));
        model.setValue("updateconditon", "1", second);

        model.createNewEntryRow("trackentry");
        view.click("trackcolno");
        offered = treeIds(view);
        assertTrue(offered.containsAll(List.of("srcbizorg", "targetorg", "trackremark")));
        assertFalse(offered.contains("lot") || offered.contains("billentity") || offered.contains("createtime"));
        view.pickTreeNode("trackremark");
        assertEquals("Track remark", model.getValue("trackcolno", 0));
        // Editing the track row's name text does not touch the locks on mainfentry rows.
        model.setValue("trackcolno", "Other", 0);
        assertFalse(view.isEnabled("updateconditon", row));

        // A number target gives selectcondition false and returnbill true; a material target gives
        // the opposite.
        int number = pickTarget(view, "lotmfreturnentry", "lotmfreturncolno", "number");
        assertFalse((Boolean) model.getValue("selectcondition", number));
        assertTrue((Boolean) model.getValue("returnbill", number));
        int material = pickTarget(view, "lotmfreturnentry", "lotmfreturncolno", "material");
        assertTrue((Boolean) model.getValue("selectcondition", material));
        assertFalse((Boolean) model.getValue("returnbill", material));
        // Return-entry picks leave the update condition of mainfentry rows alone.
        assertEquals("1", model.getValue("updateconditon", second));
        assertTrue(view.isEnabled("updateconditon", second));
        assertFalse(view.isEnabled("updateconditon", row));
        model.createNewEntryRow("lotmfreturnentry");
        // returnbill is set on the new third row before its pick; number is already used, and
        // picking createorg resets returnbill to false.
        model.setValue("returnbill", true);
        view.click("lotmfreturncolno");
        assertFalse(treeIds(view).contains("number"));
        view.pickTreeNode("createorg");
        assertFalse((Boolean) model.getValue("returnbill", 2));
    }

    /**
     * The source tree depends on the row's target: for remark it offers header and entry text
     * fields, but not material or sub-entry fields, and its caption names the target.
     */
    @Test
    void pickSourceFields() {
        FormView view = openWithSource("billentry");
        DataModel model = view.getModel();
        int row = pickTarget(view, "mainfentry", "mainfcolno", "remark");
        pickTarget(view, "mainfentry", "mainfcolno", "producedate");
        // A second row was added after the remark row, so focus is moved back before the source
        // pick.
        view.focusRow("mainfentry", row);
        view.click("mainfsrcbillcolno");
        assertTrue(view.getShownForm().getCaption().contains("Remark"));
        Set<String> offered = treeIds(view);
        assertTrue(offered.containsAll(List.of("billno", "remark", "billentry.lotnumber", "billentry.entryremark")));
        assertFalse(offered.contains("billentry.material") || offered.contains("billentry.subentryentity.sublotnumber"));
        view.pickTreeNode("billentry.entryremark");
        assertEquals("billentry.entryremark", model.getValue("mainfsrcbillcol", row));
        assertEquals("Entry remark", model.getValue("mainfsrcbillcolno", row));

        // Move tracks of a sub-entry are offered the parent entry's fields too.
        FormView sub = openWithSource("subentryentity");
        // With subentryentity as the source entry, the track source tree also offers billentry
        // fields.
        pickTarget(sub, "trackentry", "trackcolno", "trackremark");
        sub.click("tracksrcbillcolno");
        assertTrue(treeIds(sub).containsAll(List.of("billentry.entryremark", "billentry.subentryentity.sublotnumber")));
        sub.pickTreeNode("billentry.subentryentity.sublotnumber");
        assertEquals("billentry.subentryentity.sublotnumber", sub.getModel().getValue("tracksrcbillcol", 0));
        assertEquals("Sub lot number", sub.getModel().getValue("tracksrcbillcolno", 0));
    }

    /**
     * Changing the source entry clears its name, the lot id and the row sources but keeps targets;
     * changing the source bill clears the entry and filter and rebinds the grid; editing name text
     * clears the matching keys.
     */
    @Test
    void changesClearDependentValues() {
        FormView view = openWithSource("billentry");
        DataModel model = view.getModel();
        view.click("lotidfield");
        view.pickTreeNode("billentry.lot");
        int row = pickTarget(view, "mainfentry", "mainfcolno", "remark");
        view.click("mainfsrcbillcolno");
        view.pickTreeNode("billentry.entryremark");

        model.setValue("srcbillentry", "subentryentity");
        assertNull(model.getValue("srcbillentryname"));
        assertNull(model.getValue("lotidfield"));
        assertNull(model.getValue("lotid"));
        assertNull(model.getValue("mainfsrcbillcol", row));
        assertNull(model.getValue("mainfsrcbillcolno", row));
        assertEquals("remark", model.getValue("mainfcol", row));

        FilterGrid grid = view.getControl("billfiltergrid");
        grid.SetValue(condition("billno", "X"));
        model.setValue("srcbillobj", "im_billtpl");
        assertNull(model.getValue("srcbillentry"));
        // The cleared filter is an empty string rather than null.
        assertEquals("", model.getValue("billfilter"));
        assertTrue(grid.getFilterGridState().getFilterCondition().getFilterRow().isEmpty());
        assertEquals("im_billtpl", grid.getEntityNumber());

        model.setValue("mainfsrcbillcol", "billentry.lotnumber", row);
        model.setValue("mainfsrcbillcolno", "Other", row);
        // Editing the source name clears only the source key.
        assertNull(model.getValue("mainfsrcbillcol", row));
        assertEquals("remark", model.getValue("mainfcol", row));
        model.setValue("mainfsrcbillcol", "billentry.lotnumber", row);
        // Editing the target name clears the target and the row's source with it.
        model.setValue("mainfcolno", "Other", row);
        assertNull(model.getValue("mainfcol", row));
        assertNull(model.getValue("mainfsrcbillcol", row));
        assertNull(model.getValue("mainfsrcbillcolno", row));
    }

    private static FilterCondition condition(String field, String value) {
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(new SimpleFilterRow(field, "=", value));
        return condition;
    }

    /**
     * Saves through the form with a filter on a unique bill number, finds the config among enabled
     * ones by primary key, and checks that its filter matches that bill only.
     */
    @Test
    void saveWritesFilterAndServiceUsesConfig() {
        FormView view = openWithSource("billentry");
        DataModel model = view.getModel();
        String billno = "F7-" + UUID.randomUUID();
        model.setValue("number", billno);
        model.setValue("enable", true);
        view.<FilterGrid>getControl("billfiltergrid").SetValue(condition("billno", billno));
        view.invokeOperation("save");

        Object id = model.getDataEntity().getPkValue();
        DynamicObject saved = LotMainFileConfigHelper.getLotMainFileBillConfig(BILL, true).stream()
                .filter(cfg -> id.equals(cfg.getPkValue())).findFirst().orElse(null);
        assertNotNull(saved);
        assertEquals("billentry", saved.getString("srcbillentry"));
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(BILL));
        bill.set("billno", billno);
        assertTrue(LotMainFileConfigHelper.isDynamicObjectMatchCfg(BILL, bill, saved));
        bill.set("billno", "other");
        assertFalse(LotMainFileConfigHelper.isDynamicObjectMatchCfg(BILL, bill, saved));
        // After the save the model reports no unsaved changes.
        assertFalse(model.isDataChanged());
    }

    /**
     * For a non-preset config, number and material rows lock both flags, createorg locks only
     * returnbill, remark locks neither, and conentpanel stays editable.
     */
    @Test
    void returnEntryBindDisablesCells() {
        FormView view = FormView.open(FORM, savedConfig(false).getPkValue());
        assertFalse(view.isEnabled("selectcondition", 0));
        assertFalse(view.isEnabled("returnbill", 0));
        assertFalse(view.isEnabled("selectcondition", 1));
        assertFalse(view.isEnabled("returnbill", 1));
        assertTrue(view.isEnabled("selectcondition", 2));
        assertFalse(view.isEnabled("returnbill", 2));
        assertTrue(view.isEnabled("selectcondition", 3));
        assertTrue(view.isEnabled("returnbill", 3));
        assertTrue(view.isEnabled("conentpanel"));
    }

    /**
     * Without a source bill all three pickers tip and open nothing; without an entry, the lot id
     * and row source pickers tip; a track source pick without a target tips too.
     */
    @Test
    void missingSourceOrTargetGivesTips() {
        for (String key : List.of("srcbillentry", "lotidfield", "lotnumberfield")) {
            FormView view = FormView.open(FORM);
            view.click(key);
            assertEquals(NO_SOURCE_TIP, view.getLastTip(), key);
            assertNull(view.getShownForm());
        }
        FormView noEntry = openWithSource(null);
        noEntry.click("lotidfield");
        assertEquals(NO_ENTRY_TIP, noEntry.getLastTip());
        noEntry.getModel().createNewEntryRow("mainfentry");
        noEntry.click("mainfsrcbillcolno");
        assertEquals(NO_ENTRY_TIP, noEntry.getLastTip());

        FormView noTarget = openWithSource("billentry");
        noTarget.getModel().createNewEntryRow("trackentry");
        noTarget.click("tracksrcbillcolno");
        assertEquals("当前行目标业务对象实体名称为空，请先选择目标业务对象实体名称。", noTarget.getLastTip());
        assertNull(noTarget.getShownForm());
    }

    /**
     * Entry nodes and fields without a database column are refused; a refused or empty pick leaves
     * the field empty and keeps the row's target.
     */
    @Test
    void entryAndNonDatabasePicksAreRefused() {
        FormView view = openWithSource("billentry");
        DataModel model = view.getModel();
        view.click("lotidfield");
        view.pickTreeNode("billentry");
        assertNull(model.getValue("lotidfield"));

        view.click("lotnumberfield");
        // Closing the page with a hand-made node list tests refusal of a node that is not in the
        // tree.
        view.closeShownForm("[{\"id\":\"displaynote\",\"text\":\"Display note\"}]");
        assertEquals(NO_DB_COL_TIP, view.getLastTip());
        assertNull(model.getValue("lotnumberfield"));

        view.click("lotnumberfield");
        view.closeShownForm(null);
        assertNull(model.getValue("lotnumberfield"));

        int row = pickTarget(view, "mainfentry", "mainfcolno", "remark");
        view.click("mainfsrcbillcolno");
        view.pickTreeNode("billentry");
        assertNull(model.getValue("mainfsrcbillcol", row));
        view.click("mainfsrcbillcolno");
        // displaynote is offered in the source tree but refused on pick with the no-column tip.
        assertTrue(treeIds(view).contains("displaynote"));
        view.pickTreeNode("displaynote");
        assertEquals(NO_DB_COL_TIP, view.getLastTip());
        assertNull(model.getValue("mainfsrcbillcol", row));
        assertEquals("remark", model.getValue("mainfcol", row));
    }
}
