/*
 * Reads the lot master file configuration and uses it to match business bills to rules, to map
 * bill fields to lot fields, and to keep lot records unique. Enabled bill rules are loaded from
 * the cache and sorted by one of two comparators: movement direction "B" first, or lot-generating
 * rules first, with ties broken by primary key. A rule's JSON bill filter is either evaluated as
 * an expression against one loaded bill or compiled into a QFilter for a query over many bill ids.
 * The uniqueness range from getUnqctrl drives both delRepeatLot, which merges duplicate lot rows
 * into the lowest id, and buildUnqIndex, which recreates the unique index over the same columns.
 */
package kd.mpscmm.mscommon.lotmainfile.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

/**
 * 全局批号档案配置表辅助类
 */
public class LotMainFileConfigHelper {

    /**
     * Used only by delRepeatLot, to log a duplicate group whose merge failed.
     */
    private static final Log logger = LogFactory.getLog(LotMainFileConfigHelper.class);

    /**
     * Reads the enable flag of the application parameter numbered INV0003 through the cache; a
     * missing parameter row counts as disabled.
     */
    public static boolean isUseLotMainFile() {
        DynamicObject checkEnableLotMainFileParam = BusinessDataServiceHelper.loadSingleFromCache("sbs_scmcapplevelparam",
                "enable", new QFilter("number", "=", "INV0003").toArray());
        if (checkEnableLotMainFileParam != null) {
            return checkEnableLotMainFileParam.getBoolean("enable");
        } else {
            return false;
        }
    }

    /**
     * 获取唯一性控制
     */
    public static int getUnqctrl() {
        // Takes uniquerange from the configuration row the cache returns for an empty filter; with
        // no row the result is 0, which delRepeatLot and buildUnqIndex treat as no uniqueness
        // control and return at once.
        DynamicObject lotCodeuniRangeConf = BusinessDataServiceHelper.loadSingleFromCache("msmod_lotmfunirangeconf",
                "uniquerange",
                new QFilter[] {});
        if (lotCodeuniRangeConf != null) {
            return lotCodeuniRangeConf.getInt("uniquerange");
        } else {
            return 0;
        }

    }

    /**
     * 获取字段映射编码
     */
    public static String getIdent(String colpath) {
        // Keeps the segment after the last dot, e.g. "entryentity.lot" gives "lot"; a path without
        // dots comes back unchanged.
        String[] colnodes = colpath.split("\\.");
        return colnodes[colnodes.length - 1];
    }

    /**
     * 获取基础资料字段对应的基础资料类型，非基础资料返回空串
     *
     */
    public static String getBasedataTabletype(String billtype, String fieldCol) {
        // The last path segment is looked up among all fields of the bill metadata, so a field
        // nested in an entry is found by its own key; a field that is not basedata, or is unknown,
        // gives the empty string.
        Map<String, IDataEntityProperty> fieldTypes =
            MetadataServiceHelper.getDataEntityType(billtype).getAllFields();
        IDataEntityProperty fieldProp = fieldTypes.get(getIdent(fieldCol));
        if (fieldProp instanceof BasedataProp) {
            return ((BasedataProp)fieldProp).getBaseEntityId();
        }
        return "";
    }

    /**
     * 按业务单据类型获取启用的配置数据，按生成批号或移动方向排序
     */
    public static Collection<DynamicObject> getLotMainFileBillConfig(final String billtype, boolean orderbyGenlot) {
        // The cache map is keyed by primary key, so each enabled rule of the source bill appears
        // once and only the values are sorted.
        final Map<Object, DynamicObject> cfgs = BusinessDataServiceHelper.loadFromCache("msmod_lotbillconf",
                new QFilter("srcbillobj", "=", billtype)
                        .and("enable", "=", Boolean.TRUE)
                        .toArray());

        Comparator<DynamicObject> comparator = null;
        // With orderbyGenlot, rules whose genlot flag is set come first; otherwise rules with
        // direction "B" come first; ties fall back to ascending primary key, so repeated calls
        // give the same order.
        if (orderbyGenlot) {
            comparator = new LotBillconfGenlotComparator();
        } else {
            comparator = new LotBillconfMovedirectionComparator();
        }

        return cfgs.values().stream().sorted(comparator).collect(Collectors.toList());
    }

