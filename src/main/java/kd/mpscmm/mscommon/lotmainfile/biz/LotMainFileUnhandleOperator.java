/*
 * Reverses the lot bookkeeping of bills that are unaudited or deleted, all inside one new
 * transaction. build makes an operator for a bill type and its bill IDs. operateExec collects the
 * lots that the bills' direction-A tracks touched, deletes every track row of those bills, then
 * counts each lot's remaining tracks. Lots with no tracks left get status B. Lots with tracks left
 * get status A and are refreshed from the bill entry of their newest direction-A track, grouped by
 * lot bill configuration. The field lotids carries the lots from getHandleLots to the later steps,
 * so operateExec must fill it first.
 */
package kd.mpscmm.mscommon.lotmainfile.biz;

import java.util.ArrayList;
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
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mpscmm.mscommon.lotmainfile.helper.LotMainFileConfigHelper;

/**
 * 单据反审核/删除，批号状态更新
 *
 */
public class LotMainFileUnhandleOperator {

    /**
     * Bill entity number, matched against the billentity column of the track rows.
     */
    private String billtype;

    /**
     * Bills whose track rows are collected and deleted; used as an IN filter.
     */
    private List<Long> handleBillids;

    /**
     * 处理单据对应状态为可处理的批号
     */
    private Set<Long> lotids;

    /**
     * 创建操作处理类
     * 
     * @param billtype 单据类型编码
     * @param billids 单据主键ID
     * @param operate 单据操作
     * @return 操作处理类
     */
    public static LotMainFileUnhandleOperator build(String billtype, List<Long> billids, String operate) {
        return new LotMainFileUnhandleOperator(billtype, billids, operate);
    }

    private LotMainFileUnhandleOperator(String billtype, List<Long> billids, String operate) {
        this.billtype = billtype;
        this.handleBillids = billids;
    }

