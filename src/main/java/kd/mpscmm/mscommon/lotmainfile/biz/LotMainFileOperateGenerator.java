/*
 * Creates lot master records (bd_lot) for bill entries that have a lot number but no lot id, and
 * records which lot each entry should point to. A factory method builds an instance from either a
 * list of bill ids, which are queried, or one in-memory bill. Construction reads the
 * configuration, skips bills that another rule on the same lot id field already took, and loads
 * the qualifying entries into billentriesMap. genLotMainFileExec then opens a new transaction and
 * left-joins those entries to existing lots by number, and by material and/or org depending on the
 * uniqueness setting. It inserts missing lots when generation is on and writes the results into
 * maps the caller shares across generators.
 */
package kd.mpscmm.mscommon.lotmainfile.biz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.lotmainfile.helper.LotMainFileConfigHelper;

public class LotMainFileOperateGenerator {
    /**
     * Lot id written to the match map when an entry's material differs from the material of the
     * lot it matched.
     */
    private static Long ERRORLOTID = -1L;
    /**
     * Lot id written when no lot exists and generation is off; it is set with putIfAbsent, so an
     * id already set for the same entry key is kept.
     */
    private static Long NOTGENLOTID = 0L;

    /**
     * True when built from one in-memory bill; entries are then read from billObj instead of being
     * queried.
     */
    private boolean dynamicObjectMode = false;

    private DynamicObject cfg;

    private List<Long> billIds;

    /**
     * Owned by the caller and shared across generators: maps a lot id field name to the bills
     * already claimed for that field, so later rules on the same field skip those bills.
     */
    private Map<String, Set<Long>> hasHandleBillMap;

    /**
     * The set for this lot id field, taken from hasHandleBillMap or newly created; every bill that
     * yields a qualifying entry is added to it.
     */
    private Set<Long> hasHandleBillIds;

    /**
     * Bills this instance works on: the input ids minus those already handled, later reset to only
     * the bills that returned entries.
     */
    private Set<Long> handleBillIds;

    private DynamicObject billObj;

    /**
     * Next id given to an entry whose own id is empty; it starts at -1 and counts down, so each
     * such entry gets a distinct negative key in billentriesMap.
     */
    private Long pseudoEntryid = -1L;

    // region cfg & billMeta;
    private Long masterfiletypeid;

    private String billtype;

    private String entrytype;

    /**
     * Property path of the entry: the entry name alone, or parent.entry when the entry is nested
     * in a parent entry.
     */
    private String entrypath;

    private String entrypathId;

    private String parentEntrypath;

    private String billnocol;

    private String seqcol;

    /**
     * Seq path of the parent entry; set only for nested entries.
     */
    private String parentSeqcol;

    private String lotidcol;
    private String lotnumcol;

    private String materialcol;

    private String materialmastercol;

    private String materialtype;
    private String invorgcol;

    /**
     * Maps a lot master column to its mapping row (mainfsrcbillcol, mainfcol). Iteration order
     * fixes both the SQL column order and the parameter order, so the two always line up.
     */
    private LinkedHashMap<String, DynamicObject> lotmainfMaps;

    /**
     * Entry id to its selected row; when it is empty, genLotMainFileExec returns at once.
     */
    private Map<Long, DynamicObject> billentriesMap;

    /**
     * Uniqueness setting read at execution: 2 adds material, 3 adds org and 4 adds both to the lot
     * number match; any other value matches by number only.
     */
    private Integer unqCtrl;

    public static LotMainFileOperateGenerator build(DynamicObject cfg, List<Long> billIds, String operate,
                                                    Map<String, Set<Long>> hasHandleBillMap) {
        return new LotMainFileOperateGenerator(cfg, billIds, operate, hasHandleBillMap);
    }

    public static LotMainFileOperateGenerator buildBySingleDynamicObject(DynamicObject cfg, DynamicObject billObj, String operate,
                                                                         Map<String, Set<Long>> hasHandleBillMap) {
        return new LotMainFileOperateGenerator(cfg, billObj, operate, hasHandleBillMap);
    }

