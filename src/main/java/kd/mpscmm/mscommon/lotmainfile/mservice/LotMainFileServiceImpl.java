/*
 * Implements the lot master-file service by checking caller arguments, finding lot service
 * configurations through LotMainFileConfigHelper and passing the matched configurations to
 * generator and operator classes. The save path checks the feature switch, requires a persisted
 * bill and rejects duplicate configurations per move direction. It then drops unusable entry rows
 * and generates master files, collecting per-row messages keyed by entry sequence. The query paths
 * build a QFilter from the first matching configuration. The operate paths generate on submit with
 * one retry, process audit per configuration and reverse on unaudit; within one call, the per-call
 * maps are shared by every configuration processed.
 */
package kd.mpscmm.mscommon.lotmainfile.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.lotmainfile.biz.LotMainFileGenerator;
import kd.mpscmm.mscommon.lotmainfile.biz.LotMainFileOperateGenerator;
import kd.mpscmm.mscommon.lotmainfile.biz.LotMainFileOperator;
import kd.mpscmm.mscommon.lotmainfile.biz.LotMainFileUnhandleOperator;
import kd.mpscmm.mscommon.lotmainfile.helper.LotMainFileConfigHelper;
import kd.mpscmm.mscommon.lotmainfile.mservice.api.LotMainFileService;

public class LotMainFileServiceImpl implements LotMainFileService {

    private static final Log logger = LogFactory.getLog(LotMainFileServiceImpl.class);

    @Override
    public Map<Integer, String> saveLotMainFileByBillOperate(String operate, DynamicObject bill, DynamicObjectCollection entry, String lotidField) {
        // Keys are entry "seq" values and values are messages; the map is returned empty when the
        // lot master-file feature is off.
        Map<Integer, String> msgMap = new HashMap<>(10);
        // Runs before the feature switch is read, so missing arguments throw even when lot master
        // files are disabled.
        checkParams(operate, bill, entry, lotidField);
        boolean isUseLotMainFile = LotMainFileConfigHelper.isUseLotMainFile();
        if (isUseLotMainFile) {
            // Throws unless the bill has a non-zero primary key and was loaded from the database,
            // so nothing is generated for an unsaved bill.
            checkSaveBill(bill);
            String billtype = bill.getDataEntityType().getName();
            String entryType = entry.getDynamicObjectType().getName();
            Set<DynamicObject> cfgDynamicObject = LotMainFileConfigHelper.getLotMainFileBillConfigByBillAndLotId(billtype, entryType, bill, lotidField);
            // Allows at most one inbound ("A") configuration and at most one of any other
            // direction among the matches.
            checkDuplicate(cfgDynamicObject);
            for (DynamicObject cfg : cfgDynamicObject) {
                Boolean genlot = cfg.getBoolean("genlot");
                // Created fresh per configuration so rows excluded for one configuration are not
                // excluded for the next.
                Set<Long> removeEntryIdsSet = new HashSet<>(10);
                if (genlot) {
                    // Must run before build: it fills removeEntryIdsSet and adds error messages
                    // that the generator receives through the same set and msgMap.
                    checkUniqueRange(bill, entry, msgMap, cfg, removeEntryIdsSet);
                    LotMainFileGenerator.build(cfg, bill, entry, removeEntryIdsSet).saveLotMainFileExec(msgMap);
                }
            }
        }

        return msgMap;
    }

    @SuppressWarnings("AlibabaAvoidManuallyCreateThread")
    @Override
    public QFilter getLotMainfFileFilter(DynamicObject bill, DynamicObject entry, String lotidField) {
        return getLotMainfFileFilterInner(bill, entry, lotidField, false);
    }

    @SuppressWarnings("AlibabaAvoidManuallyCreateThread")
    @Override
    public QFilter getLotMainfFileFilterByLotnum(DynamicObject bill, DynamicObject entry, String lotnumField) {
        return getLotMainfFileFilterInner(bill, entry, lotnumField, true);
    }