    /**
     * 通过 单据类型 和 批号ID获取对应的批号档案配置
     */
    public static Set<DynamicObject> getLotMainFileBillConfigByBillAndLotId(final String billtype, final String entrytype,
                                                                         DynamicObject bill, final String lotidField) {
        // Narrows to enabled rules for this bill, entry and lot id field, then keeps those whose
        // bill filter accepts the given bill; the result is a HashSet, so the direction order of
        // the sorted list is not kept.
        Collection<DynamicObject> cfgs = getLotMainFileBillConfigByLotid(billtype, entrytype, lotidField);
        Set<DynamicObject> cfgDynamicObject = new HashSet<>(10);
        for (DynamicObject cfg : cfgs) {
            if (isDynamicObjectMatchCfg(billtype, bill, cfg)) {
                cfgDynamicObject.add(cfg);
            }
        }
        return cfgDynamicObject;
    }

    /**
     * 通过 单据类型 和 批号编号获取对应的批号档案配置
     */
    public static Set<DynamicObject> getLotMainFileBillConfigByBillAndLotNum(final String billtype, final String entrytype,
                                                                         DynamicObject bill, final String lotnumField) {
        // Same as the lot id variant, but the rules are selected by their lot number field.
        Collection<DynamicObject> cfgs = getLotMainFileBillConfigByLotnum(billtype, entrytype, lotnumField);
        Set<DynamicObject> cfgDynamicObject = new HashSet<>(10);
        for (DynamicObject cfg : cfgs) {
            if (isDynamicObjectMatchCfg(billtype, bill, cfg)) {
                cfgDynamicObject.add(cfg);
            }
        }
        return cfgDynamicObject;
    }