    private LotMainFileOperateGenerator(DynamicObject cfg, List<Long> billIds, String operate,
                                        Map<String, Set<Long>> hasHandleBillMap) {
        this.cfg = cfg;
        this.billIds = billIds;
        this.hasHandleBillMap = hasHandleBillMap;
        buildOperator();
    }

    /**
     * Single-object mode: the bill id list holds only the object's primary key, and entries come
     * from billObj instead of a query.
     */
    private LotMainFileOperateGenerator(DynamicObject cfg, DynamicObject billObj, String operate,
                                        Map<String, Set<Long>> hasHandleBillMap) {
        this.cfg = cfg;
        this.billIds = Collections.singletonList((Long) billObj.getPkValue()) ;
        this.hasHandleBillMap = hasHandleBillMap;
        this.dynamicObjectMode = true;
        this.billObj = billObj;
        buildOperator();
    }

    /**
     * Resolves paths from the config, removes bills already handled, then loads entries. The
     * handled-bill check comes before the helper lookups, so a batch that is fully handled returns
     * with an empty map and its column fields left unset.
     */
    private void buildOperator(){
        this.masterfiletypeid = cfg.getDynamicObject("masterfiletype").getLong("id");
        this.billtype = cfg.getDynamicObject("srcbillobj").getString("number");
        this.entrytype = cfg.getString("srcbillentry");
        this.parentEntrypath = LotMainFileConfigHelper.getParentEntryName(this.billtype, this.entrytype);
        if (parentEntrypath != null) {
            this.parentSeqcol = parentEntrypath + ".seq";
            this.entrypath = new StringBuilder(parentEntrypath).append('.').append(this.entrytype).toString();
        } else {
            this.entrypath = this.entrytype;
        }
        this.entrypathId = this.entrypath + ".id";
        this.seqcol = this.entrypath + ".seq";
        this.lotidcol = cfg.getString("lotidfield");
        // A default set is not stored in the shared map here; it is registered below only if some
        // entry qualifies.
        this.hasHandleBillIds = hasHandleBillMap.getOrDefault(this.lotidcol, new HashSet<>(this.billIds.size()));
        // 初始化单据对象信息
        this.handleBillIds = new HashSet<>(this.billIds);
        this.handleBillIds.removeAll(this.hasHandleBillIds); // 和其他规则重复的单据先不处理
        if (this.handleBillIds.isEmpty()) {
            this.billentriesMap = Collections.emptyMap();
            return;
        }
        this.billnocol = "billno";
        this.materialcol = LotMainFileConfigHelper
                .getParamField(this.cfg, "material");
        this.materialmastercol = materialcol + ".masterid";
        this.materialtype = LotMainFileConfigHelper
                .getBasedataTabletype(
                        this.billtype,this.materialcol);
        this.invorgcol = LotMainFileConfigHelper
                .getParamField(this.cfg, "createorg");
        this.lotnumcol = LotMainFileConfigHelper
                .getParamField(this.cfg, "number");
        this.lotmainfMaps = LotMainFileConfigHelper.getLotmainfMaps(this.cfg);
        // Material is written from materialmastercol into the fixed column fmaterialid, so its
        // mapping is dropped before the select and insert columns are built from the map.
        this.lotmainfMaps.remove("material");
        String billSelectProps = buildBillSelectProps();
        DynamicObjectCollection billentries = null;
        if (this.dynamicObjectMode) {
            Map<String, Object> colDefaultValues = LotMainFileConfigHelper.getColDefaultValues(this.lotmainfMaps);
            billentries = buildBillentriesFromSingleDynamicObj(billSelectProps, colDefaultValues);
        } else {
            QFilter filter = buildBillFilter();
            billentries = QueryServiceHelper
                    .query(this.billtype, billSelectProps, filter.toArray());
        }
        this.billentriesMap = new HashMap<>(billentries.size());
        if (billentries != null && billentries.size() > 0) {
            // Rebuilt from the rows so that bills with no qualifying entry drop out.
            this.handleBillIds.clear();
            for (DynamicObject billentry : billentries) {
                Long billId = billentry.getLong("id");
                Long entryId = billentry.getLong(this.entrypathId);
                // Adding to hasHandleBillIds also marks the bill as handled in the shared map when
                // this set is the one registered there.
                this.hasHandleBillIds.add(billId);
                this.handleBillIds.add(billId);
                this.billentriesMap.put(entryId, billentry);
            }
            // The handled set is registered under the lot id field only once, so the first rule's
            // set stays the shared one.
            if (!hasHandleBillMap.containsKey(this.lotidcol)) {
                hasHandleBillMap.put(this.lotidcol, this.hasHandleBillIds);
            }
        }
    }

