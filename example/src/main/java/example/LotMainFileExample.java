/*
 * Runs the lot main file service end to end from a main method. It first saves the INV0003
 * parameter as enabled, a uniqueness range row, two orgs, a user, two lot-enabled materials and a
 * file type. It then fills a lot bill config in the msmod_lotbillconf form through values and
 * field-tree picks, and saves it. Two sample bills that share steel lot LOT-A are submitted
 * through genLotByOperate, and the returned lot ids are written back onto their entry rows. SB-002
 * is then audited and unaudited through handleLotByOperate, and the lot and move track tables are
 * printed after each stage.
 */
package example;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.lotmainfile.mservice.LotMainFileServiceImpl;

/**
 * Plays the host's part on the stand-in: seeds what the host holds, edits a lot service config in
 * its form as a user would, and runs two sample bills through submit, audit and unaudit.
 */
public class LotMainFileExample {
    /**
     * Entity number of the sample bill, used for metadata, the config's source bill and the
     * service calls.
     */
    private static final String BILL = "im_lotsamplebill";

    public static void main(String[] args) {
        // Puts the sample bill's entity type into the metadata cache before any object or form
        // refers to it.
        EntityMetadataCache.getDataEntityType(BILL);
        DynamicObject param = named("sbs_scmcapplevelparam", "INV0003");
        param.set("enable", true);
        save(param);
        DynamicObject range = newObject("msmod_lotmfunirangeconf");
        range.set("uniquerange", 2);
        save(range);
        DynamicObject org1 = named("bos_org", "ORG-NORTH");
        DynamicObject org2 = named("bos_org", "ORG-SOUTH");
        DynamicObject user = named("bos_user", "alice");
        DynamicObject steel = material("STEEL");
        DynamicObject glue = material("GLUE");
        DynamicObject fileType = named("bd_lotmasterfiletype", "DEFAULT");
        System.out.println("Seeded: INV0003 on, uniqueness range 2 (number + material), 2 orgs, 1 user, 2 materials");

        // The config is entered as a user would: plain values go through the model, and
        // tree-backed keys go through pick, which opens the field tree and chooses a node.
        FormView form = FormView.open("msmod_lotbillconf");
        DataModel model = form.getModel();
        model.setValue("number", "CFG-SAMPLE");
        model.setValue("name", "Sample bill lots");
        model.setValue("srcbillobj", BILL);
        pick(form, "srcbillentry", "billentry");
        pick(form, "lotidfield", "billentry.lot");
        pick(form, "lotnumberfield", "billentry.lotnumber");
        // Each pair is a lot main file field and its source on the bill; header sources such as
        // org are bare keys, and entry sources carry the "billentry." prefix.
        String[][] mappings = {{"number", "billentry.lotnumber"}, {"material", "billentry.material"},
                {"createorg", "org"}, {"creator", "creator"}, {"instockdate", "billentry.instockdate"}};
        for (String[] mapping : mappings) {
            // Every mapping gets its own mainfentry row, created before its two picks so both land
            // on that new row.
            model.createNewEntryRow("mainfentry");
            pick(form, "mainfcolno", mapping[0]);
            pick(form, "mainfsrcbillcolno", mapping[1]);
        }
        model.createNewEntryRow("trackentry");
        pick(form, "trackcolno", "srcbizorg");
        pick(form, "tracksrcbillcolno", "org");
        model.setValue("movedirection", "A");
        model.setValue("genlot", true);
        model.setValue("masterfiletype", fileType);
        model.setValue("enable", true);
        // Saving through the form operation, not SaveServiceHelper, so the form's own save
        // handling runs.
        form.invokeOperation("save");
        // Joins the saved config header to its mainfentry rows by fid and orders them by fseq,
        // giving one printed line per mapping.
        print("Config saved from the form", "select c.fnumber, c.fsrcbillobj, c.flotidfield, m.fmainfcol, m.fmainfsrcbillcol,"
                + " m.fupdateconditon from t_msmod_lotbillconf c join t_msmod_lotmainfentry m on m.fid = c.fid order by m.fseq");

        // Both bills carry steel with LOT-A but belong to different orgs, and their glue lines
        // differ (LOT-B against LOT-C).
        DynamicObject b1 = bill("SB-001", org1, user, steel, "LOT-A", glue, "LOT-B");
        DynamicObject b2 = bill("SB-002", org2, user, steel, "LOT-A", glue, "LOT-C");
        LotMainFileServiceImpl service = new LotMainFileServiceImpl();
        List<Long> ids = List.of((Long) b1.getPkValue(), (Long) b2.getPkValue());
        // The result is keyed by bill number, then by "billentry.<seq>", then by "lot", as the
        // write-back loop below reads it.
        Map<String, Map<String, Map<String, Long>>> lots = service.genLotByOperate(BILL, "submit", ids);
        System.out.println("Submit returned: " + lots);
        for (Long id : ids) {
            DynamicObject bill = BusinessDataServiceHelper.loadFromCache(new Object[] {id}, BILL).get(id);
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                // For SB-001's first line this reads
                // lots.get("SB-001").get("billentry.1").get("lot") and stores that id in the
                // entry's lot field.
                entry.set("lot", lots.get(bill.getString("billno")).get("billentry." + entry.getInt("seq")).get("lot"));
            }
            // Saving puts the lot ids on the stored bills, which the later audit and unaudit calls
            // work from.
            save(bill);
        }
        printLots("After submit");

