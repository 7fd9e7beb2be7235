package kd.mpscmm.mscommon.lotmainfile.mservice;

import static kd.mpscmm.mscommon.lotmainfile.LotTestData.BILL;
import static kd.mpscmm.mscommon.lotmainfile.LotTestData.bill;
import static kd.mpscmm.mscommon.lotmainfile.LotTestData.config;
import static kd.mpscmm.mscommon.lotmainfile.LotTestData.load;
import static kd.mpscmm.mscommon.lotmainfile.LotTestData.material;
import static kd.mpscmm.mscommon.lotmainfile.LotTestData.named;
import static kd.mpscmm.mscommon.lotmainfile.LotTestData.range;
import static kd.mpscmm.mscommon.lotmainfile.LotTestData.rows;
import static kd.mpscmm.mscommon.lotmainfile.LotTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.lotmainfile.LotTestData;

class LotMainFileServiceImplTest {
    private final LotMainFileServiceImpl service = new LotMainFileServiceImpl();
    private DynamicObject org1;
    private DynamicObject user;
    private DynamicObject mat1;
    private DynamicObject mat2;
    private DynamicObject fileType;

    @BeforeEach
    void seed() {
        LotTestData.reset();
        range(1);
        org1 = named("bos_org", "ORG1");
        user = named("bos_user", "U1");
        mat1 = material("M1", true);
        mat2 = material("M2", true);
        fileType = named("bd_lotmasterfiletype", "MFT");
    }

    @Test
    void submitCreatesLotsOncePerKeyAndReturnsThemPerEntry() {
        config("CFG1", fileType, true);
        DynamicObject bill = bill("B1", org1, user, new Object[] {mat1, "L1"}, new Object[] {mat1, "L2"},
                new Object[] {mat1, "L1"});

        Map<String, Map<String, Map<String, Long>>> result = service.genLotByOperate(BILL, "submit",
                List.of((Long) bill.getPkValue()));

        Map<String, Map<String, Long>> entries = result.get("B1");
        Long l1 = entries.get("billentry.1").get("lot");
        assertEquals(l1, entries.get("billentry.3").get("lot"));
        assertEquals(List.of(l1 + ",L1,B," + mat1.getDynamicObject("masterid").getPkValue() + "," + org1.getPkValue() + ","
                + org1.getPkValue() + "," + user.getPkValue() + "," + fileType.getPkValue(),
                entries.get("billentry.2").get("lot") + ",L2,B," + mat1.getDynamicObject("masterid").getPkValue() + ","
                        + org1.getPkValue() + "," + org1.getPkValue() + "," + user.getPkValue() + "," + fileType.getPkValue()),
                rows("select * from t_bd_lot order by fnumber", "fid", "fnumber", "flotstatus", "fmaterialid", "fcreateorgid",
                        "fcurrentorgid", "fcreatorid", "fmasterfiletypeid"));
    }
}