    /**
     * Selects bills in handleBillIds whose lot id is 0 and whose lot number is neither null nor
     * empty. For inventory-info materials it keeps only lot-enabled ones, and it adds the
     * configured bill filter when one parses. fillDynamicValToBillentries applies the same entry
     * checks in single-object mode.
     */
    private QFilter buildBillFilter(){
        QFilter filter = new QFilter("id", "in", this.handleBillIds);
        if ("bd_materialinventoryinfo".equals(this.materialtype)) {
            filter.and(this.materialcol + ".enablelot", "=", Boolean.TRUE);
        }
        filter.and(this.lotidcol, "=", 0);
        filter.and(this.lotnumcol, "is not null", null);
        filter.and(this.lotnumcol, "!=", "");
        QFilter cfgFilter = LotMainFileConfigHelper
                .parseBillFilter(this.cfg.getString("billfilter"), this.billtype);
        if (cfgFilter != null) {
            filter.and(cfgFilter);
        }
        return filter;
    }

    private Set<String> getBillDynamicCols(){
        // A Set, so a source column used by several mappings is selected only once.
        Set<String> selectSourceCols = new HashSet<>(this.lotmainfMaps.size() + 1);
        selectSourceCols.add(this.billnocol);
        if (this.lotmainfMaps.size() > 0) {
            for (Map.Entry<String, DynamicObject> entry : this.lotmainfMaps
                    .entrySet()) {
                selectSourceCols.add(entry.getValue().getString("mainfsrcbillcol"));
            }
        }
        return selectSourceCols;
    }

    /**
     * For a flat entry named entryentity this gives
     * id,entryentity.id,entryentity.seq,billno,<mapped source columns>,<material>.masterid; nested
     * entries also add the parent seq.
     */
    private String buildBillSelectProps(){
        StringBuilder selectPropsBuilder = new StringBuilder("id");
        selectPropsBuilder.append(',').append(this.entrypathId);
        selectPropsBuilder.append(',').append(this.seqcol);
        if (this.parentEntrypath != null) {
            selectPropsBuilder.append(',').append(this.parentSeqcol);
        }
        Set<String> selectSourceCols = getBillDynamicCols();
        selectPropsBuilder.append(',').append(String.join(",", selectSourceCols));
        selectPropsBuilder.append(',').append(this.materialmastercol);
        return selectPropsBuilder.toString();
    }