        // Only SB-002 is audited, so any change in lot status, current org or move tracks can be
        // traced to that one bill.
        service.handleLotByOperate(BILL, "audit", List.of((Long) b2.getPkValue()));
        printLots("After audit of SB-002");
        print("Move tracks", "select flotid, fmovedirect, fbillentityid, fbillid, fbillentryid, fsrcbizorgid from t_bd_lotmovetrack");

        service.handleLotByOperate(BILL, "unaudit", List.of((Long) b2.getPkValue()));
        printLots("After unaudit of SB-002");
        print("Move tracks", "select flotid, fmovedirect, fbillentityid, fbillid, fbillentryid, fsrcbizorgid from t_bd_lotmovetrack");
    }

    /**
     * Clicking the field opens its field tree page, and pickTreeNode chooses the node with the
     * given id, such as "billentry.lot".
     */
    private static void pick(FormView form, String key, String node) {
        form.click(key);
        form.pickTreeNode(node);
    }

    private static DynamicObject newObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    private static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }

    /**
     * Uses the number as the name as well and saves at once, so the returned object already has
     * its primary key.
     */
    private static DynamicObject named(String entity, String number) {
        DynamicObject object = newObject(entity);
        object.set("number", number);
        object.set("name", number);
        return save(object);
    }

    /**
     * The material master points to itself through masterid, and an inventory info row with lot
     * control on points to that master; the info row is returned and used as the bill's material.
     */
    private static DynamicObject material(String number) {
        DynamicObject master = named("bd_material", number);
        master.set("masterid", master);
        save(master);
        DynamicObject info = newObject("bd_materialinventoryinfo");
        info.set("masterid", master);
        info.set("enablelot", true);
        return save(info);
    }

    /** A bill whose lines are pairs of material and lot number. */
    private static DynamicObject bill(String billno, DynamicObject org, DynamicObject user, Object... lines) {
        DynamicObject bill = newObject(BILL);
        bill.set("billno", billno);
        bill.set("org", org);
        bill.set("creator", user);
        bill.set("bizdate", new Date());
        // Arguments are read in pairs, so (steel, "LOT-A", glue, "LOT-B") gives two entry rows,
        // and each row gets the current time as its in-stock date.
        for (int i = 0; i < lines.length; i += 2) {
            DynamicObject entry = bill.getDynamicObjectCollection("billentry").addNew();
            entry.set("material", lines[i]);
            entry.set("lotnumber", lines[i + 1]);
            entry.set("instockdate", new Date());
        }
        return save(bill);
    }

    /**
     * The org join is a left join, so lots with no current org are still printed, with currentorg
     * shown as null.
     */
    private static void printLots(String title) {
        print(title + ": lots", "select l.fid, l.fnumber, l.flotstatus, m.fnumber as material, o.fnumber as currentorg"
                + " from t_bd_lot l join t_bd_material m on m.fid = l.fmaterialid"
                + " left join t_org_org o on o.fid = l.fcurrentorgid order by l.fnumber, m.fnumber");
    }

    private static void print(String title, String sql) {
        System.out.println(title + ":");
        // try-with-resources closes the DataSet; the column names come from the row metadata, so
        // any query prints as "col=value" pairs without a column list.
        try (DataSet rows = DB.queryDataSet("example", DBRoute.basedata, sql)) {
            String[] columns = rows.getRowMeta().getFieldNames();
            for (Row row : rows) {
                List<String> values = new ArrayList<>();
                for (String column : columns) {
                    values.add(column + "=" + row.get(column));
                }
                System.out.println("  " + String.join(", ", values));
            }
        }
    }
}
