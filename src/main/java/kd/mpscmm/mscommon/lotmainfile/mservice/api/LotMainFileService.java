/*
 * Declares the lot main file operations that bills call: saving lots for an operation, building
 * lot filters by lot id or lot number, return parameter mapping, lot generation for a list of
 * bills or a single bill, lot handling for an operation, the switch and uniqueness readers, and
 * config lookup.
 */
package kd.mpscmm.mscommon.lotmainfile.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * 批号主档服务：单据操作时调用
 */
public interface LotMainFileService {

    Map<Integer, String> saveLotMainFileByBillOperate(String operate, DynamicObject bill, DynamicObjectCollection entry, String lotidField);

    QFilter getLotMainfFileFilter(DynamicObject bill, DynamicObject entry, String lotidField);

    QFilter getLotMainfFileFilterByLotnum(DynamicObject bill, DynamicObject entry, String lotnumField);

    Map<String, String> getReturnParamMapping(DynamicObject bill, DynamicObject entry, String lotidField);

    /**
     * The sample main reads the result as bill number, then "billentry.<seq>", then "lot", mapping
     * to the generated lot id.
     */
    Map<String, Map<String, Map<String, Long>>> genLotByOperate(String billtype, String operate, List<Long> billids);

    Map<String, Map<String, Map<String, Long>>> genLotBySingleOperate(String billtype, String operate, DynamicObject billobj);

    /**
     * Returns nothing; its effects can only be seen in the stored lots and move tracks, as the
     * sample main does by querying them.
     */
    void handleLotByOperate(String billtype, String operate, List<Long> billids);

    Boolean isUseLotMainFile();

    Integer getUnqctrl();

    Set<DynamicObject> getLotMainFileBillConfigByBillAndLotNum(String billtype, String entrytype, DynamicObject bill, String lotnumField);
}
