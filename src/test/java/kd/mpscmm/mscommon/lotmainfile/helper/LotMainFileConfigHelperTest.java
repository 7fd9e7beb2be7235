/*
 * Tests the repair and index helpers for lot records: delRepeatLot merges lots that count as
 * duplicates under the configured uniqueness range, and buildUnqIndex creates a unique index that
 * enforces that range. Each test resets the shared test data, stores lots through the lot helper
 * and a move track through the track helper, and then checks the database tables directly. The
 * merge tests expect the surviving lot to take over bill entries and move tracks, and they expect
 * a merge the database refuses to leave the whole duplicate group untouched.
 */
package kd.mpscmm.mscommon.lotmainfile.helper;

import static kd.mpscmm.mscommon.lotmainfile.LotTestData.bill;
import static kd.mpscmm.mscommon.lotmainfile.LotTestData.config;
import static kd.mpscmm.mscommon.lotmainfile.LotTestData.material;
import static kd.mpscmm.mscommon.lotmainfile.LotTestData.named;
import static kd.mpscmm.mscommon.lotmainfile.LotTestData.newObject;
import static kd.mpscmm.mscommon.lotmainfile.LotTestData.range;
import static kd.mpscmm.mscommon.lotmainfile.LotTestData.rows;
import static kd.mpscmm.mscommon.lotmainfile.LotTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.mpscmm.mscommon.lotmainfile.LotTestData;

class LotMainFileConfigHelperTest {
    private DynamicObject org1;
    private DynamicObject org2;
    private DynamicObject mat1;
    private DynamicObject mat2;
    /**
     * Every lot made by the lot helper shares this file type, so duplicates can differ only in
     * number, material or creating org.
     */
    private DynamicObject fileType;

    @BeforeEach
    void seed() {
        LotTestData.reset();
        org1 = named("bos_org", "ORG1");
        org2 = named("bos_org", "ORG2");
        mat1 = material("M1", true);
        mat2 = material("M2", true);
        fileType = named("bd_lotmasterfiletype", "MFT");
    }

    private long lot(String number, DynamicObject material, DynamicObject org) {
        DynamicObject lot = newObject("bd_lot");
        lot.set("number", number);
        // The lot stores the material's master id rather than the material object, so uniqueness
        // by material is decided per master record.
        lot.set("material", material.getDynamicObject("masterid").getPkValue());
        lot.set("masterfiletype", fileType);
        lot.set("createorg", org);
        // The returned id is the new lot's key; the merge test expects the first lot created to
        // hold the smallest id.
        return (Long) save(lot).getPkValue();
    }

    private void track(long lot, DynamicObject bill, DynamicObject entry) {
        DynamicObject track = newObject("bd_lotmovetrack");
        track.set("lot", lot);
        track.set("billentity", LotTestData.BILL);
        track.set("billid", bill.getPkValue());
        track.set("billentrytype", "billentry");
        track.set("billentryid", entry.getPkValue());
        // The track names the bill, entry type, entry id and lot field, which lets a merge rewrite
        // both the track and the bill entry it points at.
        track.set("lotidfield", "billentry.lot");
        track.set("movedirect", "A");
        save(track);
    }

    @Test
    void delRepeatLotMergesDuplicatesIntoTheSmallestId() {
        range(1);
        config("CFG1", fileType, true);
        long first = lot("L1", mat1, org1);
        long second = lot("L1", mat1, org1);
        // A third copy of L1 checks that a group larger than two still ends up as one lot.
        lot("L1", mat1, org1);
        long other = lot("L2", mat1, org1);
        DynamicObject bill = bill("B1", org1, null, new Object[] {mat1, "L1"});
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").get(0);
        // The entry and the track both point at the second lot, so the assertions below show that
        // references move to the surviving, smallest id.
        entry.set("lot", second);
        save(bill);
        track(second, bill, entry);

        LotMainFileConfigHelper.delRepeatLot();

        assertEquals(List.of(first + ",L1", other + ",L2"), rows("select fid, fnumber from t_bd_lot order by fid", "fid", "fnumber"));
        assertEquals(List.of(String.valueOf(first)), rows("select flotid from t_bd_lotmovetrack", "flotid"));
        assertEquals(List.of(String.valueOf(first)), rows("select flotid from t_im_lotsamplebillentry", "flotid"));
    }