    /**
     * Evaluates a rule's stored JSON bill filter against one loaded bill object; an empty filter
     * string, a null bill type or a filter with no rows each accept the bill.
     */
    public static boolean isDynamicObjectMatchCfg(String billtype, DynamicObject billObj,
                                                  DynamicObject cfg) {
        String jsonCondition = cfg.getString("billfilter");
        if (jsonCondition != null && !jsonCondition.isEmpty() && billtype != null) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(jsonCondition, FilterCondition.class);
            if (filterCondition.getFilterRow().isEmpty()) {
                return true;
            }
            // The bill must be a main-entity object; its own type, not the billtype string,
            // decides how the filter script is built.
            MainEntityType mainType = (MainEntityType)billObj.getDataEntityType();
            FilterBuilder builder = new FilterBuilder(mainType, filterCondition);
            // Only the first script returned by buildFilterScript is evaluated.
            String[] script = builder.buildFilterScript();
            BOSExpression expr = new BOSExpression(script[0]);
            RowDataModel rowModel = new RowDataModel(billtype, mainType);
            BOSExpressionContext expContext = new BOSExpressionContext(rowModel);
            // Binds the bill as row 0 of the row model, so the expression reads its field values
            // from billObj.
            expContext.getRowDataModel().setRowContext(billObj, 0);
            // The expression result is cast to Boolean and unboxed into the return value.
            return (Boolean)CalcExprParser.getExpressionValue(expr, expContext, FunctionManage.get());
        } else {
            return true;
        }
    }

    /**
     * 通过 单据类型 和 批号ID获取对应的批号档案配置
     */
    private static Collection<DynamicObject> getLotMainFileBillConfigByLotid(final String billtype, final String entrytype,
                                                                         final String lotidField) {
        // Same cache lookup as getLotMainFileBillConfig with the entry and lot id field added to
        // the filter, always ordered by the movement-direction comparator.
        final Map<Object, DynamicObject> cfgs = BusinessDataServiceHelper.loadFromCache("msmod_lotbillconf",
                new QFilter("srcbillobj", "=", billtype)
                        .and("srcbillentry", "=", entrytype)
                        .and("lotidfield", "=", lotidField)
                        .and("enable", "=", Boolean.TRUE)
                        .toArray());
        return cfgs.values().stream().sorted(new LotBillconfMovedirectionComparator()).collect(Collectors.toList());
    }

    /**
     * 通过 单据类型 和 批号编号获取对应的批号档案配置
     */
    private static Collection<DynamicObject> getLotMainFileBillConfigByLotnum(final String billtype, final String entrytype,
                                                                         final String lotnumField) {
        final Map<Object, DynamicObject> cfgs = BusinessDataServiceHelper.loadFromCache("msmod_lotbillconf",
                new QFilter("srcbillobj", "=", billtype)
                        .and("srcbillentry", "=", entrytype)
                        .and("lotnumberfield", "=", lotnumField)
                        .and("enable", "=", Boolean.TRUE)
                        .toArray());
        return cfgs.values().stream().sorted(new LotBillconfMovedirectionComparator()).collect(Collectors.toList());
    }

    /**
     * 解析BillFilter配置，并生成QFilter
     */
    public static QFilter parseBillFilter(String jsonCondition, String billtype) {
        // Returns null rather than an empty filter when there is no condition, so callers test for
        // null before combining it, as getBillCfgsMatchMap does.
        if (jsonCondition != null && !jsonCondition.isEmpty() && billtype != null) {
            FilterCondition condition = SerializationUtils.fromJsonString(jsonCondition, FilterCondition.class);
            // Unlike isDynamicObjectMatchCfg, the condition is compiled into a database QFilter
            // from cached metadata, so it can be applied in a query over many bills.
            FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(billtype), condition);
            fb.buildFilter();
            return fb.getQFilter();
        }
        return null;
    }

    /**
     * 通过条件获取单据与配置的映射
     */
    public static Map<String, Set<String>> getBillCfgsMatchMap(String billtype, Collection<DynamicObject> cfgs, List<Long> billIds) {
        // Maps keys of the form lotidfield-movedirection-billId to the numbers of every rule whose
        // filter selects that bill, e.g. rules R1 and R2 with lot field "lot" and direction "B"
        // that both match bill 100 give "lot-B-100" -> {R1, R2}.
        Map<String, Set<String>> billCfgsMap = new HashMap<>(billIds.size() * 2);

        for (DynamicObject cfg : cfgs) {
            // (invbatchFieldPath-MoveDirection-BillId, (arrBillConfigNumber))
            StringBuilder identPreBuilder = new StringBuilder(cfg.getString("lotidfield"))
                    .append('-')
                    .append(cfg.getString("movedirection"))
                    .append('-');

            String identPre = identPreBuilder.toString();

            // One query per rule: ids are limited to the given bills and narrowed by the rule's
            // own filter, so a bill missing from the result did not match that rule.
            QFilter filter = new QFilter("id", "in", billIds);
            QFilter cfgFilter = parseBillFilter(cfg.getString("billfilter"), billtype);
            if (cfgFilter != null) {
                filter.and(cfgFilter);
            }

            DynamicObjectCollection bills = QueryServiceHelper.query(billtype, "id", filter.toArray());

            // 支持根据(invbatchFieldPath-direction-billid)匹配到多个配置
            // 所以其中一项为null时，说明未匹配到配置
            for (DynamicObject bill : bills) {
                Long billId = bill.getLong("id");
                String ident = new StringBuilder(identPre).append(billId).toString();

                // Reuses the existing set for the key when there is one; otherwise a new set is
                // filled and stored under the key.
                Set<String> cfgSet = billCfgsMap.getOrDefault(ident, new HashSet<String>());

                cfgSet.add(cfg.getString("number"));
                if (!billCfgsMap.containsKey(ident)) {
                    billCfgsMap.put(ident, cfgSet);
                }
            }
        }

        return billCfgsMap;
    }

    /**
     * 返回值需要写入bd_lot表的字段
     * 返回对应的批号档案配置Map:（批号字段,配置分录动态属性）
     */
    public static LinkedHashMap<String, DynamicObject> getLotmainfMaps(DynamicObject cfg) {
        // Builds an insertion-ordered map from lot field to its mapping entry, skipping the
        // material column; a later entry with the same lot field replaces the value but keeps the
        // first position. A null rule gives null rather than an empty map.
        if (cfg == null) {
            return null;
        }
        DynamicObjectCollection entries = cfg.getDynamicObjectCollection("mainfentry");
        LinkedHashMap<String, DynamicObject> maps = new LinkedHashMap<>(entries.size());
        for (DynamicObject entry : entries) {
            if (!"material".equals(entry.getString("mainfcol"))) {
                maps.put(entry.getString("mainfcol"), entry);
            }
        }
        return maps;
    }

    /**
     * 返回对应的轨迹配置的Map:（批号字段, 业务单据字段）
     */
    public static LinkedHashMap<String, String> getTrackMaps(DynamicObject cfg) {
        // Maps each track column to the bill column it is read from, in entry order; a null rule
        // gives null rather than an empty map.
        if (cfg == null) {
            return null;
        }
        DynamicObjectCollection entries = cfg.getDynamicObjectCollection("trackentry");
        LinkedHashMap<String, String> maps = new LinkedHashMap<>(entries.size());
        for (DynamicObject entry : entries) {
            maps.put(entry.getString("trackcol"), entry.getString("tracksrcbillcol"));
        }
        return maps;
    }

    /**
     * 返回值需要回写单据的数据
     * param: 创建/编辑 参数标识
     * 返回对应的退回条件分录配置Map:（批号字段, 业务单据字段）
     */
    public static LinkedHashMap<String, String> getReturnConditonMaps(DynamicObject cfg, final String param) {
        // param names a boolean column on the return entries; an entry is kept only when that flag
        // is set and it does not map material, so a param whose flag is false on every entry
        // yields an empty map.
        if (cfg == null) {
            return null;
        }
        DynamicObjectCollection entries = cfg.getDynamicObjectCollection("lotmfreturnentry");
        LinkedHashMap<String, String> maps = new LinkedHashMap<>(entries.size());
        for (DynamicObject entry : entries) {
            if (entry.getBoolean(param) && !"material".equals(entry.getString("lotmfreturncol"))) {
                maps.put(entry.getString("lotmfreturncol"),
                        entry.getString("lotmfreturnsrcbillcol"));
            }
        }
        return maps;
    }

    /**
     * Prefixes a nested entry with its parent entry name, e.g. "subentry" under "entry" gives
     * "entry.subentry"; a first-level entry is returned unchanged.
     */
    public static String getEntryPath(String billtype, String entrytype) {
        String parentEntry = getParentEntryName(billtype, entrytype);
        if (parentEntry != null) {
            return new StringBuilder(parentEntry).append('.').append(entrytype).toString();
        }
        return entrytype;
    }

    /**
     * 如果分录所属的单据类型是当前单据类型，返回空
     */
    public static String getParentEntryName(String billtype, String entrytype) {
        // A first-level entry has the main entity as parent and gives null; a deeper entry gives
        // its parent entry's name. A null bill or entry type also gives null.
        if (billtype != null && entrytype != null) {
            MainEntityType meta = MetadataServiceHelper.getDataEntityType(billtype);
            EntityType entry = meta.getAllEntities().get(entrytype);
            IDataEntityType parent = entry.getParent();
            if (parent instanceof MainEntityType) {
                return null;
            } else {
                return parent.getName();
            }
        }
        return null;
    }

    /**
     * Finds the bill column mapped to the given lot column in the main file entries; no match
     * gives the empty string and a null rule gives null, so callers can tell the two cases apart.
     */
    public static String getParamField(DynamicObject cfg, final String param) {
        if (cfg == null) {
            return null;
        }
        DynamicObjectCollection mainFileInfo = cfg.getDynamicObjectCollection("mainfentry");
        for (DynamicObject entryObj : mainFileInfo) {
            if (param.equals(entryObj.getString("mainfcol"))) {
                return entryObj.getString("mainfsrcbillcol");
            }
        }
        return "";
    }

    /**
     * 获取配置参数字段的值
     * param : 配置字段 如产地orginator
     */
    public static Object getDynamicVal(DynamicObject billObj, DynamicObject entryObj, final String param, Boolean paramFlag) {
        // A dotted path is read from the entry object by its last segment, e.g. "entry.origin"
        // reads entryObj.get("origin"); a plain name is read from the bill header.
        Object dynamicVal;
        final String[] paramNodes = param.split("\\.");
        if (paramNodes.length > 1) {
            dynamicVal = entryObj.get(param.substring(param.lastIndexOf(".") + 1));
        } else {
            dynamicVal = billObj.get(param);
        }

        if (dynamicVal == null) {
            return null;
        }
        // Basedata values are reduced to their primary key only when paramFlag is true; the flag
        // is unboxed only for DynamicObject values, so a null flag is accepted for any other
        // value.
        if (dynamicVal instanceof DynamicObject && paramFlag) {
            return ((DynamicObject)dynamicVal).getPkValue();
        }
        return dynamicVal;
    }

    /**
     * 生成当前表id，不批量保存
     */
    public static long genId(final String tablename) {
        // Draws one id from the database id generator for the named table.
        return DB.genLongId(tablename);
    }

    /**
     * 生成当前表id，批量保存
     */
    public static long[] batchGenId(final String tablename, final int count) {
        // Reserves count ids in a single call, for batch saves.
        return DB.genLongIds(tablename, count);
    }


    /**
     * Keys the result by the bill column each lot field is mapped from, with the blank value taken
     * from the type of the matching bd_lot field; a null or empty map gives null. Two lot fields
     * mapped from the same bill column leave only the later default.
     */
    public static Map<String, Object> getColDefaultValues(LinkedHashMap<String, DynamicObject> lotMainFileMaps) {
        if (lotMainFileMaps == null || lotMainFileMaps.isEmpty()) {
            return null;
        }
        Map<String, Object> defaultValues = new HashMap<>(lotMainFileMaps.size());
        // 字段属性
        Map<String, IDataEntityProperty> lotMainFileFields =
            MetadataServiceHelper.getDataEntityType("bd_lot").getAllFields();
        for (Map.Entry<String, DynamicObject> col : lotMainFileMaps.entrySet()) {
            DynamicObject value = col.getValue();
            final String billCol = value.getString("mainfsrcbillcol");
            defaultValues.put(billCol, getColDefaultValue(lotMainFileFields.get(col.getKey())));

        }
        return defaultValues;
    }

    /**
     * Blank values by property type: boolean as the string "0", text as "", long as 0L and decimal
     * as the Integer 0; any other type, or a field absent from bd_lot, gives null.
     */
    private static Object getColDefaultValue(IDataEntityProperty iDataEntityProperty) {
        if (iDataEntityProperty instanceof BooleanProp) {
            return "0";
        } else if (iDataEntityProperty instanceof TextProp) {
            return "";
        } else if (iDataEntityProperty instanceof LongProp) {
            return 0L;
        } else if (iDataEntityProperty instanceof DecimalProp) {
            return 0;
        } else {
            return null;
        }
    }

    /**
     * Orders rules with direction "B" first, and rules sharing a direction by ascending primary
     * key, e.g. ids 7 "B", 3 "C", 5 "B" sort as 5, 7, 3.
     */
    private static class LotBillconfMovedirectionComparator implements Comparator<DynamicObject> {

        @Override
        public int compare(DynamicObject cfg1, DynamicObject cfg2) {
            String movedirection1 = cfg1.getString("movedirection");
            String movedirection2 = cfg2.getString("movedirection");
            if (movedirection1.equals(movedirection2)) {
                // The long difference is reduced to its sign because compare must return an int.
                long result = (Long)cfg1.getPkValue() - (Long)cfg2.getPkValue();
                return result > 0L ? 1 : (result < 0L ? -1 : 0);
            }
            return "B".equals(movedirection1) ? -1 : 1;
        }
    }

    /**
     * Orders lot-generating rules before the others, then by ascending primary key, e.g. id 9 with
     * genlot sorts before id 2 without it.
     */
    private static class LotBillconfGenlotComparator implements Comparator<DynamicObject> {

        @Override
        public int compare(DynamicObject cfg1, DynamicObject cfg2) {
            Boolean genlot1 = cfg1.getBoolean("genlot");
            Boolean genlot2 = cfg2.getBoolean("genlot");
            if (genlot1.equals(genlot2)) {
                long result = (Long)cfg1.getPkValue() - (Long)cfg2.getPkValue();
                return result > 0L ? 1 : (result < 0L ? -1 : 0);
            }
            return genlot1 ? -1 : 1;
        }
    }

    /* 删除重复批号 */

    public static void delRepeatLot() {
        // Merges lot rows that collide under the configured uniqueness range into the lowest lot
        // id; a range of 0 does nothing.
        int unqCtrl = getUnqctrl();
        if (unqCtrl == 0) {
            return;
        }
        // 获取启用的配置中的单据类型,单据分录类型, 批号字段信息
        DBRoute scmRoute = new DBRoute("scm");
        final String ruleSql = "select t.fsrcbillobj,t.fsrcbillentry,t.flotidfield from t_msmod_lotbillconf t where fenable = '1'";
        final Map<String, Map<String, String>> ruleAttrs = new HashMap<>(100);
        try (DataSet ruleSet = DB.queryDataSet(LotMainFileConfigHelper.class.getName(), scmRoute, ruleSql)) {
            for (Row row : ruleSet) {
                final String srcbillobj = row.getString("fsrcbillobj");
                final String srcbillentry = row.getString("fsrcbillentry");
                final String lotidfield = row.getString("flotidfield");
                String key =
                    new StringBuilder(srcbillobj).append('#').append(srcbillentry).append('#').append(lotidfield).toString();
                // The rule's lot id field may be a dotted path; only its last segment is a field
                // key in the bill metadata.
                String lotidfieldkey = getPure(lotidfield);

                MainEntityType billtypeMeta = MetadataServiceHelper.getDataEntityType(srcbillobj);
                EntityType entrytypeMeta = billtypeMeta.getAllEntities().get(srcbillentry);

                String billTablename = billtypeMeta.getAlias();
                String entryTablename = entrytypeMeta.getAlias();
                String billidCol = billtypeMeta.getPrimaryKey().getAlias();
                String entryidCol = entrytypeMeta.getPrimaryKey().getAlias();
                // Aliases come from metadata, so the generated SQL uses physical table and column
                // names rather than field keys.
                String lotidCol = billtypeMeta.getAllFields().get(lotidfieldkey).getAlias();
                final String updateSql = new StringBuilder("update ").append(entryTablename).append(" set ")
                    .append(lotidCol).append(" = ? where ").append(entryidCol).append(" = ?").toString();
                String billRoute = billtypeMeta.getDBRouteKey();

                Map<String, String> ruleAttr = new HashMap<>(4);
                ruleAttr.put("updateSql", updateSql);
                ruleAttr.put("billTablename", billTablename);
                ruleAttr.put("billidCol", billidCol);
                ruleAttr.put("billRoute", billRoute);
                ruleAttrs.put(key, ruleAttr);
            }
        }
        // 获取重复的批次号
        StringBuilder repeatFieldsBuilder = new StringBuilder("fnumber,fmasterfiletypeid");
        if (unqCtrl == 2 || unqCtrl == 4) {
            repeatFieldsBuilder.append(",fmaterialid");
        }
        if (unqCtrl == 3 || unqCtrl == 4) {
            repeatFieldsBuilder.append(",fcreateorgid");
        }
        // Selects only key combinations held by more than one lot row.
        final String repeatSql = new StringBuilder("select ").append(repeatFieldsBuilder)
            .append(",count(1) as count from t_bd_lot ").append("group by ").append(repeatFieldsBuilder)
            .append(" having count(1) > 1").toString();
        // 获取批次号对应的轨迹和单据信息
        StringBuilder lotSqlBuilder =
            new StringBuilder("select t.fid as lotid,m.fid as trackid,m.flotidfield,m.fbillentityid,")
                .append("m.fbillid,m.fbillentrytype,m.fbillentryid ")
                .append("from t_bd_lot t left join t_bd_lotmovetrack m ").append("on t.fid = m.flotid ")
                .append("where t.fnumber = ? and t.fmasterfiletypeid = ? ");
        if (unqCtrl == 2 || unqCtrl == 4) {
            lotSqlBuilder.append("and t.fmaterialid = ? ");
        }
        if (unqCtrl == 3 || unqCtrl == 4) {
            lotSqlBuilder.append("and t.fcreateorgid = ? ");
        }
        // Ordering by lot id then track id puts the lowest lot id of the group first, and that lot
        // survives; the left join yields one row with empty track columns for a lot that has no
        // tracks.
        lotSqlBuilder.append("order by t.fid,m.fid");
        String lotSql = lotSqlBuilder.toString();
        // Track rows are in the basedata route and are repointed in one batch per group.
        final String updTrkSql = "update t_bd_lotmovetrack set flotid = ? where fid = ?";
        try (DataSet repeatSet = DB.queryDataSet(LotMainFileConfigHelper.class.getName(), DBRoute.basedata,
            repeatSql);) {
            for (Row row : repeatSet) {
                String lotnum = row.getString("fnumber");
                Long masterfiletypeid = row.getLong("fmasterfiletypeid");
                // Columns outside the range stay 0 and are not bound, matching the placeholders
                // appended to lotSql.
                Long materialid = 0L;
                Long createorgid = 0L;
                if (unqCtrl == 2 || unqCtrl == 4) {
                    materialid = row.getLong("fmaterialid");
                }
                if (unqCtrl == 3 || unqCtrl == 4) {
                    createorgid = row.getLong("fcreateorgid");
                }
                long firstLotId = 0;
                List<Object[]> updTrkParams = new ArrayList<>(20);
                Set<Long> needDelLotIds = new HashSet<Long>(4);
                // Parameter order must follow the placeholders in lotSql: number, type, then
                // material and organisation when the range includes them.
                List<Object> lotParamList = new ArrayList<>(4);
                lotParamList.add(lotnum);
                lotParamList.add(masterfiletypeid);
                if (unqCtrl == 2 || unqCtrl == 4) {
                    lotParamList.add(materialid);
                }
                if (unqCtrl == 3 || unqCtrl == 4) {
                    lotParamList.add(createorgid);
                }
                final Object[] lotParams = lotParamList.toArray();
                // Each duplicate group runs in its own new transaction, so a failure in one group
                // rolls back that group's merge, is caught and logged below and does not stop the
                // remaining groups or undo groups already merged.
                try (TXHandle tx = TX.requiresNew();) {
                    try (DataSet lotSet = delRepeatGetLotDataSets(lotSql, lotParams)) {
                        for (Row lotRow : lotSet) {
                            long lotid = lotRow.getLong("lotid");
                            // firstLotId is taken from the group's first row; 0 marks it as not
                            // yet set.
                            if (firstLotId == 0) {
                                firstLotId = lotid;
                            }
                            if (lotid != firstLotId) {
                                // id不等于第一个id号代表重复的批号，需要更新轨迹的的lotid和删除码表
                                needDelLotIds.add(lotid);
                                Long trackid = lotRow.getLong("trackid");
                                // A duplicate lot without any track is still deleted but needs no
                                // repointing.
                                if (trackid == null || trackid.equals(0L)) {
                                    continue;
                                }
                                // 更新轨迹上的lotid
                                updTrkParams.add(new Object[] {firstLotId, trackid});
                                // 根据key取单据详情
                                // 更新单据上批号字段名称为当前批次规则的lotidfield值的lotid字段
                                String billtype = lotRow.getString("fbillentityid");
                                String entrytype = lotRow.getString("fbillentrytype");
                                String lotidfield = lotRow.getString("flotidfield");
                                // Rebuilds the bill#entry#lotidfield key used when caching rules,
                                // from the bill and entry types stored on the track.
                                String key =
                                    new StringBuilder(billtype).append('#').append(entrytype).append('#').append(lotidfield)
                                        .toString();
                                Map<String, String> ruleAttr = ruleAttrs.get(key);
                                // A track whose bill, entry and field match no enabled rule is
                                // repointed, but its bill entry is left as it is.
                                if (ruleAttr == null || ruleAttr.isEmpty()) {
                                    continue;
                                }
                                String updateSql = ruleAttr.get("updateSql");
                                String billTablename = ruleAttr.get("billTablename");
                                String billidCol = ruleAttr.get("billidCol");
                                String billRoute = ruleAttr.get("billRoute");
                                Long billid = lotRow.getLong("fbillid");
                                Long entryid = lotRow.getLong("fbillentryid");

                                // 更新单据上的批号
                                try (TXHandle tx0 = TX.requiresNew();
                                    ShardingHintContext ctx =
                                        ShardingHintContext.createAndSet(billTablename,
                                            new HintCondition(billidCol, FilterType.eq, billid));) {
                                    // The bill entry update runs in its own new transaction with a
                                    // sharding hint on the bill id, so it commits apart from the
                                    // group transaction.
                                    delRepeatExecuteSql(new DBRoute(billRoute), updateSql,
                                        new Object[] {firstLotId, entryid});
                                }
                            }
                        }
                        // Tracks are repointed in one batch after every row of the group has been
                        // read, and the list is then cleared.
                        if (updTrkParams.size() > 0) {
                            // 更新t_bd_lotmovetrack的lotid
                            delRepeatExecuteBatch(DBRoute.basedata, updTrkSql, updTrkParams);
                            updTrkParams.clear();
                        }
                        if (needDelLotIds.size() > 0) {
                            // 删除t_bd_lot中的重复数据
                            SqlBuilder delLotSqlBuilder = new SqlBuilder();
                            // appendIn binds the duplicate ids as an IN list; the surviving first
                            // lot id is never added to needDelLotIds.
                            delLotSqlBuilder.append("delete from t_bd_lot where ").appendIn("fid", needDelLotIds.toArray());
                            delRepeatExecuteSql(DBRoute.basedata, delLotSqlBuilder);
                            needDelLotIds.clear();
                        }
                    } catch (Throwable e) {
                        // Marks the group transaction for rollback before rethrowing, so the
                        // group's track and lot changes are undone before the outer catch logs the
                        // error.
                        tx.markRollback();
                        throw e;
                    }
                } catch (Exception e) {
                    logger.error(e);
                }
            }
        }

    }

    /**
     * 按唯一性范围建索引
     */
    public static void buildUnqIndex() {
        // Drops and recreates the unique index on T_BD_LOT with the same column set as
        // delRepeatLot's grouping; duplicates must be merged first, as a unique index cannot be
        // created over duplicate keys. A range of 0 leaves the index untouched.
        int unqCtrl = getUnqctrl();
        if (unqCtrl == 0) {
            return;
        }
        // 删除唯一性索引
        String dropSql = "EXEC p_DropIdx 'IDX_BD_LOT_UNIQUE', 'T_BD_LOT'";
        DB.execute(DBRoute.basedata, dropSql);
        // 根据唯一性范围建立唯一性索引
        StringBuilder createSqlBuilder = new StringBuilder("CREATE UNIQUE INDEX IDX_BD_LOT_UNIQUE ON T_BD_LOT ( ")
            .append("FNUMBER,FMASTERFILETYPEID");

        if (unqCtrl == 2 || unqCtrl == 4) {
            createSqlBuilder.append(",FMATERIALID");
        }
        if (unqCtrl == 3 || unqCtrl == 4) {
            createSqlBuilder.append(",FCREATEORGID");
        }
        createSqlBuilder.append(" )");
        DB.execute(DBRoute.basedata, createSqlBuilder.toString());
    }

    /**
     * Same last-segment rule as getIdent, e.g. "entry.lotid" gives "lotid".
     */
    private static String getPure(String currentValue) {
        int lastIndex = currentValue.lastIndexOf('.');
        if (lastIndex != -1) {
            return currentValue.substring(lastIndex + 1);
        } else {
            return currentValue;
        }
    }

    /**
     * Wrappers over DB used by delRepeatLot; lot queries and statements go to the basedata route,
     * while bill updates pass the route of their rule.
     */
    private static DataSet delRepeatGetLotDataSets(String lotSql, Object[] lotParams) {
        return DB.queryDataSet(LotMainFileConfigHelper.class.getName(), DBRoute.basedata, lotSql, lotParams);
    }

    private static void delRepeatExecuteSql(DBRoute route, SqlBuilder sqlBuilder) {
        DB.execute(route, sqlBuilder);
    }

    private static void delRepeatExecuteSql(DBRoute route, String sql, Object[] params) {
        DB.execute(route, sql, params);
    }

    private static void delRepeatExecuteBatch(DBRoute route, String sql, List<Object[]> params) {
        DB.executeBatch(route, sql, params);
    }
}