    /**
     * 单据反审核/删除操作对批号执行相应处理 执行流程
     * <ol>
     * <li>先查出单据的每个有效单据行涉及的批号，组成待处理批号列表</li>
     * <li>将单据涉及批号在主档流程轨迹中的条记录全部删除</li>
     * <li>查出剩余的流程轨迹中，单据涉及批号对应的条数，并将该批号更改为对应状态</li>
     * <li>条数大于0，则更改为进行中状态；且对于Top条记录，更新批号主文件；</li>
     * <li>条数等于0，则更改为禁用状态。</li>
     * </ol>
     */
    public void operateExec() {

        try (TXHandle tx = TX.requiresNew()) {

            // Lots must be read before the delete below, because they are found through the same
            // track rows that the delete removes.
            this.lotids = this.getHandleLots();

            QFilter filterBill =
                new QFilter("billid", "in", handleBillids).and(new QFilter("billentity", "=", billtype));
            // Removes every track row of these bills, in any direction, so the counts taken next
            // see only other bills' tracks.
            DeleteServiceHelper.delete("bd_lotmovetrack", filterBill.toArray());

            // With no lots there is nothing to recount, and only the delete is committed.
            if (lotids.size() > 0) {
                // 执行反审核/删除流程
                try (DataSet billLotDataSet = this.getUnauditDataSet()) {
                    operateDataUnaudit(billLotDataSet);
                } catch (Throwable e) {
                    // The track delete is undone with the lot updates when the handle closes.
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    private Set<Long> getHandleLots() {

        Set<Long> lotids = new HashSet<>();

        // Only direction-A rows decide which lots are handled; rows of other directions are
        // deleted but add no lot.
        QFilter filterBill = new QFilter("billid", "in", handleBillids).and(new QFilter("billentity", "=", billtype))
            .and(new QFilter("movedirect", "=", "A"));
        try (DataSet lotDataSet =
            QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_lotmovetrack", "lot",
                filterBill.toArray(), "")) {
            for (Row row : lotDataSet) {
                // The set drops duplicates when several entries or bills use the same lot.
                lotids.add(row.getLong("lot"));
            }
        }

        return lotids;
    }

    private DataSet getUnauditDataSet() {
        // 先构建待操作批号的数据集合
        RowMeta billentryRowMeta = new RowMeta(new Field("lotid", DataType.LongType));
        // One-column dataset of the handled lots, used as the left side of the join so that each
        // lot yields a row even when no track is left.
        DataSetBuilder billentryDsBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(billentryRowMeta);
        for (Long lotid : lotids) {
            billentryDsBuilder.append(lotid);
        }
        DataSet billentryDataSet = billentryDsBuilder.build();

        // Counts the remaining track rows per lot, across all bills and directions.
        DataSet lotTrackDataSet = QueryServiceHelper
            .queryDataSet(this.getClass().getName(), "bd_lotmovetrack", "lot as mainfileid,id",
                new QFilter("lot", "in", lotids).toArray(), "")
            .groupBy(new String[] {"mainfileid"}).count("id").finish();

        // Lots without remaining tracks get a null count: lot 101 with 3 tracks and lot 102 with
        // none give the rows (101, 3) and (102, null).
        DataSet billLotDataSet = billentryDataSet.leftJoin(lotTrackDataSet).on("lotid", "mainfileid")
            .select(new String[] {"lotid", "id as count"}).finish();

        return billLotDataSet;
    }

    private void operateDataUnaudit(DataSet billLotDataSet) {

        Set<Long> disableLots = new HashSet<>(lotids.size());
        Set<Long> updateLots = new HashSet<>(lotids.size());

        for (Row row : billLotDataSet) {
            Long lotid = row.getLong("lotid");
            // 有反映次数的，为正在进行状态
            Integer count = row.getInteger("count");
            // A null count (no join match) and a zero count both send the lot to the disable set.
            if (count != null && !count.equals(0)) {
                updateLots.add(lotid);
            } else {
                disableLots.add(lotid);
            }
        }

        if (disableLots.size() > 0) {
            SqlBuilder disableLotSqlBuilder = new SqlBuilder();
            // Sets status B on every lot with no track left, in one statement.
            disableLotSqlBuilder.append("update t_bd_lot set flotstatus = ?", "B")
                .append(" where ").appendIn("fid", disableLots.toArray());
            DB.execute(DBRoute.basedata, disableLotSqlBuilder);
        }

        if (updateLots.size() > 0) {

            // Refresh rows are grouped per lot bill configuration because each configuration names
            // its own source bill and column mappings.
            Map<Long, List<Map<String, Long>>> cfgLotEntriesMap = this.getCfgLotEntriesMap(updateLots);

            Map<Object, DynamicObject> unauditCfgs = BusinessDataServiceHelper
                .loadFromCache(cfgLotEntriesMap.keySet().toArray(), "msmod_lotbillconf");

            for (Map.Entry<Long, List<Map<String, Long>>> cfgLotEntry : cfgLotEntriesMap.entrySet()) {
                Long cfgid = cfgLotEntry.getKey();
                DynamicObject unauditCfg = unauditCfgs.get(cfgid);
                // Configurations missing from the cache load are skipped, so their lots keep their
                // current status and columns.
                if (unauditCfg != null) {
                    List<Map<String, Long>> lotEntriesList = cfgLotEntry.getValue();
                    this.handleLotmainfRefresh(unauditCfg, lotEntriesList);
                }
            }
        }
    }

    /**
     * 获取配置信息和对应的，单据-单据行-批号项
     * 
     * @param updateLots 仍有流程轨迹、需刷新主档的批号ID
     * @return 配置ID 到 [{lotid, billid, entryid, srcbizorg},] 的映射
     */
    private Map<Long, List<Map<String, Long>>> getCfgLotEntriesMap(Set<Long> updateLots) {

        /**
         * 每个批号在流程数据集记录追条中的最后一条
         */
        Set<Long> lastTrkIds = new HashSet<>(updateLots.size());
        // 查出每个批号最后更新的那条数据ID，用来查询配置和单据ID
        QFilter filter = new QFilter("lot", "in", updateLots).and(new QFilter("movedirect", "=", "A"));
        // Takes the newest direction-A track per lot as the highest track ID. A lot whose
        // remaining tracks are all of other directions gets no row here and so is not refreshed.
        DataSet lotTrackIdDataSet = QueryServiceHelper.queryDataSet(
            this.getClass().getName(), "bd_lotmovetrack", "lot as lotid,id as trackid", filter.toArray(), "")
            .groupBy(new String[] {"lotid"}).max("trackid").finish();
        // The dataset is closed in finally even if reading a row fails.
        try {
            lotTrackIdDataSet.forEach(row -> {
                lastTrkIds.add(row.getLong("trackid"));
            });
        } finally {
            if (lotTrackIdDataSet != null) {
                lotTrackIdDataSet.close();
            }
        }

        Map<Long, List<Map<String, Long>>> cfgLotEntriesMap = new HashMap<>();
        // 查出这些批号的，各项信息传入map，{0 : lot, 1: lotbillconf, 2: billentity, 3: billid , 4: billentrytype, 5:
        // billentryid}
        try (DataSet lotTrackDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_lotmovetrack",
            "lot,lotbillconf,billentity,billid,billentrytype,billentryid,lotidfield,srcbizorg",
            new QFilter("id", "in", lastTrkIds).toArray(), "")) {
            // Each newest track gives one entry item; its lotbillconf decides which list the item
            // joins.
            for (Row row : lotTrackDataSet) {
                Long cfgid = row.getLong("lotbillconf");
                Long lotid = row.getLong("lot");
                Long billid = row.getLong("billid");
                Long entryid = row.getLong("billentryid");
                Long srcbizorg = row.getLong("srcbizorg");

                // getOrDefault hands back a fresh list for a new configuration, and that list is
                // stored only then; later rows append to the stored list.
                List<Map<String, Long>> lotEntriesList = cfgLotEntriesMap.getOrDefault(cfgid, new ArrayList<>());
                Map<String, Long> lotEntryItem = new HashMap<>(3);
                lotEntryItem.put("lotid", lotid);
                lotEntryItem.put("billid", billid);
                lotEntryItem.put("entryid", entryid);
                lotEntryItem.put("srcbizorg", srcbizorg);
                lotEntriesList.add(lotEntryItem);
                if (!cfgLotEntriesMap.containsKey(cfgid)) {
                    cfgLotEntriesMap.put(cfgid, lotEntriesList);
                }
            }
        }
        return cfgLotEntriesMap;
    }

    private void handleLotmainfRefresh(DynamicObject unauditCfg, List<Map<String, Long>> lotEntriesList) {

        // 查出这个批号配置的所有主档更新规则
        LinkedHashMap<String, DynamicObject> lotmainfMaps = this.getLotmainfMaps(unauditCfg);
        // If no refreshable mapping is left after getLotmainfMaps drops its fixed columns, the
        // lots of this configuration are not updated at all.
        if (lotmainfMaps == null || lotmainfMaps.size() == 0) {
            return;
        }

        Set<Long> billids = new HashSet<>(lotEntriesList.size());
        Set<Long> entryids = new HashSet<>(lotEntriesList.size());
        Map<Long, Long> entrylotMap = new HashMap<>(lotEntriesList.size());
        Map<Long, Long> entrysrcbizorgMap = new HashMap<>(lotEntriesList.size());
        // 将配置和单据行对应起来，提前执行完成
        for (Map<String, Long> lotEntryItem : lotEntriesList) {
            Long lotid = lotEntryItem.get("lotid");
            Long billid = lotEntryItem.get("billid");
            Long entryid = lotEntryItem.get("entryid");
            Long srcbizorg = lotEntryItem.get("srcbizorg");

            billids.add(billid);
            entryids.add(entryid);
            // Entries are keyed by entry ID, so if two lots point at the same entry, the later one
            // in the list wins.
            entrylotMap.put(entryid, lotid);
            entrysrcbizorgMap.put(entryid, srcbizorg);
        }

        String cfg_billtype = unauditCfg.getDynamicObject("srcbillobj").getString("number");
        // 配置还没有查出行标识，还是查出实体标识
        String cfg_entrytype = unauditCfg.getString("srcbillentry");
        // 单据实体，行标识
        String cfg_entrypath = LotMainFileConfigHelper.getEntryPath(cfg_billtype, cfg_entrytype);
        // id 列字段
        String cfg_entrypathId = cfg_entrypath + '.' + "id";

        StringBuilder selectPropsBuilder = new StringBuilder("id");
        selectPropsBuilder.append(',').append(cfg_entrypathId);
        Set<String> selectSourceCols = new HashSet<>(lotmainfMaps.size());
        // 批号主档对应的单据字段查询
        for (Map.Entry<String, DynamicObject> entry : lotmainfMaps.entrySet()) {
            // A set, so that two target columns read from the same bill field select it only once.
            selectSourceCols.add(entry.getValue().getString("mainfsrcbillcol"));
        }
        selectPropsBuilder.append(',').append(String.join(",", selectSourceCols));

        // 同一个单据，所有对该配置相关的行数据
        DynamicObjectCollection billentries =
            QueryServiceHelper.query(cfg_billtype, selectPropsBuilder.toString(),
                new QFilter("id", "in", billids).and(new QFilter(cfg_entrypathId, "in", entryids)).toArray());

        if (billentries != null && billentries.size() > 0) {
            // 构建更新位置的SQL 和 批量处理的执行java.sql.PreparedStatement.executeBatch()
            String mainfUpdateSql = this.buildMainfUpdateSql(lotmainfMaps);
            List<Object[]> mainfUpdateParams = new ArrayList<>(1000);
            for (DynamicObject billentry : billentries) {
                Long entryid = billentry.getLong(cfg_entrypathId);
                Long lotid = entrylotMap.get(entryid);
                Long srcbizorg = entrysrcbizorgMap.get(entryid);

                // Each parameter row follows the placeholder order of mainfUpdateSql.
                Object[] mainfUpdateParam = this.genMainfUpdateParam(lotmainfMaps, lotid, billentry, srcbizorg);
                mainfUpdateParams.add(mainfUpdateParam);

                // Flushes every 1000 rows; executeBatchSql clears the list, so it refills from
                // zero.
                if (mainfUpdateParams.size() == 1000) {
                    executeBatchSql(mainfUpdateParams, mainfUpdateSql);
                }
            }

            // 执行完再把剩下的执行掉
            if (mainfUpdateParams.size() > 0) {
                // Sends the remainder: 2350 rows go out as batches of 1000, 1000 and 350.
                executeBatchSql(mainfUpdateParams, mainfUpdateSql);
            }
        }
    }

    private LinkedHashMap<String, DynamicObject> getLotmainfMaps(DynamicObject unauditCfg) {
        LinkedHashMap<String, DynamicObject> lotmainfMaps = LotMainFileConfigHelper.getLotmainfMaps(unauditCfg);
        if (lotmainfMaps == null || lotmainfMaps.size() == 0) {
            return null;
        }
        // 编号、物料不刷新
        lotmainfMaps.remove("number");
        lotmainfMaps.remove("material");

        // 创建人、入库日期不需要刷新
        lotmainfMaps.remove("creator");
        lotmainfMaps.remove("instockdate");

        return lotmainfMaps;
    }

    /**
     * 基础更新字段为状态
     */
    private String buildMainfUpdateSql(LinkedHashMap<String, DynamicObject> lotmainfMaps) {
        StringBuilder builder = new StringBuilder();
        // Status and current organization are always the first two placeholders, followed by one
        // per mapped column in the map's iteration order, and the lot ID last.
        builder.append("update t_bd_lot set ").append("flotstatus").append(" = ?");
        builder.append(", ").append("fcurrentorgid").append(" = ?");

        // 批号主档对应的单据字段查询
        Map<String, IDataEntityProperty> fieldTypes =
            MetadataServiceHelper.getDataEntityType("bd_lot").getAllFields();
        for (String tarcol : lotmainfMaps.keySet()) {
            // Each key must be a field of bd_lot; its alias supplies the database column name.
            IDataEntityProperty property = fieldTypes.get(tarcol);
            builder.append(',').append(property.getAlias()).append(" = ?");
        }
        builder.append(" where fid = ?");
        return builder.toString();
    }

    /**
     * 更新批号主档数据参数
     */
    private Object[] genMainfUpdateParam(LinkedHashMap<String, DynamicObject> lotmainfMaps, Long lotid,
        DynamicObject billentry, Long srcbizorg) {

        // Two leading slots for status and organization plus one trailing slot for the lot ID, so
        // three mappings give six values.
        Object[] mainfUpdateParam = new Object[3 + lotmainfMaps.size()];
        // Status A is written for every refreshed lot, matching the in-progress rule for lots that
        // still have tracks.
        mainfUpdateParam[0] = "A";
        mainfUpdateParam[1] = srcbizorg;

        // 按更新规则顺序获取sql的值
        int i = 2;
        // Iterates the same LinkedHashMap as buildMainfUpdateSql, so each value lines up with its
        // column.
        for (Map.Entry<String, DynamicObject> srccol : lotmainfMaps.entrySet()) {
            Object paramObj = billentry.get(srccol.getValue().getString("mainfsrcbillcol"));
            mainfUpdateParam[i] = paramObj;
            ++i;
        }

        mainfUpdateParam[i] = lotid;
        return mainfUpdateParam;
    }

    private static void executeBatchSql(List<Object[]> params, String sql) {
        DB.executeBatch(DBRoute.basedata, sql, params);
        // Clearing after execution lets the caller reuse the list without resending rows.
        params.clear();
    }
}