    /**
     * Returns null when an argument is null or empty or when no configuration matches. When
     * organisation isolation applies but the row has no organisation, it returns a filter that can
     * never match. isUseLotnum only chooses whether lotField is looked up as a lot-number field or
     * a lot-id field.
     */
    private QFilter getLotMainfFileFilterInner(DynamicObject bill, DynamicObject entry, String lotField, boolean isUseLotnum) {
        if (lotField == null || lotField.isEmpty() || bill == null || entry == null) {
            return null;
        }
        String billtype = bill.getDataEntityType().getName();
        String entryType = entry.getDynamicObjectType().getName();
        Set<DynamicObject> cfgs = null;
        if (isUseLotnum) {
            //按照批号字段查找配置
            cfgs = LotMainFileConfigHelper.getLotMainFileBillConfigByBillAndLotNum(billtype, entryType, bill, lotField);
        } else {
            //按照批号ID字段查找配置
            cfgs = LotMainFileConfigHelper.getLotMainFileBillConfigByBillAndLotId(billtype, entryType, bill, lotField);
        }

        if (cfgs.size() > 0) {
            // Only the first configuration the set yields is used; any further matches are ignored
            // here.
            DynamicObject cfg = new ArrayList<>(cfgs).get(0);
            LinkedHashMap<String, String> conditionMaps = LotMainFileConfigHelper.getReturnConditonMaps(cfg, "selectcondition");
            String materialcol = LotMainFileConfigHelper.getParamField(cfg, "material");
            String orgCol = LotMainFileConfigHelper.getParamField(cfg, "createorg");
            DynamicObject material = (DynamicObject) LotMainFileConfigHelper.getDynamicVal(bill, entry, materialcol, false);

            // Stays null when the bill has no material, which still adds a material = null
            // condition.
            Long materialmasterid = null;
            if (material != null) {
                // Filters on the material's master id, not on the id of the bill's material
                // object.
                materialmasterid = material.getDynamicObject("masterid").getLong("id");
            }
            QFilter filter = new QFilter("material", "=", materialmasterid);
            // Each key is a master-file field and each value a bill or entry field path; null
            // values and blank strings are skipped, so an unfilled field does not narrow the
            // filter.
            if (conditionMaps.size() > 0) {
                for (Map.Entry<String, String> condition : conditionMaps.entrySet()) {
                    Object conditionVal = LotMainFileConfigHelper.getDynamicVal(bill, entry, condition.getValue(), true);
                    if (conditionVal != null) {
                        if ((conditionVal instanceof String) && StringUtils.isBlank((String) conditionVal)) {
                            continue;
                        }
                        filter.and(condition.getKey(),"=", conditionVal);
                    }
                }
            }
            //增加批号档案类型的过滤条件
            Long masterfiletypeid = cfg.getDynamicObject("masterfiletype").getLong("id");
            filter.and("masterfiletype", "=", masterfiletypeid);

            // Organisation filtering is added only when an enabled row with this number exists in
            // the parameter table and the configuration names a create-org field.
            boolean isOrgIsolate = QueryServiceHelper.exists("sbs_scmcapplevelparam",
                    new QFilter("number", "=", "INV0011").and("enable", "=", true).toArray());
            if (isOrgIsolate && StringUtils.isNotBlank(orgCol)) {
                MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billtype);
                // Only the last segment of a dotted path is used as the property name, e.g.
                // "entry.org" becomes "org".
                String[] split = orgCol.split("\\.");
                String eOrgCol = split[split.length - 1];
                IDataEntityProperty prop = mainEntityType.findProperty(eOrgCol);
                if (prop != null) {
                    IDataEntityType parent = prop.getParent();
                    DynamicObject org = null;
                    // A property owned by an entry type is read from the entry row by name;
                    // otherwise it is read from the bill header by property.
                    if (parent instanceof EntryType) {
                        org = entry.getDynamicObject(eOrgCol);
                    } else {
                        org = bill.getDynamicObject(prop);
                    }
                    if (org == null) {
                        // Returns a condition that matches no rows, so an empty organisation finds
                        // no master file instead of dropping the organisation condition.
                        return new QFilter("1", "!=", 1);
                    }
                    // If the property is not found in the bill metadata, no organisation condition
                    // is added at all.
                    filter.and("currentorgid", "=", org.getPkValue());
                }
            }
            return filter;
        } else {
            return null;
        }
    }

    @Override
    public Map<String, String> getReturnParamMapping(DynamicObject bill, DynamicObject entry, String lotidField) {
        // Unlike the filter methods, this returns an empty map rather than null on bad arguments
        // or no match; LinkedHashMap keeps the configured order.
        Map<String, String> returnBillMaps = new LinkedHashMap<>(10);
        if (lotidField == null || lotidField.isEmpty() || bill == null || entry == null) {
            return returnBillMaps;
        }
        String billtype = bill.getDataEntityType().getName();
        String entryType = entry.getDynamicObjectType().getName();
        Set<DynamicObject> cfgDynamicObject = LotMainFileConfigHelper.getLotMainFileBillConfigByBillAndLotId(billtype, entryType, bill, lotidField);
        if (cfgDynamicObject.size() > 0) {
            List<DynamicObject> listCfgDynamicObject = new ArrayList<>(cfgDynamicObject);
            // As with the filter methods, only the first configuration the set yields supplies the
            // mapping.
            returnBillMaps = LotMainFileConfigHelper.getReturnConditonMaps(listCfgDynamicObject.get(0), "returnbill");
        }
        return returnBillMaps;
    }


    private void checkSaveBill(DynamicObject bill) {
        boolean isFromDataBase = bill.getDataEntityState().getFromDatabase();
        Object pkValue = bill.getPkValue();
        if (pkValue != null && !pkValue.equals(0L) && isFromDataBase) {
            return;
        }
        throw new KDBizException(ResManager.loadKDString("当前单据未保存，无法添加批号主档，请先保存单据。",
                "CanNotHandleLotMainFileBillNotSave", "mpscmm-mscommon-lotmainfile"));
    }

    private void checkDuplicate(Set<DynamicObject> cfgDynamicObject) {

        // Any movedirection other than "A", null included, counts as outbound. E.g. C1(A) and
        // C2(A) throws listing [C1, C2], while C1(A) and C2(B) passes.
        List<String> inMovedirection = new ArrayList<>(2);
        List<String> outMovedirection = new ArrayList<>(2);
        for (DynamicObject cfg : cfgDynamicObject) {
            String movedirection = cfg.getString("movedirection");
            if ("A".equals(movedirection)) {
                inMovedirection.add(cfg.getString("number"));
            } else {
                outMovedirection.add(cfg.getString("number"));
            }

        }
        if (inMovedirection.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("同时匹配了多个批号服务配置，批号服务配置编码为：%s。",
                    "CfgDynamicObjectRepeat", "mpscmm-mscommon-lotmainfile", inMovedirection.toString()));
        }

        if (outMovedirection.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("同时匹配了多个批号服务配置，批号服务配置编码为：%s。",
                    "CfgDynamicObjectRepeat", "mpscmm-mscommon-lotmainfile", outMovedirection.toString()));
        }

    }


    /**
     * Adds an entry row's id to removeEntryIdsSet when organisation or material is missing, when
     * an inventory-info material has lots disabled or when the lot number is empty. Only the first
     * case records a message.
     */
    private void checkUniqueRange(DynamicObject bill, DynamicObjectCollection entry, Map<Integer, String> msgMap, DynamicObject cfg, Set<Long> removeEntryIdsSet) {
        String orgField = LotMainFileConfigHelper.getParamField(cfg, "createorg");
        String materialField = LotMainFileConfigHelper.getParamField(cfg, "material");
        String lotnumberField = LotMainFileConfigHelper.getParamField(cfg, "number");
        for (DynamicObject entryObj : entry) {
            // The organisation value is cast to Long, so the helper must return an id for this
            // path.
            Long org = (Long) LotMainFileConfigHelper.getDynamicVal(bill, entryObj, orgField, true);
            DynamicObject material = (DynamicObject) LotMainFileConfigHelper.getDynamicVal(bill, entryObj, materialField, false);
            if (org == null || material == null) {
                removeEntryIdsSet.add(entryObj.getLong("id"));
                // One message per row, prefixed "ERROR" and keyed by seq; a later put for the same
                // seq replaces it.
                msgMap.put(entryObj.getInt("seq"),
                        "ERROR" + String.format(ResManager.loadKDString("第%s行组织或物料为空。",
                                "LotMainFileServiceImpl_OrgOrMaterialIsNull", "mpscmm-mscommon-lotmainfile")
                                , entryObj.getInt("seq")));
            } else {
                String materialtype = material.getDataEntityType().getName();
                // The enablelot check applies only to materials of this type; others go straight
                // to the lot-number check.
                if (materialtype.equals("bd_materialinventoryinfo")) {
                    boolean enableLot = material.getBoolean("enablelot");
                    if (!enableLot) {
                        removeEntryIdsSet.add(entryObj.getLong("id"));
                        continue;
                    }
                }
                String lotnumber = (String) LotMainFileConfigHelper.getDynamicVal(bill, entryObj, lotnumberField, false);
                if (StringUtils.isEmpty(lotnumber)) {
                    removeEntryIdsSet.add(entryObj.getLong("id"));
                }
            }
        }
    }


    @Override
    @SuppressWarnings("AlibabaAvoidManuallyCreateThread")
    public Map<String, Map<String, Map<String, Long>>> genLotByOperate(String billtype, String operate, List<Long> billids) {
        // Arguments are checked before the operation is tested, so even non-submit calls need a
        // bill type, ids and an operation.
        checkParams(billtype, billids, operate);
        Map<String, Map<String, Map<String, Long>>> allLotMatchMap;
        // Only "submit" generates; any other operation returns an immutable empty map.
        if ("submit".equals(operate)) {
            // 按配置启动批号服务
            Collection<DynamicObject> cfgs = LotMainFileConfigHelper.getLotMainFileBillConfig(billtype, true);
            Map<String, Set<String>> billCfgsMap = LotMainFileConfigHelper.getBillCfgsMatchMap(billtype, cfgs, billids);
            for (Map.Entry<String, Set<String>> billCfgsEntry : billCfgsMap.entrySet()) {
                Set<String> cfgSet = billCfgsEntry.getValue();
                // More than one configuration number under one key means the bill matched
                // conflicting configurations, and the whole call throws before anything is
                // generated.
                if (cfgSet.size() > 1) {
                    throw new KDBizException(ResManager.loadKDString("同时匹配了多个批号服务配置，批号服务配置编码为：%s。",
                            "CfgDynamicObjectRepeat", "mpscmm-mscommon-lotmainfile", cfgSet.toString()));
                }
            }
                // On any exception the generation runs once more from fresh maps; the first
                // exception is logged only as a message, and a failure on the second attempt
                // propagates to the caller.
                try {
                    allLotMatchMap = callGenLotMainFileExec(billids, operate, cfgs);
                } catch (Exception e) {
                    //首次生成失败时再重试一次
                    logger.info("genLotByOperate first time error");
                    allLotMatchMap = callGenLotMainFileExec(billids, operate, cfgs);
                }

        } else {
            allLotMatchMap = Collections.emptyMap();
        }
        return allLotMatchMap;
    }

    /**
     * Fresh maps per call keep a retry from reusing partial state from a failed attempt.
     * hasHandleBillMap and allLotnumMap are shared across configurations within one pass, so later
     * configurations see what earlier ones recorded. Every configuration for the bill type is
     * passed, not only those counted in billCfgsMap.
     */
    private Map<String, Map<String, Map<String, Long>>> callGenLotMainFileExec(List<Long> billids, String operate, Collection<DynamicObject> cfgs) {
        Map<String, Map<String, Map<String, Long>>> allLotMatchMap = new HashMap<>(billids.size());
        Map<String, Set<Long>> hasHandleBillMap = new HashMap<>(2);
        Map<String, Map<String, Long>> allLotnumMap = new HashMap<>();
        for (DynamicObject cfg : cfgs) {
            LotMainFileOperateGenerator.build(cfg, billids, operate, hasHandleBillMap).genLotMainFileExec(allLotnumMap, allLotMatchMap);
        }
        return allLotMatchMap;
    }

    @Override
    public Map<String, Map<String, Map<String, Long>>> genLotBySingleOperate(String billtype, String operate, DynamicObject billobj) {
        Map<String, Map<String, Map<String, Long>>> allLotMatchMap;
        if ("submit".equals(operate)) {
            Collection<DynamicObject> cfgs = LotMainFileConfigHelper.getLotMainFileBillConfig(billtype, true);
            Map<String, Set<String>> billCfgsMap = new HashMap<>(2);
            Set<DynamicObject> matchCfgs = new HashSet<>(cfgs.size());
            for (DynamicObject cfg : cfgs) {
                boolean isHandle = LotMainFileConfigHelper.isDynamicObjectMatchCfg(billtype, billobj, cfg);
                if (isHandle) {
                    // Key joins lot id field and direction, e.g. "lotid" and "A" give "lotid-A";
                    // two matching configurations with the same key cause the exception below.
                    String identkey = new StringBuilder(cfg.getString("lotidfield")).append('-')
                            .append(cfg.getString("movedirection")).toString();
                    // getOrDefault returns a new set when the key is absent, so the put below is
                    // needed to store that set.
                    Set<String> cfgSet = billCfgsMap.getOrDefault(identkey, new HashSet<>(3));
                    cfgSet.add(cfg.getString("number"));
                    if (!billCfgsMap.containsKey(identkey)) {
                        billCfgsMap.put(identkey, cfgSet);
                    }
                    //匹配上的配置
                    matchCfgs.add(cfg);
                }
            }

            for (Map.Entry<String, Set<String>> billCfgsEntry : billCfgsMap.entrySet()) {
                Set<String> cfgSet = billCfgsEntry.getValue();
                if (cfgSet.size() > 1) {
                    throw new KDBizException(ResManager.loadKDString("同时匹配了多个批号服务配置，批号服务配置编码为：%s。",
                            "CfgDynamicObjectRepeat", "mpscmm-mscommon-lotmainfile", cfgSet.toString()));
                }
            }

            // Same single retry as the batch path: any exception triggers one more attempt from
            // fresh maps.
            try {
                allLotMatchMap = callSingleGenLotMainFileExec(billobj, operate, matchCfgs);
            } catch (Exception e) {
                // 首次生成失败时再重试一次
                logger.info("genLotBySingleOperate first time error");
                allLotMatchMap = callSingleGenLotMainFileExec(billobj, operate, matchCfgs);
            }

        } else {
            allLotMatchMap = Collections.emptyMap();
        }
        return allLotMatchMap;
    }

    private Map<String, Map<String, Map<String, Long>>> callSingleGenLotMainFileExec(DynamicObject billobj, String operate,
                                                                                     Set<DynamicObject> matchCfgs) {
        // Mirrors callGenLotMainFileExec for one in-memory bill; hasHandleBillMap and allLotnumMap
        // are again shared across the matched configurations of one attempt.
        Map<String, Map<String, Map<String, Long>>> allLotMatchMap = new HashMap<>(1);
        Map<String, Set<Long>> hasHandleBillMap = new HashMap<>(2);
        Map<String, Map<String, Long>> allLotnumMap = new HashMap<>();
        for (DynamicObject cfg : matchCfgs) {
            LotMainFileOperateGenerator.buildBySingleDynamicObject(cfg, billobj, operate, hasHandleBillMap).genLotMainFileExec(allLotnumMap, allLotMatchMap);
        }
        return allLotMatchMap;
    }

    @SuppressWarnings("AlibabaAvoidManuallyCreateThread")
    @Override
    public void handleLotByOperate(String billtype, String operate, List<Long> billids) {
        checkParams(billtype, billids, operate);
        // On audit, every configuration for the bill type runs in turn with one shared
        // hasHandleBillMap. Unaudit uses one unhandle operator for the bill type without
        // configurations, and any other operation does nothing.
        if ("audit".equals(operate)) {
            Collection<DynamicObject> cfgs = LotMainFileConfigHelper.getLotMainFileBillConfig(billtype, false);
            Map<String, Set<Long>> hasHandleBillMap = new HashMap<>(2);
            for (DynamicObject cfg : cfgs) {
                LotMainFileOperator.build(cfg, billids, operate, hasHandleBillMap).operateExec();
            }
        } else if ("unaudit".equals(operate)) {
            LotMainFileUnhandleOperator.build(billtype, billids, operate).operateExec();
        }
    }

    @Override
    public Boolean isUseLotMainFile() {
        return LotMainFileConfigHelper.isUseLotMainFile() ;
    }

    @Override
    public Integer getUnqctrl() {
        return LotMainFileConfigHelper.getUnqctrl();
    }

    @Override
    public Set<DynamicObject> getLotMainFileBillConfigByBillAndLotNum(String billtype, String entrytype, DynamicObject bill, String lotnumField) {
        // Thin delegation; the returned set comes straight from the helper.
        return LotMainFileConfigHelper.getLotMainFileBillConfigByBillAndLotNum(billtype, entrytype, bill, lotnumField);
    }

    private void checkParams(String billType, List<Long> billIds, String operate) {
        // Empty strings count as missing, as well as null and an empty id list.
        if (billType != null && !billType.isEmpty() && billIds != null && !billIds.isEmpty()
                && operate != null && !operate.isEmpty()) {
            return;
        }
        throw new KDBizException(ResManager.loadKDString("调用参数不能为空。",
                "LotMainFileServiceParamEmpty", "mpscmm-mscommon-lotmainfile"));
    }

    /**
     * An empty entry collection passes; only null is rejected for bill and entry, while empty
     * strings are rejected for the lot id field and the operation.
     */
    private void checkParams(String operate, DynamicObject bill, DynamicObjectCollection entry, String lotidField) {

        if ((lotidField != null && !lotidField.isEmpty())
                && bill != null && entry != null
                && (operate != null && !operate.isEmpty())) {
            return;
        }
        throw new KDBizException(ResManager.loadKDString("调用参数不能为空。",
                "LotMainFileServiceParamEmpty", "mpscmm-mscommon-lotmainfile"));
    }

}
