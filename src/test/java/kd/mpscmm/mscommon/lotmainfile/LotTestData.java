/*
 * Test fixtures that rebuild what the lot tests need. reset loads the entity types, deletes every
 * lot, track, config, parameter, range and sample bill row, drops index and constraints that tests
 * may add, and saves INV0003 as enabled. Each builder saves at once through SaveServiceHelper, so
 * the objects it returns already have ids. rows turns a query into comma-joined strings for short
 * assertions.
 */
package kd.mpscmm.mscommon.lotmainfile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * What the host holds for the tests: parameters, orgs, materials, configs and sample bills, saved
 * as the host saves them. Every test starts from empty lot, track, config and bill tables.
 */
public class LotTestData {
    public static final String BILL = "im_lotsamplebill";

    public static void reset() {
        // Entity types are loaded into the metadata cache before the raw table deletes below.
        EntityMetadataCache.getDataEntityType(BILL);
        for (String entity : new String[] {"msmod_lotbillconf", "bd_lot", "bd_lotmovetrack", "sbs_scmcapplevelparam",
                "msmod_lotmfunirangeconf"}) {
            EntityMetadataCache.getDataEntityType(entity);
        }
        // The deletes are raw SQL, so every entry and sub-entry table is listed by name next to
        // its header table.
        for (String table : new String[] {"t_msmod_lotbillconf", "t_msmod_lotmainfentry", "t_msmod_lottrackentry",
                "t_msmod_lotmfreturnentry", "t_bd_lot", "t_bd_lotmovetrack", "t_sbs_scmcapplevelparam",
                "t_msmod_lotmfunirangeconf", "t_im_lotsamplebill", "t_im_lotsamplebillentry", "t_im_lotsamplebillsubentry"}) {
            DB.execute(DBRoute.basedata, "delete from " + table);
        }
        // IF EXISTS lets reset run whether or not a previous test created the unique index or the
        // CK_TEST constraints.
        DB.execute(DBRoute.basedata, "DROP INDEX IF EXISTS IDX_BD_LOT_UNIQUE");
        DB.execute(DBRoute.basedata, "ALTER TABLE t_bd_lot DROP CONSTRAINT IF EXISTS CK_TEST");
        DB.execute(DBRoute.basedata, "ALTER TABLE t_bd_lotmovetrack DROP CONSTRAINT IF EXISTS CK_TEST");
        // Every test therefore starts with INV0003 enabled.
        param("INV0003", true);
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }

    public static DynamicObject named(String entity, String number) {
        DynamicObject object = newObject(entity);
        object.set("number", number);
        object.set("name", number);
        return save(object);
    }

    /**
     * Each call saves a new parameter row; it does not update an earlier row with the same number.
     */
    public static void param(String number, boolean enable) {
        DynamicObject param = named("sbs_scmcapplevelparam", number);
        param.set("enable", enable);
        save(param);
    }

    public static void range(int uniquerange) {
        // Unlike param, range clears the table first, so only one uniqueness range row remains.
        DB.execute(DBRoute.basedata, "delete from t_msmod_lotmfunirangeconf");
        DynamicObject range = newObject("msmod_lotmfunirangeconf");
        range.set("uniquerange", uniquerange);
        save(range);
    }

    /** A lot-enabled (or not) inventory material with its own material master. */
    public static DynamicObject material(String number, boolean enablelot) {
        DynamicObject master = named("bd_material", number);
        // The master points to itself through masterid; the inventory info returned below is what
        // bills use as their material.
        master.set("masterid", master);
        save(master);
        DynamicObject info = newObject("bd_materialinventoryinfo");
        info.set("masterid", master);
        info.set("enablelot", enablelot);
        return save(info);
    }

    /**
     * An enabled config of the sample bill's entry: lot number, material, create org, creator and
     * in-stock date mapped, plus the extra rows {target, source, update condition}, and the org as
     * the move track's business org.
     */
    public static DynamicObject config(String number, DynamicObject fileType, boolean genlot, String... extra) {
        DynamicObject cfg = named("msmod_lotbillconf", number);
        cfg.set("srcbillobj", BILL);
        cfg.set("srcbillentry", "billentry");
        cfg.set("lotidfield", "billentry.lot");
        cfg.set("lotnumberfield", "billentry.lotnumber");
        cfg.set("enable", true);
        cfg.set("genlot", genlot);
        cfg.set("movedirection", "A");
        cfg.set("masterfiletype", fileType);
        // Flat triples of {target, source, update condition}, all five base rows with condition
        // "1"; extra ("remark", "billentry.entryremark", "2") would add a sixth row.
        String[] rows = {"number", "billentry.lotnumber", "1", "material", "billentry.material", "1", "createorg", "org",
                "1", "creator", "creator", "1", "instockdate", "billentry.instockdate", "1"};
        List<String> all = new ArrayList<>(List.of(rows));
        all.addAll(List.of(extra));
        for (int i = 0; i < all.size(); i += 3) {
            DynamicObject row = cfg.getDynamicObjectCollection("mainfentry").addNew();
            row.set("mainfcol", all.get(i));
            row.set("mainfsrcbillcol", all.get(i + 1));
            row.set("updateconditon", all.get(i + 2));
        }
        // One move track row fills srcbizorg from the bill header's org.
        DynamicObject track = cfg.getDynamicObjectCollection("trackentry").addNew();
        track.set("trackcol", "srcbizorg");
        track.set("tracksrcbillcol", "org");
        return save(cfg);
    }

    /** A saved sample bill; each line is {material, lot number, entry remark, quantity}. */
    public static DynamicObject bill(String billno, DynamicObject org, DynamicObject user, Object[]... lines) {
        DynamicObject bill = newObject(BILL);
        bill.set("billno", billno);
        bill.set("org", org);
        bill.set("creator", user);
        // A line {steel, "LOT-A"} leaves remark and qty null; only lines of length three or more
        // set the remark.
        for (Object[] line : lines) {
            DynamicObject entry = bill.getDynamicObjectCollection("billentry").addNew();
            entry.set("material", line[0]);
            entry.set("lotnumber", line[1]);
            entry.set("entryremark", line.length > 2 ? line[2] : null);
            entry.set("qty", line.length > 3 ? line[3] : null);
            // A fixed instant gives every line the same in-stock date on every run, so lots built
            // from it compare equal.
            entry.set("instockdate", new Date(1700000000000L));
        }
        return save(bill);
    }

    public static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadFromCache(new Object[] {id}, entity).get(id);
    }

    /** The rows of a query as "col=value" strings, for short assertions. */
    public static List<String> rows(String sql, String... columns) {
        List<String> rows = new ArrayList<>();
        // Values follow the order of the given columns, so columns ("fnumber", "fqty") on a row
        // LOT-A with 5 give "LOT-A,5".
        try (DataSet set = DB.queryDataSet("test", DBRoute.basedata, sql)) {
            for (Row row : set) {
                StringBuilder text = new StringBuilder();
                for (String column : columns) {
                    text.append(text.length() == 0 ? "" : ",").append(row.get(column));
                }
                rows.add(text.toString());
            }
        }
        return rows;
    }
}
