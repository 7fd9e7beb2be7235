/*
 * Tests LotMainFileServiceImpl against a database seeded by the shared test data. The tests cover
 * lot generation on submit (batch and single bill), per-entry saving with error messages, audit
 * and unaudit handling of lot status and move tracks, and lot query filters, return mappings,
 * config lookup and system parameters. Each test resets the data and sets uniqueness range 1
 * unless it sets another one. Generation results are nested maps keyed by bill number, then by
 * entry path such as "billentry.2", then by the lot id field name, with the lot id as the value.
 * The submitAndWriteBack helper copies those ids onto the bill entries, as audit and unaudit need.
 */
package kd.mpscmm.mscommon.lotmainfile.mservice;

import static kd.mpscmm.mscommon.lotmainfile.LotTestData.BILL;
import static kd.mpscmm.mscommon.lotmainfile.LotTestData.bill;
import static kd.mpscmm.mscommon.lotmainfile.LotTestData.config;
import static kd.mpscmm.mscommon.lotmainfile.LotTestData.load;
import static kd.mpscmm.mscommon.lotmainfile.LotTestData.material;
import static kd.mpscmm.mscommon.lotmainfile.LotTestData.named;
import static kd.mpscmm.mscommon.lotmainfile.LotTestData.newObject;
import static kd.mpscmm.mscommon.lotmainfile.LotTestData.param;
import static kd.mpscmm.mscommon.lotmainfile.LotTestData.range;
import static kd.mpscmm.mscommon.lotmainfile.LotTestData.rows;
import static kd.mpscmm.mscommon.lotmainfile.LotTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.lotmainfile.LotTestData;

class LotMainFileServiceImplTest {
    /**
     * One service instance serves every test. Its state comes from the database, which is reset
     * before each test.
     */
    private final LotMainFileServiceImpl service = new LotMainFileServiceImpl();
    private DynamicObject org1;
    private DynamicObject org2;
    private DynamicObject user;
    private DynamicObject mat1;
    private DynamicObject mat2;
    private DynamicObject fileType;

    @BeforeEach
    void seed() {
        LotTestData.reset();
        // Range 1 treats lots as duplicates by number alone, so entries with the same lot number
        // and different materials clash unless a test sets another range.
        range(1);
        org1 = named("bos_org", "ORG1");
        org2 = named("bos_org", "ORG2");
        user = named("bos_user", "U1");
        mat1 = material("M1", true);
        mat2 = material("M2", true);
        fileType = named("bd_lotmasterfiletype", "MFT");
    }