    @Test
    void delRepeatLotKeepsAGroupWhoseDeleteTheDatabaseRefuses() {
        range(1);
        config("CFG1", fileType, true);
        lot("L1", mat1, org1);
        long second = lot("L1", mat1, org1);
        DynamicObject bill = bill("B1", org1, null, new Object[] {mat1, "L1"});
        track(second, bill, bill.getDynamicObjectCollection("billentry").get(0));
        // A foreign key on the second lot makes its delete fail, which simulates a database
        // refusing the merge.
        DB.execute(DBRoute.basedata, "CREATE TABLE T_TEST_LOTREF (FLOTID BIGINT REFERENCES T_BD_LOT(FID))");
        DB.execute(DBRoute.basedata, "INSERT INTO T_TEST_LOTREF VALUES (?)", new Object[] {second});
        try {
            LotMainFileConfigHelper.delRepeatLot();
        } finally {
            DB.execute(DBRoute.basedata, "DROP TABLE T_TEST_LOTREF");
        }

        assertEquals(2, rows("select fid from t_bd_lot", "fid").size());
        // The track still points at the second lot, so the repointing is undone along with the
        // refused delete.
        assertEquals(List.of(String.valueOf(second)), rows("select flotid from t_bd_lotmovetrack", "flotid"));
    }

    @Test
    void uniquenessRangeDecidesWhichLotsAreDuplicates() {
        // Remaining counts for four L1 lots (two identical, one with another material, one with
        // another org): range 0 merges nothing, 1 merges by number alone, 2 by number and
        // material, 3 by number and org, 4 by all three.
        int[] remaining = {4, 1, 2, 2, 3};
        for (int unique = 0; unique <= 4; unique++) {
            // Clearing the table gives each range a fresh set of four lots.
            DB.execute(DBRoute.basedata, "delete from t_bd_lot");
            range(unique);
            lot("L1", mat1, org1);
            lot("L1", mat1, org1);
            lot("L1", mat2, org1);
            lot("L1", mat1, org2);

            LotMainFileConfigHelper.delRepeatLot();

            assertEquals(remaining[unique], rows("select fid from t_bd_lot", "fid").size(), "range " + unique);
        }
    }

    @Test
    void buildUnqIndexRefusesDuplicatesUnderTheRange() {
        range(1);
        lot("L1", mat1, org1);
        LotMainFileConfigHelper.buildUnqIndex();
        // The second call checks that building the index again when it already exists does not
        // fail.
        LotMainFileConfigHelper.buildUnqIndex();
        assertEquals("refused", insert("L1", mat2, org2));
        assertEquals("inserted", insert("L2", mat1, org1));
    }

    @Test
    void indexColumnsFollowTheRange() {
        // Per range, the outcome for inserting L1 with another material and with another org; for
        // example, range 2 keys on number and material, so another material is inserted but
        // another org is refused.
        String[][] expected = {{"inserted", "inserted"}, {"refused", "refused"}, {"inserted", "refused"},
                {"refused", "inserted"}, {"inserted", "inserted"}};
        for (int unique = 0; unique <= 4; unique++) {
            DB.execute(DBRoute.basedata, "delete from t_bd_lot");
            // The index is dropped each time so buildUnqIndex builds it again with the columns for
            // the new range; IF EXISTS covers the first pass.
            DB.execute(DBRoute.basedata, "DROP INDEX IF EXISTS IDX_BD_LOT_UNIQUE");
            range(unique);
            lot("L1", mat1, org1);
            LotMainFileConfigHelper.buildUnqIndex();
            assertEquals(expected[unique][0], insert("L1", mat2, org1), "other material, range " + unique);
            assertEquals(expected[unique][1], insert("L1", mat1, org2), "other org, range " + unique);
        }
    }

    /**
     * A save rejected by the unique index reaches this helper as an IllegalStateException, which
     * is reported as "refused".
     */
    private String insert(String number, DynamicObject material, DynamicObject org) {
        try {
            lot(number, material, org);
            return "inserted";
        } catch (IllegalStateException e) {
            return "refused";
        }
    }
}