    /**
     * Call once after construction, passing the same two maps to every generator. allLotnumMap
     * maps a buildUnqstr key to {mainfileid, materialmasterid}; allLotMatchMap maps billno to
     * entry key to lot id field ident to the chosen lot id.
     */
    public void genLotMainFileExec(                                    Map<String, Map<String, Long>> allLotnumMap,
                                                                       Map<String, Map<String, Map<String, Long>>> allLotMatchMap
            ) {
        if (this.billentriesMap.isEmpty()) {
            return;
        }
        this.unqCtrl = LotMainFileConfigHelper.getUnqctrl();

        // requiresNew makes the inserts commit or roll back apart from any outer transaction; any
        // throwable marks rollback and is rethrown. The DataSet is closed before the transaction
        // ends.
        try (TXHandle tx = TX.requiresNew()) {
            try (DataSet lotMainFileDataSet = getBillLotMainFileDataSet()) {
                saveLotMainFileData(lotMainFileDataSet, allLotnumMap, allLotMatchMap);
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Builds one in-memory row per entry, then joins to the bd_lot rows of the configured master
     * file type whose numbers occur among the entries.
     */
    private DataSet getBillLotMainFileDataSet(){
        final RowMeta billentryRowMeta = new RowMeta(new Field[] { new Field("billentryid", DataType.LongType),
                new Field("billid", DataType.LongType),
                new Field("billno", DataType.StringType),
                new Field("seq", DataType.IntegerType),
                new Field("parentseq", DataType.IntegerType),
                new Field("materialmasterid", DataType.LongType),
                new Field("invorgid", DataType.LongType),
                new Field("lotnum", DataType.StringType),
                new Field("lotnumUnq", DataType.StringType) });
        final DataSetBuilder billentryDsBuilder = Algo.create(this.getClass().getName())
                .createDataSetBuilder(billentryRowMeta);
        Set<String> lotnums = new HashSet<>(this.billentriesMap.size());
        for (DynamicObject billentry : this.billentriesMap.values()) {
            Long materialmasterid = billentry.getLong(this.materialmastercol);
            Long invorgid = billentry.getLong(this.invorgcol);
            String lotnum = billentry.getString(this.lotnumcol);
            String lotnumUnq = buildUnqstr(lotnum, materialmasterid, invorgid);

            Long billid = billentry.getLong("id");
            String billno = billentry.getString(this.billnocol);
            Long billentryid = billentry.getLong(this.entrypathId);
            Integer seq = billentry.getInt(this.seqcol);
            // Flat entries keep parentseq 0; it is used in the entry key only when a parent entry
            // exists.
            Integer parentseq = 0;
            if (this.parentEntrypath != null) {
                parentseq = billentry.getInt(this.parentSeqcol);
            }
            lotnums.add(lotnum);
            billentryDsBuilder.append(new Object[] { billentryid, billid, billno, seq, parentseq,
                    materialmasterid, invorgid, lotnum, lotnumUnq });
        }

        DataSet billentryDataSet = billentryDsBuilder.build();

        if (lotnums.isEmpty()) {
            // Reached only with no lot numbers; the rows then lack the lot columns.
            return billentryDataSet;
        }

        DataSet lotMainFileDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bd_lot",
                "id as mainfileid,number as mfnumber, material as mfmaterialid,createorg as mfinvorg",
                new QFilter("number", "in", lotnums)
                        .and("masterfiletype", "=", this.masterfiletypeid).toArray(),
                "");
        // The left join keeps entries that have no lot, leaving mainfileid null, which
        // saveLotMainFileData treats as no existing lot. The extra join keys follow the same
        // unqCtrl cases as buildUnqstr.
        JoinDataSet joinDataSet = billentryDataSet.leftJoin(lotMainFileDataSet).on("lotnum",
                "mfnumber");
        if (unqCtrl == 2 || unqCtrl == 4) {
            joinDataSet.on("materialmasterid", "mfmaterialid");
        }
        if (unqCtrl == 3 || unqCtrl == 4) {
            joinDataSet.on("invorgid", "mfinvorg");
        }
        DataSet billLotRelWithMatDataSet = joinDataSet
                .select(billentryDataSet.getRowMeta().getFieldNames(),
                        lotMainFileDataSet.getRowMeta().getFieldNames())
                .finish();

        return billLotRelWithMatDataSet;
    }

    /**
     * Walks the joined rows and resolves a lot id for each entry: from the shared cache, from an
     * existing lot, or from a newly inserted lot. It buffers inserts and flushes them every 1000
     * rows and again at the end.
     */
    private void saveLotMainFileData(DataSet lotMainFileDataSet, Map<String, Map<String, Long>> allLotnumMap,
                                     Map<String, Map<String, Map<String, Long>>> allLotMatchMap){
        final Boolean genlot = this.cfg.getBoolean("genlot");
        final String lotMainfInsertSql = buildLotMainFileInsertSql();
        final List<Object[]> lotMainFileInsertParams = new ArrayList<>(1000);
        long[] mainfileids = null;
        int mainfileidsIdx = 0;

        final String lotidIdent = LotMainFileConfigHelper.getIdent(this.lotidcol);
        for (Row row : lotMainFileDataSet) {
            final String billno = row.getString("billno");
            final Integer seq = row.getInteger("seq");
            final Integer parentseq = row.getInteger("parentseq");
            // Example: parent entryentity, parentseq 2, entry subentryentity, seq 3 gives
            // "entryentity.2.subentryentity.3"; a flat entry gives "subentryentity.3".
            String billentrykey = null;
            if (this.parentEntrypath != null) {
                billentrykey = new StringBuilder(this.parentEntrypath).append('.').append(parentseq)
                        .append('.').append(this.entrytype).append('.').append(seq).toString();
            } else {
                billentrykey = new StringBuilder(this.entrytype).append('.').append(seq).toString();
            }
            // getOrDefault may return fresh maps that are not yet stored; they are put into their
            // parents after the row is resolved.
            Map<String, Map<String, Long>> billMatchMap = allLotMatchMap.getOrDefault(billno,
                    new HashMap<>());
            Map<String, Long> billentryMatchMap = billMatchMap.getOrDefault(billentrykey,
                    new HashMap<>());

            Long mainfileid = row.getLong("mainfileid");
            Long materialmasterid = row.getLong("materialmasterid");
            String lotnumUnq = row.getString("lotnumUnq");
            // Cache hit: an earlier row or generator already resolved this key, so its lot id is
            // reused and a lot created moments ago is not inserted twice.
            if (allLotnumMap.containsKey(lotnumUnq)) {
                Map<String, Long> lotnumAttrs = allLotnumMap.get(lotnumUnq);
                mainfileid = lotnumAttrs.get("mainfileid");
                Long mfmaterialid = lotnumAttrs.get("materialmasterid");
                if (!materialmasterid.equals(mfmaterialid)) {
                    billentryMatchMap.put(lotidIdent, ERRORLOTID);
                } else {
                    billentryMatchMap.put(lotidIdent, mainfileid);
                }
            } else {
                boolean recLotnumMap = true;
                if (isEmpty(mainfileid)) {
                    if (genlot) {
                        if (mainfileids == null) {
                            // Ids are fetched lazily, once per call, one per entry in
                            // billentriesMap; if more are needed, single ids are taken one at a
                            // time.
                            mainfileids = LotMainFileConfigHelper.batchGenId("t_bd_lot",
                                    billentriesMap.size());
                        }
                        if (mainfileidsIdx < mainfileids.length) {
                            mainfileid = mainfileids[mainfileidsIdx];
                        } else {
                            mainfileid = LotMainFileConfigHelper.genId("t_bd_lot");
                        }
                        mainfileidsIdx++;
                        Object[] lotMainFileInsertParam = genLotMainFileInsertParam(row, mainfileid);
                        lotMainFileInsertParams.add(lotMainFileInsertParam);
                        // executeBatchSql clears the list, so the buffer never grows past 1000
                        // rows.
                        if (lotMainFileInsertParams.size() == 1000) {
                            executeBatchSql(lotMainFileInsertParams, lotMainfInsertSql);
                        }
                        billentryMatchMap.put(lotidIdent, mainfileid);
                    } else {
                        billentryMatchMap.putIfAbsent(lotidIdent, NOTGENLOTID);
                        // No lot was created, so the key is not cached, and a later generator with
                        // generation on can still create it.
                        recLotnumMap = false;
                    }
                } else {
                    Long mfmaterialid = row.getLong("mfmaterialid");
                    if (!materialmasterid.equals(mfmaterialid)) {
                        billentryMatchMap.put(lotidIdent, ERRORLOTID);
                        // The lot's material is cached, so later entries with the same key are
                        // compared against the lot, not against this entry.
                        materialmasterid = mfmaterialid;
                    } else {
                        billentryMatchMap.put(lotidIdent, mainfileid);
                    }
                }
                if (recLotnumMap) {
                    Map<String, Long> lotnumAttrs = new HashMap<>(2);
                    lotnumAttrs.put("materialmasterid", materialmasterid);
                    lotnumAttrs.put("mainfileid", mainfileid);

                    allLotnumMap.put(lotnumUnq, lotnumAttrs);
                }
            }
            // Stores the maps created by getOrDefault; maps that were already present have been
            // changed in place.
            if (!billMatchMap.containsKey(billentrykey)) {
                billMatchMap.put(billentrykey, billentryMatchMap);
            }
            if (!allLotMatchMap.containsKey(billno)) {
                allLotMatchMap.put(billno, billMatchMap);
            }
        }
        if (lotMainFileInsertParams.size() > 0) {
            executeBatchSql(lotMainFileInsertParams, lotMainfInsertSql);
        }
    }

    /**
     * Builds the cache key. Example with lot number "L01", material 100 and org 200: unqCtrl 4
     * gives "L01.100.200", 2 gives "L01.100.0", 3 gives "L01.0.200", and any other value gives
     * "L01.0.0". Parts left out become 0, so key equality follows the same fields as the join.
     */
    private String buildUnqstr(String lotnum, Long materialmasterid, Long invorgid) {
        StringBuilder unqstrbuilder = new StringBuilder(lotnum);
        if (this.unqCtrl == 2 || this.unqCtrl == 4) {
            unqstrbuilder.append('.').append(materialmasterid);
        } else {
            unqstrbuilder.append(".0");
        }
        if (this.unqCtrl == 3 || this.unqCtrl == 4) {
            unqstrbuilder.append('.').append(invorgid);
        } else {
            unqstrbuilder.append('.').append("0");
        }
        return unqstrbuilder.toString();
    }

    // [fid , flotstatus , fmaterialid , fenable , fstatus , fcreatetime , fmasterfiletypeid, fmasterid,
    // fcurrentorgid, f+target...]
    private Object[] genLotMainFileInsertParam(Row row, Long mainfileid){
        // Nine fixed slots in the column order of buildLotMainFileInsertSql, then one slot per
        // mapping; the id fills both fid and fmasterid.
        Object[] lotMainFileInsertParam = new Object[9 + this.lotmainfMaps.size()];
        lotMainFileInsertParam[0] = mainfileid;
        lotMainFileInsertParam[1] = "B";
        lotMainFileInsertParam[2] = row.getLong("materialmasterid");
        lotMainFileInsertParam[3] = "1";
        lotMainFileInsertParam[4] = "C";
        lotMainFileInsertParam[5] = new Date();
        lotMainFileInsertParam[6] = this.masterfiletypeid;
        lotMainFileInsertParam[7] = mainfileid;

        Long entryid = row.getLong("billentryid");
        DynamicObject billentry = this.billentriesMap.get(entryid);
        int i = 9;
        // The value mapped for createorg also fills fcurrentorgid in slot 8.
        DynamicObject orgColumn = this.lotmainfMaps.get("createorg");
        for (Map.Entry<String, DynamicObject> entry : this.lotmainfMaps.entrySet()) {

            String lotMainFileCol = entry.getKey();
            String srcBillCol = entry.getValue().getString("mainfsrcbillcol");
            if (orgColumn != null && lotMainFileCol.equals(orgColumn.getString("mainfcol"))) {
                lotMainFileInsertParam[8] = billentry.get(srcBillCol);
            }
            // Slots from 9 on follow lotmainfMaps iteration order, which matches the column order
            // of the insert SQL.
            lotMainFileInsertParam[i] = billentry.get(srcBillCol);
            i++;
        }
        if (lotMainFileInsertParam[8] == null) {
            // fcurrentorgid becomes 0 when there is no createorg mapping or its value is null.
            lotMainFileInsertParam[8] = 0L;
        }
        return lotMainFileInsertParam;
    }

    /**
     * Column list and placeholder count both come from lotmainfMaps, so the SQL always takes 9 +
     * size parameters, matching genLotMainFileInsertParam.
     */
    private String buildLotMainFileInsertSql(){
        final StringBuilder builder = new StringBuilder();
        builder.append("insert into t_bd_lot(")
                .append("fid,flotstatus,fmaterialid,fenable,fstatus,fcreatetime,fmasterfiletypeid,fmasterid,fcurrentorgid");
        if (this.lotmainfMaps.size() > 0) {
            Map<String, IDataEntityProperty> fieldTypes = MetadataServiceHelper
                    .getDataEntityType("bd_lot").getAllFields();
            for (String tarcol : this.lotmainfMaps.keySet()) {
                // Each mapping key must name a bd_lot field, because that field's alias becomes
                // the column name.
                builder.append(',').append(fieldTypes.get(tarcol).getAlias());
            }
        }
        builder.append(") values(").append(String.join(",",
                Collections.nCopies(9 + this.lotmainfMaps.size(), "?"))).append(')');
        return builder.toString();
    }

    /**
     * Runs the batch on the basedata route and then empties the list so the caller can refill it.
     */
    private static void executeBatchSql(List<Object[]> params, String sql) {
        DB.executeBatch(DBRoute.basedata, sql, params);
        params.clear();
    }

    /**
     * Both null and 0 count as no id; unset lot and entry ids are stored as 0.
     */
    private static boolean isEmpty(Long id) {
        return id == null || id.equals(0L);
    }

    /**
     * The id -1 filter is used to get a collection shaped by billSelectProps; rows are then added
     * only from the in-memory bill.
     */
    private DynamicObjectCollection buildBillentriesFromSingleDynamicObj(String billSelectProps, Map<String, Object> colDefaultValues) {
        DynamicObjectCollection billentries = QueryServiceHelper
                .query(this.billtype, billSelectProps, new QFilter("id", "=", -1).toArray());
        if (this.parentEntrypath != null) {
            for (DynamicObject entryObj : billObj.getDynamicObjectCollection(this.parentEntrypath)) {
                for (DynamicObject subentryObj : entryObj
                        .getDynamicObjectCollection(this.entrytype)) {
                    // Passes the parent's seq so each row builds the same entry key as a queried
                    // row would.
                    fillDynamicValToBillentries(billentries, this.billObj, subentryObj, entryObj.getInt("seq"), colDefaultValues);
                }
            }
        } else {
            for (DynamicObject entryObj : billObj.getDynamicObjectCollection(this.entrytype)) {
                fillDynamicValToBillentries(billentries, this.billObj, entryObj, null, colDefaultValues);
            }
        }
        return billentries;
    }

    /**
     * Adds a row only for an entry that has a material (lot-enabled when it is inventory info), an
     * empty lot id and a non-empty lot number, matching the query filter.
     */
    private void fillDynamicValToBillentries(DynamicObjectCollection billentries,
                                             DynamicObject billObj, DynamicObject entryObj, Integer parentseq, Map<String, Object> colDefaultValues) {
        Object materialObj = LotMainFileConfigHelper.getDynamicVal(billObj, entryObj,
                this.materialcol, false);
        if (materialObj != null) {
            DynamicObject material = (DynamicObject) materialObj;
            if ("bd_materialinventoryinfo".equals(this.materialtype)
                    && !material.getBoolean("enablelot")) {
                return;
            }
            Long lotid = (Long) LotMainFileConfigHelper.getDynamicVal(billObj, entryObj,
                    this.lotidcol, true);
            String lotnum = (String) LotMainFileConfigHelper.getDynamicVal(billObj, entryObj,
                    this.lotnumcol, true);
            if (isEmpty(lotid) && !StringUtils.isEmpty(lotnum)) {
                DynamicObject billentry = billentries.addNew();
                billentry.set("id", billObj.get("id"));
                Long entryid = (Long) LotMainFileConfigHelper.getDynamicVal(billObj, entryObj,
                        this.entrypathId, true);
                // An entry with an empty id gets the next negative id, so it still has a unique
                // key in billentriesMap.
                if (isEmpty(entryid)) {
                    entryid = this.pseudoEntryid;
                    this.pseudoEntryid -= 1;
                }
                billentry.set(this.entrypathId, entryid);
                billentry.set(this.seqcol,
                        LotMainFileConfigHelper.getDynamicVal(billObj, entryObj, this.seqcol, true));
                if (this.parentEntrypath != null) {
                    billentry.set(this.parentSeqcol, parentseq);
                }
                for (String col : this.getBillDynamicCols()) {
                    billentry.set(col, LotMainFileConfigHelper.getDynamicVal(billObj, entryObj, col, true));
                    Object realValue = billentry.get(col);
                    // Null source values take the mapping's default, so lots built from unsaved
                    // bills get the same defaults.
                    if (realValue == null) {
                        billentry.set(col, colDefaultValues.get(col));
                    }
                }
                // Filled from the loaded material object, since a queried row would read the same
                // value through materialmastercol.
                billentry.set(this.materialmastercol,
                        material.getDynamicObject("masterid").getLong("id"));
            }
        }
    }
}