    private Map<String, Map<String, Map<String, Long>>> submit(DynamicObject... bills) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject bill : bills) {
            ids.add((Long) bill.getPkValue());
        }
        // Every bill in one call is submitted together, so one result map holds an entry for each
        // bill number.
        return service.genLotByOperate(BILL, "submit", ids);
    }

    /** Submits the bills and writes the returned lot ids back to their entries, as the bill's operation does. */
    private void submitAndWriteBack(DynamicObject... bills) {
        Map<String, Map<String, Map<String, Long>>> result = submit(bills);
        for (DynamicObject bill : bills) {
            DynamicObject loaded = load(BILL, bill.getPkValue());
            for (DynamicObject entry : loaded.getDynamicObjectCollection("billentry")) {
                // Entry keys are "billentry." plus the entry's seq, and the inner key is the last
                // segment of the lot id field, here "lot".
                entry.set("lot", result.get(loaded.getString("billno")).get("billentry." + entry.getInt("seq")).get("lot"));
            }
            save(loaded);
        }
    }

    private List<Long> ids(DynamicObject... bills) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject bill : bills) {
            ids.add((Long) bill.getPkValue());
        }
        return ids;
    }

    private Object master(DynamicObject material) {
        return material.getDynamicObject("masterid").getPkValue();
    }

    /**
     * Returns one comma-joined row per lot, sorted by number, so whole lot states can be compared
     * in a single assertion.
     */
    private List<String> lots() {
        return rows("select * from t_bd_lot order by fnumber", "fnumber", "flotstatus", "fmaterialid", "fcurrentorgid",
                "fremark", "fsourcebillid", "funitcost", "fsupplier");
    }

    @Test
    void submitCreatesLotsOncePerKeyAndReturnsThemPerEntry() {
        config("CFG1", fileType, true);
        DynamicObject bill = bill("B1", org1, user, new Object[] {mat1, "L1"}, new Object[] {mat1, "L2"},
                new Object[] {mat1, "L1"});

        Map<String, Map<String, Long>> entries = submit(bill).get("B1");

        Long l1 = entries.get("billentry.1").get("lot");
        // Entries 1 and 3 both carry L1 and receive the same id, so each distinct key creates only
        // one lot.
        assertEquals(l1, entries.get("billentry.3").get("lot"));
        // Columns shared by both lots: status B after submit, material master id, current org,
        // creator and file type.
        String common = ",B," + master(mat1) + "," + org1.getPkValue() + "," + user.getPkValue() + "," + fileType.getPkValue();
        assertEquals(List.of(l1 + ",L1" + common, entries.get("billentry.2").get("lot") + ",L2" + common),
                rows("select * from t_bd_lot order by fnumber", "fid", "fnumber", "flotstatus", "fmaterialid",
                        "fcurrentorgid", "fcreatorid", "fmasterfiletypeid"));
        // Lot L1 also takes the bill's org as its creating org and is stored enabled with status
        // C.
        assertEquals(List.of(org1.getPkValue() + ",1,C"), rows("select * from t_bd_lot where fnumber = 'L1'",
                "fcreateorgid", "fenable", "fstatus"));
    }

    @Test
    void submitReusesExistingLotsAndMarksAMaterialClash() {
        config("CFG1", fileType, true);
        Long l1 = submit(bill("B1", org1, user, new Object[] {mat1, "L1"})).get("B1").get("billentry.1").get("lot");

        Map<String, Map<String, Long>> entries = submit(bill("B2", org1, user, new Object[] {mat1, "L1"},
                new Object[] {mat2, "L1"})).get("B2");

        // A lot that already exists is reused rather than created again.
        assertEquals(l1, entries.get("billentry.1").get("lot"));
        // Under range 1, L1 with another material clashes with the existing L1; the entry gets -1
        // and no lot is created.
        assertEquals(-1L, entries.get("billentry.2").get("lot"));
        assertEquals(1, lots().size());
    }

    @Test
    void uniquenessRangeDecidesWhichEntriesShareALot() {
        config("CFG1", fileType, true);
        DynamicObject b1 = bill("B1", org1, user, new Object[] {mat1, "L1"}, new Object[] {mat2, "L1"});
        DynamicObject b2 = bill("B2", org2, user, new Object[] {mat1, "L1"}, new Object[] {mat2, "L1"});
        // Rows of {range, lots created, clashes} for two bills in different orgs, each with L1 on
        // two materials; for example, range 3 keys on number and org, so each org gets one lot and
        // each org's second material clashes, giving 2 and 2.
        int[][] expected = {{1, 1, 2}, {2, 2, 0}, {3, 2, 2}, {4, 4, 0}};
        for (int[] rangeLotsClashes : expected) {
            range(rangeLotsClashes[0]);
            // The range is set before the lots are cleared; each pass submits both bills again
            // against an empty lot table.
            DB.execute(DBRoute.basedata, "delete from t_bd_lot");
            int clashes = 0;
            for (Map<String, Map<String, Long>> entries : submit(b1, b2).values()) {
                for (Map<String, Long> entry : entries.values()) {
                    // Entries that return -1 are counted as clashes.
                    clashes += entry.get("lot") == -1L ? 1 : 0;
                }
            }
            assertEquals(rangeLotsClashes[1], lots().size(), "lots under range " + rangeLotsClashes[0]);
            assertEquals(rangeLotsClashes[2], clashes, "clashes under range " + rangeLotsClashes[0]);
        }
    }

    @Test
    void submitWithGenlotOffGivesZeroAndOtherOperationsOrMissingParametersDoNothing() {
        config("CFG0", fileType, false);
        DynamicObject bill = bill("B1", org1, user, new Object[] {mat1, "L1"});

        // When generation is switched off in the config, the entry still appears in the result,
        // with lot id 0.
        assertEquals(0L, submit(bill).get("B1").get("billentry.1").get("lot"));
        // Operations other than submit return an empty map and create nothing.
        assertEquals(Map.of(), service.genLotByOperate(BILL, "save", ids(bill)));
        assertEquals(Map.of(), service.genLotBySingleOperate(BILL, "save", bill));
        // An empty id list and an empty entity name are both rejected with KDBizException rather
        // than ignored.
        assertThrows(KDBizException.class, () -> service.genLotByOperate(BILL, "submit", List.of()));
        assertThrows(KDBizException.class, () -> service.handleLotByOperate("", "audit", ids(bill)));
        assertTrue(lots().isEmpty());
    }

    @Test
    void twoConfigsOfOneLotFieldAndDirectionRefuseToGenerate() {
        config("CFG1", fileType, true);
        config("CFG2", fileType, true);
        DynamicObject bill = bill("B1", org1, user, new Object[] {mat1, "L1"});

        // Two enabled configs for the same lot field and direction make batch and single submits
        // both throw before any lot is written.
        assertThrows(KDBizException.class, () -> submit(bill));
        assertThrows(KDBizException.class, () -> service.genLotBySingleOperate(BILL, "submit", bill));
        assertTrue(lots().isEmpty());
    }

    @Test
    void configsOfOneLotFieldHandleEachBillOnce() {
        config("CFG1", fileType, true);
        DynamicObject out = config("CFG2", fileType, true);
        // The second config uses direction B and takes its lot number from the entry remark.
        out.set("movedirection", "B");
        out.getDynamicObjectCollection("mainfentry").get(0).set("mainfsrcbillcol", "billentry.entryremark");
        save(out);

        Long lot = submit(bill("B1", org1, user, new Object[] {mat1, "L1", "R1"})).get("B1").get("billentry.1").get("lot");

        // Only one lot, numbered L1 rather than R1, exists afterward, so the direction-B config
        // does not add a second lot for the bill.
        assertEquals(List.of("L1"), rows("select fnumber from t_bd_lot where fid = " + lot, "fnumber"));
        assertEquals(1, lots().size());
    }

    @Test
    void configBillFilterSelectsTheBills() {
        DynamicObject cfg = config("CFG1", fileType, true);
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(new SimpleFilterRow("billno", "=", "B2"));
        // The bill filter is stored as a serialized FilterCondition that matches only bill B2.
        cfg.set("billfilter", SerializationUtils.toJsonString(condition));
        save(cfg);
        DynamicObject b1 = bill("B1", org1, user, new Object[] {mat1, "L1"});
        DynamicObject b2 = bill("B2", org1, user, new Object[] {mat1, "L2"});

        assertEquals(Set.of("B2"), submit(b1, b2).keySet());
        // A single submit of a bill the filter excludes returns an empty map.
        assertEquals(Map.of(), service.genLotBySingleOperate(BILL, "submit", b1));
    }

    @Test
    void subEntryLotsAreKeyedByParentAndEntrySeq() {
        DynamicObject cfg = config("CFG1", fileType, true);
        // Pointing the config at the sub-entry moves generation down one level, so each sub-entry
        // row gets its own lot.
        cfg.set("srcbillentry", "subentryentity");
        cfg.set("lotidfield", "billentry.subentryentity.sublot");
        String[] sources = {"billentry.subentryentity.sublotnumber", "billentry.subentryentity.submaterial", "org",
                "creator", "billentry.subentryentity.subinstockdate"};
        for (int i = 0; i < sources.length; i++) {
            // The config's first five mapping rows are repointed, in order, to the sources listed
            // above.
            cfg.getDynamicObjectCollection("mainfentry").get(i).set("mainfsrcbillcol", sources[i]);
        }
        save(cfg);
        DynamicObject bill = bill("B1", org1, user, new Object[] {mat1, "L0"});
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").get(0);
        for (String lotnumber : new String[] {"S1", "S2"}) {
            DynamicObject sub = entry.getDynamicObjectCollection("subentryentity").addNew();
            sub.set("submaterial", mat1);
            sub.set("sublotnumber", lotnumber);
        }
        save(bill);

        Map<String, Map<String, Long>> entries = submit(bill).get("B1");

        // Sub-entry keys chain the parent path and seq with the sub-entry name and seq; the parent
        // entry's own L0 number gets no key.
        assertEquals(Set.of("billentry.1.subentryentity.1", "billentry.1.subentryentity.2"), entries.keySet());
        assertEquals(List.of("S2"), rows("select fnumber from t_bd_lot where fid = "
                + entries.get("billentry.1.subentryentity.2").get("sublot"), "fnumber"));
    }

    @Test
    void singleSubmitGeneratesLotsForAnUnsavedBill() {
        config("CFG1", fileType, true);
        // The bill is never saved, so it has no primary key; genLotBySingleOperate still works
        // from the in-memory object.
        DynamicObject bill = newObject(BILL);
        bill.set("billno", "B9");
        bill.set("org", org1);
        bill.set("creator", user);
        for (String lotnumber : new String[] {"L9", "L8"}) {
            DynamicObject entry = bill.getDynamicObjectCollection("billentry").addNew();
            entry.set("material", mat1);
            entry.set("lotnumber", lotnumber);
        }

        Map<String, Map<String, Long>> entries = service.genLotBySingleOperate(BILL, "submit", bill).get("B9");

        assertEquals(List.of("L9"), rows("select fnumber from t_bd_lot where fid = " + entries.get("billentry.1").get("lot"),
                "fnumber"));
        assertEquals(2, lots().size());
    }

    @Test
    void saveCreatesLotsPerSeqAndReportsRowsItCannotHandle() {
        config("CFG1", fileType, true);
        // An existing LX lot for another material sets up a number clash for entry 4.
        DynamicObject held = named("bd_lot", "LX");
        held.set("material", master(mat2));
        held.set("masterfiletype", fileType);
        save(held);
        // Entry 2 has no material, entry 3 uses a third material created with false, entry 4
        // reuses LX and entry 5 has an empty lot number.
        DynamicObject bill = bill("B1", org1, user, new Object[] {mat1, "L1"}, new Object[] {null, "L2"},
                new Object[] {material("M3", false), "L3"}, new Object[] {mat1, "LX"}, new Object[] {mat1, ""});
        DynamicObject loaded = load(BILL, bill.getPkValue());

        Map<Integer, String> msgs = service.saveLotMainFileByBillOperate("save", loaded,
                loaded.getDynamicObjectCollection("billentry"), "billentry.lot");

        // Messages are keyed by entry seq; entries 3 and 5 get none, and the message for entry 1
        // is the new lot's id.
        assertEquals(new TreeSet<>(List.of(1, 2, 4)), new TreeSet<>(msgs.keySet()));
        assertEquals(List.of("L1"), rows("select fnumber from t_bd_lot where fid = " + msgs.get(1), "fnumber"));
        assertTrue(msgs.get(2).startsWith("ERROR"));
        // A clash with an existing lot number gets its own ERRORLOTNUMBERCLEAR prefix, while the
        // missing material gets a plain ERROR message.
        assertTrue(msgs.get(4).startsWith("ERRORLOTNUMBERCLEAR"));
    }

    @Test
    void saveRefusesAnUnsavedBillAndDuplicateConfigs() {
        config("CFG1", fileType, true);
        DynamicObject unsaved = newObject(BILL);
        // A bill without a primary key is refused with KDBizException.
        assertThrows(KDBizException.class, () -> service.saveLotMainFileByBillOperate("save", unsaved,
                unsaved.getDynamicObjectCollection("billentry"), "billentry.lot"));
        config("CFG2", fileType, true);
        DynamicObject loaded = load(BILL, bill("B1", org1, user, new Object[] {mat1, "L1"}).getPkValue());
        // Once a second matching config exists, saving a stored bill is refused as well.
        assertThrows(KDBizException.class, () -> service.saveLotMainFileByBillOperate("save", loaded,
                loaded.getDynamicObjectCollection("billentry"), "billentry.lot"));
    }

    @Test
    void auditActivatesLotsAndTracksTheBill() {
        // Extra mappings follow the pattern target field, bill source, flag: remark uses flag 1,
        // while source bill id, unit cost and supplier use flag 2.
        config("CFG1", fileType, true, "remark", "billentry.entryremark", "1", "sourcebillid", "id", "2",
                "unitcost", "billentry.qty", "2", "supplier", "billentry.entryremark", "2");
        DynamicObject bill = bill("B1", org1, user, new Object[] {mat1, "L1", "R1", new BigDecimal("3")},
                new Object[] {mat1, "L2", "R2", new BigDecimal("4")});
        submitAndWriteBack(bill);
        // Setting L1's flag-2 columns directly shows that audit keeps these values: L1 keeps 77, 5
        // and S0, while L2 takes its bill's id, quantity and remark.
        DB.execute(DBRoute.basedata, "update t_bd_lot set fsourcebillid = ?, funitcost = ?, fsupplier = ? where fnumber = ?",
                new Object[] {77L, new BigDecimal("5"), "S0", "L1"});

        service.handleLotByOperate(BILL, "audit", ids(bill));
        DynamicObject moved = load(BILL, bill.getPkValue());
        // Moving the bill to ORG2 and auditing again shows that a repeat audit moves each lot's
        // current org to the bill's new org.
        moved.set("org", org2);
        save(moved);
        service.handleLotByOperate(BILL, "audit", ids(bill));

        String org = "," + org2.getPkValue() + ",";
        assertEquals(List.of("L1,A," + master(mat1) + org + "R1,77,5.0000000000,S0",
                "L2,A," + master(mat1) + org + "R2," + bill.getPkValue() + ",4.0000000000,R2"), lots());
        // The in-stock date is compared as epoch milliseconds, so the Date subtype returned by the
        // query does not matter.
        assertEquals(List.of(new Date(1700000000000L).getTime()), List.of(((Date) QueryServiceHelper.query("bd_lot",
                "instockdate", new QFilter("number", "=", "L2").toArray()).get(0).get("instockdate")).getTime()));
        // Only two track rows exist after two audits, one per entry, both showing ORG2, so the
        // second audit does not add rows.
        assertEquals(List.of("A,B1,billentry,billentry.lot," + org2.getPkValue(), "A,B1,billentry,billentry.lot,"
                + org2.getPkValue()), rows("select t.*, b.fbillno from t_bd_lotmovetrack t join t_im_lotsamplebill b"
                + " on b.fid = t.fbillid", "fmovedirect", "fbillno", "fbillentrytype", "flotidfield", "fsrcbizorgid"));
    }

    @Test
    void unauditRefreshesLotsStillTrackedAndDisablesTheRest() {
        config("CFG1", fileType, true, "remark", "billentry.entryremark", "1");
        DynamicObject b1 = bill("B1", org1, user, new Object[] {mat1, "L1", "R1"});
        DynamicObject b2 = bill("B2", org2, user, new Object[] {mat1, "L1", "R2"});
        // Both bills use L1 with the same material, so under range 1 they share one lot.
        submitAndWriteBack(b1, b2);
        service.handleLotByOperate(BILL, "audit", ids(b1));
        service.handleLotByOperate(BILL, "audit", ids(b2));
        String l1 = "L1,A," + master(mat1) + ",";

        service.handleLotByOperate(BILL, "unaudit", ids(b2));
        // After B2 is unaudited, L1 stays active and is refreshed from B1, which still tracks it:
        // org ORG1 and remark R1, with source bill id, unit cost and supplier reading 0, 0E-10 and
        // null.
        assertEquals(List.of(l1 + org1.getPkValue() + ",R1,0,0E-10,null"), lots());
        assertEquals(List.of(String.valueOf(b1.getPkValue())), rows("select fbillid from t_bd_lotmovetrack", "fbillid"));

        service.handleLotByOperate(BILL, "unaudit", ids(b1));
        // With no bill tracking it any more, L1 goes to status B and every move track is gone.
        assertEquals(List.of("L1,B," + master(mat1) + "," + org1.getPkValue() + ",R1,0,0E-10,null"), lots());
        assertTrue(rows("select fid from t_bd_lotmovetrack", "fid").isEmpty());
    }

    @Test
    void auditOrUnauditThatTheDatabaseRefusesMidwayChangesNothing() {
        config("CFG1", fileType, true);
        DynamicObject bill = bill("B1", org1, user, new Object[] {mat1, "L1"});
        submitAndWriteBack(bill);
        List<String> submitted = lots();
        // The check makes any new track row fail, so audit breaks partway through.
        refuse("t_bd_lotmovetrack", "fmovedirect <> 'A'");
        assertThrows(IllegalStateException.class, () -> service.handleLotByOperate(BILL, "audit", ids(bill)));
        // The lots are unchanged after the failed audit, so the lot updates made before the
        // failure were rolled back.
        assertEquals(submitted, lots());
        refuse("t_bd_lotmovetrack", null);

        service.handleLotByOperate(BILL, "audit", ids(bill));
        // The check forbids status B, so the unaudit fails when it tries to disable the lot.
        refuse("t_bd_lot", "flotstatus <> 'B'");
        assertThrows(IllegalStateException.class, () -> service.handleLotByOperate(BILL, "unaudit", ids(bill)));
        // The track row deleted earlier in the same unaudit is still there.
        assertEquals(1, rows("select fid from t_bd_lotmovetrack", "fid").size());
    }

    /** Makes the database refuse the table's rows that fail the check, or accept them all again when it is null. */
    private void refuse(String table, String check) {
        // The constraint name is fixed, so each added check must be dropped before another one is
        // added.
        DB.execute(DBRoute.basedata, "ALTER TABLE " + table + (check == null ? " DROP CONSTRAINT CK_TEST"
                : " ADD CONSTRAINT CK_TEST CHECK (" + check + ")"));
    }

    @Test
    void lotFilterFindsTheEntryMaterialsLotsOfTheFileTypeConditionsAndOrg() {
        DynamicObject cfg = config("CFG1", fileType, true);
        DynamicObject cond = cfg.getDynamicObjectCollection("lotmfreturnentry").addNew();
        cond.set("lotmfreturncol", "supplier");
        cond.set("lotmfreturnsrcbillcol", "billentry.entryremark");
        // Marking the supplier mapping as a select condition makes the lot filter also require the
        // supplier to match the entry remark, S1.
        cond.set("selectcondition", true);
        save(cfg);
        // Only LA matches on material, file type, org and supplier; LB differs in org, LC in
        // material, LD in file type and LE in supplier.
        Object[][] lots = {{"LA", mat1, fileType, org1, "S1"}, {"LB", mat1, fileType, org2, "S1"},
                {"LC", mat2, fileType, org1, "S1"}, {"LD", mat1, named("bd_lotmasterfiletype", "MFT2"), org1, "S1"},
                {"LE", mat1, fileType, org1, "S2"}};
        for (Object[] values : lots) {
            DynamicObject lot = named("bd_lot", (String) values[0]);
            lot.set("material", master((DynamicObject) values[1]));
            lot.set("masterfiletype", values[2]);
            lot.set("currentorgid", values[3]);
            lot.set("supplier", values[4]);
            save(lot);
        }
        DynamicObject bill = load(BILL, bill("B1", org1, user, new Object[] {mat1, "", "S1"}).getPkValue());
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").get(0);

        // The lot-field filter keeps LB, which belongs to ORG2, so here the org does not narrow
        // the result.
        assertEquals(List.of("LA", "LB"), numbers(service.getLotMainfFileFilter(bill, entry, "billentry.lot")));
        param("INV0011", true);
        // With parameter INV0011 on, the lot-number filter also drops LB and leaves only the lot
        // of the bill's org.
        assertEquals(List.of("LA"), numbers(service.getLotMainfFileFilterByLotnum(bill, entry, "billentry.lotnumber")));
        bill.set("org", null);
        // Without an org on the bill, the filter matches no lot.
        assertEquals(List.of(), numbers(service.getLotMainfFileFilter(bill, entry, "billentry.lot")));
        // A lot field that no config names gets a null filter rather than an empty one.
        assertNull(service.getLotMainfFileFilter(bill, entry, "billentry.otherlot"));
    }

    private List<String> numbers(QFilter filter) {
        List<String> numbers = new ArrayList<>();
        QueryServiceHelper.query("bd_lot", "number", filter.toArray()).forEach(lot -> numbers.add(lot.getString("number")));
        // Sorting makes the comparison independent of query order.
        numbers.sort(null);
        return numbers;
    }

    @Test
    void returnMappingAndLotNumberConfigsFollowTheEnabledMatchingConfigs() {
        DynamicObject cfg = config("CFG1", fileType, true);
        // Mapping rows of {lot field, bill source, return flag}; "1" sets returnbill.
        String[][] rows = {{"supplier", "billentry.entryremark", "1"}, {"material", "billentry.material", "1"},
                {"model", "billentry.entryremark", "0"}};
        for (String[] values : rows) {
            DynamicObject row = cfg.getDynamicObjectCollection("lotmfreturnentry").addNew();
            row.set("lotmfreturncol", values[0]);
            row.set("lotmfreturnsrcbillcol", values[1]);
            row.set("returnbill", "1".equals(values[2]));
        }
        save(cfg);
        DynamicObject disabled = config("CFG2", fileType, true);
        disabled.set("enable", false);
        save(disabled);
        DynamicObject bill = load(BILL, bill("B1", org1, user, new Object[] {mat1, "L1"}).getPkValue());
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").get(0);

        // Only supplier comes back: model has returnbill off, and material is left out even though
        // its flag is on.
        assertEquals(Map.of("supplier", "billentry.entryremark"), service.getReturnParamMapping(bill, entry, "billentry.lot"));
        Set<DynamicObject> cfgs = service.getLotMainFileBillConfigByBillAndLotNum(BILL, "billentry", bill, "billentry.lotnumber");
        // The disabled CFG2 matches the same bill but is left out of the config lookup.
        assertEquals(List.of("CFG1"), cfgs.stream().map(c -> c.getString("number")).toList());
    }

    @Test
    void parametersTellWhetherLotFilesAreUsedAndTheUniquenessRange() {
        // The reset data enables lot files and sets range 1.
        assertTrue(service.isUseLotMainFile());
        assertEquals(1, service.getUnqctrl());
        DB.execute(DBRoute.basedata, "delete from t_sbs_scmcapplevelparam");
        DB.execute(DBRoute.basedata, "delete from t_msmod_lotmfunirangeconf");
        assertFalse(service.isUseLotMainFile());
        // With both parameter tables emptied, lot files are reported unused and the uniqueness
        // range falls back to 0.
        assertEquals(0, service.getUnqctrl());
        param("INV0003", false);
        // Setting INV0003 to false also reports lot files as unused.
        assertFalse(service.isUseLotMainFile());
    }
}
