/*
 * Writes lot master-file updates and lot move-track records for the entries of a batch of source
 * bills, driven by one configuration object. The constructor resolves the configured columns and
 * drops bills already handled under the same lot-field and move-direction key in the shared map.
 * It then queries the remaining entries once and caches them by entry id. operateExec opens a new
 * transaction, joins those entries with bd_lot rows and existing bd_lotmovetrack rows, sorts them,
 * and turns each row into parameters for batched update and insert SQL.
 */
package kd.mpscmm.mscommon.lotmainfile.biz;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.mscommon.lotmainfile.helper.LotMainFileConfigHelper;

/**
 * Instances come only from build, whose constructor does all the querying; operateExec then reads
 * the fields the constructor filled and does nothing when no entries were cached.
 */
public class LotMainFileOperator {
	private DynamicObject cfg;

	private List<Long> billIds;

	/**
	 * Owned by the caller and shared across operators: the key is "lot id field-move direction"
	 * and the value holds bill ids already queried under that key. This class adds a key only when
	 * it finds entries.
	 */
	private Map<String, Set<Long>> hasHandleBillMap;

	/**
	 * When the key already exists this is the very set stored in the shared map, so ids added here
	 * become visible to later operators at once.
	 */
	private Set<Long> hasHandleBillIds;

	/**
	 * Bill ids still to process; after the query it is narrowed to bills that returned at least
	 * one entry, and the move-track query filters on it.
	 */
	private Set<Long> handleBillIds;

	private String billtype;

	private String entrytype;

	private String entrypath;

	private String entrypathId;

	private String lotidcol;

	private String seqcol;

	private String materialcol;

	private String materialtype;

	private String firstindatecol;

	/**
	 * Maps a bd_lot field name to its config row, whose mainfsrcbillcol names the source column;
	 * the five specially handled fields are removed before use.
	 */
	private LinkedHashMap<String, DynamicObject> lotmainfMaps;

	/**
	 * Maps a move-track field to a source bill column; SQL columns and parameters are both built
	 * by iterating this map, so its insertion order keeps them aligned.
	 */
	private LinkedHashMap<String, String> trackMaps;

	/**
	 * Queried entry rows keyed by entry id; an empty map makes operateExec return at once.
	 */
	private Map<Long, DynamicObject> billentriesMap;

	/**
	 * 主文件字段别名前缀，避免与源单据字段名称冲突
	 */
	private static final String mainFileColFlag = "m_";

	public static LotMainFileOperator build(DynamicObject cfg, List<Long> billIds, String operate,
			Map<String, Set<Long>> hasHandleBillMap) {
		return new LotMainFileOperator(cfg, billIds, operate, hasHandleBillMap);
	}

	private LotMainFileOperator(DynamicObject cfg, List<Long> billIds, String operate,
			Map<String, Set<Long>> hasHandleBillMap) {
		this.cfg = cfg;
		this.billIds = billIds;
		this.hasHandleBillMap = hasHandleBillMap;
		buildOperator();
	}

	private void buildOperator() {
		billtype = cfg.getDynamicObject("srcbillobj").getString("number");
		entrytype = cfg.getString("srcbillentry");
		entrypath = LotMainFileConfigHelper.getEntryPath(billtype, entrytype);
		entrypathId = entrypath + ".id";
		lotidcol = cfg.getString("lotidfield");
		seqcol = entrypath + ".seq";

		materialcol = LotMainFileConfigHelper.getParamField(cfg, "material");
		materialtype = LotMainFileConfigHelper.getBasedataTabletype(billtype, materialcol);
		firstindatecol = LotMainFileConfigHelper.getParamField(cfg, "instockdate");

		// 减少SQL执行，需要剔除已经处理过的单据
		// 按 批号字段名-移动方向 生成缓存key，key相同则表示已经处理过
		String identkey = new StringBuilder(lotidcol).append('-').append(cfg.getString("movedirection")).toString();
		// getOrDefault hands back a fresh set when the key is absent; that set is stored in the
		// shared map further down, and only if entries were found.
		hasHandleBillIds = hasHandleBillMap.getOrDefault(identkey, new HashSet<>(billIds.size()));
		// 待处理的源单ID
		handleBillIds = new HashSet<>(billIds);
		// Example: billIds {1,2,3} with the key already holding {2} leaves {1,3} to query.
		handleBillIds.removeAll(hasHandleBillIds);
		// Every bill was already handled; lotmainfMaps and trackMaps stay null, which is fine
		// because operateExec stops on the empty map before reading them.
		if (handleBillIds.isEmpty()) {
			billentriesMap = Collections.emptyMap();
			return;
		}

		lotmainfMaps = LotMainFileConfigHelper.getLotmainfMaps(cfg);
		// 特殊属性，由具体的逻辑决定
		lotmainfMaps.remove("number");
		lotmainfMaps.remove("material");
		lotmainfMaps.remove("createorg");
		lotmainfMaps.remove("creator");
		lotmainfMaps.remove("instockdate");
		trackMaps = LotMainFileConfigHelper.getTrackMaps(cfg);

		QFilter filter = buildBillFilter();
		String billSelectProps = buildBillSelectProps();
		DynamicObjectCollection billentries = QueryServiceHelper.query(billtype, billSelectProps, filter.toArray());
		billentriesMap = new HashMap<>(billentries.size());
		if ((billentries != null) && (billentries.size() > 0)) {
			// 清除后只保留查询到分录的源单ID
			handleBillIds.clear();
			for (DynamicObject billentry : billentries) {
				Long billId = billentry.getLong("id");
				Long entryId = billentry.getLong(entrypathId);
				hasHandleBillIds.add(billId);
				handleBillIds.add(billId);
				// 按分录ID缓存分录数据，省去后面的重复查询
				billentriesMap.put(entryId, billentry);
			}
			if (!hasHandleBillMap.containsKey(identkey)) {
				hasHandleBillMap.put(identkey, hasHandleBillIds);
			}
		}
	}

	/**
	 * Selects entries of the pending bills that have a non-zero lot id and, when the material
	 * column is bd_materialinventoryinfo, a lot-enabled material; the configured bill filter is
	 * ANDed on when it parses to a non-null filter.
	 */
	private QFilter buildBillFilter() {
		QFilter filter = new QFilter("id", "in", handleBillIds);
		if ("bd_materialinventoryinfo".equals(materialtype)) {
			filter.and(materialcol + ".enablelot", "=", true);
		}
		filter.and(lotidcol, "!=", 0);
		QFilter cfgFilter = LotMainFileConfigHelper.parseBillFilter(cfg.getString("billfilter"), billtype);
		if (cfgFilter != null) {
			filter.and(cfgFilter);
		}
		return filter;
	}

	/**
	 * Starts with "id,<entry>.id" and appends the needed source columns. A set removes duplicates,
	 * so a column used by both maps is selected once; rows are read by name, so set order does not
	 * matter.
	 */
	private String buildBillSelectProps() {
		StringBuilder selectPropsBuilder = new StringBuilder("id");
		selectPropsBuilder.append(',').append(entrypathId);
		// 准备其他查询字段，减少后面SQL量
		Set<String> selectSourceCols = new HashSet<>(lotmainfMaps.size() + trackMaps.size() + 3);
		// 批号标识
		selectSourceCols.add(lotidcol);
		// 首次入库日期
		selectSourceCols.add(firstindatecol);
		selectSourceCols.add(seqcol);

		// 主文件字段
		if (lotmainfMaps.size() > 0) {
			for (Map.Entry<String, DynamicObject> entry : lotmainfMaps.entrySet()) {
				selectSourceCols.add(entry.getValue().getString("mainfsrcbillcol"));
			}
		}
		// 跟踪历史字段
		if (trackMaps.size() > 0) {
			selectSourceCols.addAll(trackMaps.values());
		}
		selectPropsBuilder.append(',').append(String.join(",", selectSourceCols));
		return selectPropsBuilder.toString();
	}

	public void operateExec() {
		if (billentriesMap.isEmpty()) {
			return;
		}
		// 新开独立事务
		try (TXHandle tx = TX.requiresNew()) {
			// 获取批量操作的数据
			try (DataSet billLotDataSet = getDataSet()) {
				// 执行数据更新
				operateData(billLotDataSet);
			} catch (Throwable e) {
				// Batches already executed are undone with the rest when the handle closes.
				tx.markRollback();
				throw e;
			}
		}
	}

	private DataSet getDataSet() {
		// 构造源单DATASET
		RowMeta billentryRowMeta = new RowMeta(
				new Field[] { new Field("billentryid", DataType.LongType), new Field("lotid", DataType.LongType),
						new Field("entryseq", DataType.IntegerType), new Field("billid", DataType.LongType) });
		DataSetBuilder billentryDsBuilder = Algo.create(this.getClass().getName())
				.createDataSetBuilder(billentryRowMeta);
		// 源单DATASET数据内容
		Set<Long> lotids = new HashSet<>(billentriesMap.size());
		// One dataset row per cached entry; lotids gathers the distinct lot ids used by both the
		// bd_lot query and the move-track query.
		for (DynamicObject billentry : billentriesMap.values()) {
			Long billentryid = billentry.getLong(entrypathId);
			Long lotid = billentry.getLong(lotidcol);
			Integer entryseq = billentry.getInt(seqcol);
			Long billid = billentry.getLong("id");
			lotids.add(lotid);
			billentryDsBuilder.append(new Object[] { billentryid, lotid, entryseq, billid });
		}
		// 构建源单DATASET
		DataSet billentryDataSet = billentryDsBuilder.build();

		// 批号主文件DATASET
		StringBuilder selectCol = new StringBuilder();
		// Configured fields are aliased with the m_ prefix so they cannot clash with entry columns
		// such as lotid.
		selectCol.append("id as mainfileid,lotstatus,instockdate, currentorgid as srcbizorg");
		if (lotmainfMaps != null && lotmainfMaps.size() > 0) {
			for (String col : lotmainfMaps.keySet()) {
				selectCol.append(",").append(col).append(" as ").append(mainFileColFlag).append(col);
			}
		}
		DataSet lotMainFileDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_lot",
				selectCol.toString(), new QFilter("id", "in", lotids).toArray(), "");
		// 源DATASET和批号主文件DATASET整合
		DataSet billLotDataSet = billentryDataSet.leftJoin(lotMainFileDataSet).on("lotid", "mainfileid")
				.select(billentryDataSet.getRowMeta().getFieldNames(), lotMainFileDataSet.getRowMeta().getFieldNames())
				.finish();

		// 移动日志DATASET
		DataSet moveTrackDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_lotmovetrack",
				"id as trackid,lot as track_lotid,billentryid as track_billentryid",
				new QFilter("lot", "in", lotids).and("billid", "in", handleBillIds).and("billentity", "=", billtype)
						.and("billentrytype", "=", entrytype).and("movedirect", "=", cfg.getString("movedirection"))
						.and("lotidfield", "=", lotidcol).toArray(),
				"");
		// 整合源DATASET, 主文件数据 和 移动日志DATASET
		billLotDataSet = billLotDataSet.leftJoin(moveTrackDataSet).on("lotid", "track_lotid")
				.on("billentryid", "track_billentryid")
				.select(billLotDataSet.getRowMeta().getFieldNames(), new String[] { "trackid" }).finish();
		
		// operateData updates each lot only from the first row it meets. So for a shared lot the
		// smallest bill id wins, and within that bill the highest seq. Example: lot 7 in bill 10
		// at seq 1 and 3 and in bill 11 at seq 2 is updated from bill 10 seq 3.
		return billLotDataSet.orderBy(new String[] { "billid", "entryseq desc" });

	}

	private void operateData(DataSet billLotDataSet) {
		// 目标单据分录与主文件的关联是一对多的关系
		// 即： 一个主文件可能对应多个单据的分录 而 一个分录只能有一个主文件
		// 同一批号只取排序后的第一条分录更新主文件

		String movedirection = cfg.getString("movedirection");
		Boolean genlot = cfg.getBoolean("genlot");

		String mainfUpdateSql = buildMainfUpdateSql();
		// Each parameter list is flushed through executeBatchSql at 1000 rows, and the remainder
		// is flushed after the loop.
		List<Object[]> mainfUpdateParams = new ArrayList<>(1000);

		String trackInsertSql = buildTrackInsertSql();
		List<Object[]> trackInsertParams = new ArrayList<>(1000);

		String trackUpdateSql = buildTrackUpdateSql();
		List<Object[]> trackUpdateParams = new ArrayList<>(1000);

		Set<Long> lotids = new HashSet<>(billentriesMap.size());

		// Ids are allocated lazily, on the first row that needs an insert, and sized to the entry
		// count; past the end of the array a single id is generated per row.
		long[] trackids = null;
		int trackidsIdx = 0;
		// 逐行生成主文件更新和移动日志的参数
		for (Row row : billLotDataSet) {
			Long entryid = row.getLong("billentryid");
			Long lotid = row.getLong("lotid");
			Long hisTrackid = row.getLong("trackid");
			Integer entryseq = row.getInteger("entryseq");
			Long srcbizorg = row.getLong("srcbizorg");
			if (genlot) {
				// 生成主文件
				if (!lotids.contains(lotid)) {
					String lotstatus = row.getString("lotstatus");
					Date instockdate = row.getDate("instockdate");

					Object[] mainfUpdateParam = genMainfUpdateParam(row, lotid, entryid, lotstatus, instockdate,
							movedirection, srcbizorg);
					mainfUpdateParams.add(mainfUpdateParam);
					if (mainfUpdateParams.size() == 1000) {
						executeBatchSql(mainfUpdateParams, mainfUpdateSql);
					}
				}
				lotids.add(lotid); 
			}

			// Without track mappings no move-track rows are inserted or updated.
			if (trackMaps.size() > 0) {
				// 有则更新，无则插入
				if (hisTrackid != null && !hisTrackid.equals(0L)) {
					// 更新
					Object[] trackUpdateParam = genTrackUpdateParam(hisTrackid, movedirection, entryid);
					trackUpdateParams.add(trackUpdateParam);
					if (trackUpdateParams.size() == 1000) {
						executeBatchSql(trackUpdateParams, trackUpdateSql);
					}
				} else {
					long trackid;
					if (trackids == null) {
						trackids = LotMainFileConfigHelper.batchGenId("t_bd_lotmovetrack", billentriesMap.size());
					}
					if (trackidsIdx < trackids.length) {
						trackid = trackids[trackidsIdx];
					} else {
						trackid = LotMainFileConfigHelper.genId("t_bd_lotmovetrack");
					}
					trackidsIdx++;
					// 插入
					Object[] trackInsertParam = genTrackInsertParam(trackid, lotid, movedirection, entryid, entryseq);
					trackInsertParams.add(trackInsertParam);
					if (trackInsertParams.size() == 1000) {
						executeBatchSql(trackInsertParams, trackInsertSql);
					}
				}
			}
		}
		// 可能还有最后剩余的数据要处理
		if (mainfUpdateParams.size() > 0) {
			executeBatchSql(mainfUpdateParams, mainfUpdateSql);
		}
		if (trackInsertParams.size() > 0) {
			executeBatchSql(trackInsertParams, trackInsertSql);
		}
		if (trackUpdateParams.size() > 0) {
			executeBatchSql(trackUpdateParams, trackUpdateSql);
		}
	}

	/**
	 * 更新批号主文件的SQL
	 * 
	 * @return
	 */
	private String buildMainfUpdateSql() {
		// Parameter order is status, in-stock date, current org, then the mapped fields in
		// lotmainfMaps key order, then fid. genMainfUpdateParam fills the array in that same
		// order. Column names are the database aliases from bd_lot metadata.
		StringBuilder builder = new StringBuilder();
		builder.append("update t_bd_lot set flotstatus = ?,finstockdate = ?, fcurrentorgid = ?");
		if (lotmainfMaps.size() > 0) {
			Map<String, IDataEntityProperty> fieldTypes = MetadataServiceHelper.getDataEntityType("bd_lot")
					.getAllFields();
			for (String tarcol : lotmainfMaps.keySet()) {
				builder.append(',').append(fieldTypes.get(tarcol).getAlias()).append(" = ?");
			}
		}
		builder.append(" where fid = ?");
		return builder.toString();
	}

	private Object[] genMainfUpdateParam(Row row, Long lotid, Long entryid, String lotstatus, Date instockdate,
			String movedirection, Long srcbizorg) {
		DynamicObject billentry = billentriesMap.get(entryid);

		// 4 counts the three fixed columns plus fid. Example: two mapped fields give 6 slots, and
		// lotid goes in index 5.
		Object[] mainfUpdateParam = new Object[4 + lotmainfMaps.size()];

		// Every processed lot gets status "A".
		mainfUpdateParam[0] = "A"; // 批号状态
		// For status "B" the first-in-stock date comes from the bill entry; otherwise the date
		// already on bd_lot is written back.
		if ("B".equals(lotstatus)) {
			mainfUpdateParam[1] = billentry.get(firstindatecol);
		} else {
			mainfUpdateParam[1] = instockdate;
		}

		// 目标业务单位 默认原状态
		if ("A".equals(movedirection) && trackMaps.size() > 0) {
			mainfUpdateParam[2] = billentry.get(trackMaps.get("srcbizorg"));
		} else {
			mainfUpdateParam[2] = srcbizorg;
		}

		int i = 3;
		Map<String, IDataEntityProperty> mainFileProperties = EntityMetadataCache.getDataEntityType("bd_lot")
				.getAllFields();
		for (Map.Entry<String, DynamicObject> entry : lotmainfMaps.entrySet()) {
			String lotMainFileCol = entry.getKey();
			DynamicObject lotMainFileCfg = entry.getValue();
			String billCol = lotMainFileCfg.getString("mainfsrcbillcol");
			// 更新条件为2时主文件已有值则保留，否则取单据的数值
			if ("2".equals(lotMainFileCfg.getString("updateconditon"))) {
				Object mainFileValue = row.get(mainFileColFlag + lotMainFileCol);
				IDataEntityProperty mainFileProperty = mainFileProperties.get(lotMainFileCol);
				if (mainFileProperty instanceof LongProp) {
					if (mainFileValue != null && !mainFileValue.equals(0L)) {
						mainfUpdateParam[i++] = mainFileValue;
						continue;
					}
				} else if (mainFileProperty instanceof TextProp) {
					if (mainFileValue != null && StringUtils.isNotEmpty((String)mainFileValue)) {
						mainfUpdateParam[i++] = mainFileValue;
						continue;
					}
				} else if (mainFileProperty instanceof DecimalProp) {
					int scale = ((DecimalProp) mainFileProperty).getScale();
					// Example: at scale 2, a stored 0.004 rounds to 0.00, counts as empty, and the
					// bill value is used instead.
					if (mainFileValue != null && !((BigDecimal) mainFileValue).setScale(scale, RoundingMode.HALF_UP)
							.equals(BigDecimal.ZERO.setScale(scale, RoundingMode.HALF_UP))) {
						mainfUpdateParam[i++] = mainFileValue;
						continue;
					}
				} else {
					if (mainFileValue != null) {
						mainfUpdateParam[i++] = mainFileValue;
						continue;
					}
				}
			}
			// Reached when the condition is not "2" or the existing value counted as empty.
			mainfUpdateParam[i++] = billentry.get(billCol);
		}
		mainfUpdateParam[i] = lotid;
		return mainfUpdateParam;
	}

	private String buildTrackInsertSql() {
		StringBuilder builder = new StringBuilder();
		builder.append(
				"insert into t_bd_lotmovetrack(fid,flotid,fmovedirect,fbillentityid,fbillid,fbillentrytype,fbillentryid,flotidfield,fdseq,flotbillconfid,fcreatetime");
		if (trackMaps.size() > 0) {
			Map<String, IDataEntityProperty> fieldTypes = MetadataServiceHelper.getDataEntityType("bd_lotmovetrack")
					.getAllFields();
			for (String tarcol : trackMaps.keySet()) {
				builder.append(',').append(fieldTypes.get(tarcol).getAlias());
			}
		}
		// The 11 fixed columns plus one per track mapping, matching the array built in
		// genTrackInsertParam.
		builder.append(") values(").append(String.join(",", Collections.nCopies(11 + trackMaps.size(), "?")))
				.append(')');
		return builder.toString();
	}

	private Object[] genTrackInsertParam(Long trackid, Long lotid, String movedirection, Long entryid,
			Integer entryseq) {
		DynamicObject billentry = billentriesMap.get(entryid);

		Object[] trackInsertParam = new Object[11 + trackMaps.size()];

		trackInsertParam[0] = trackid;
		trackInsertParam[1] = lotid;
		trackInsertParam[2] = movedirection;
		trackInsertParam[3] = billtype;
		trackInsertParam[4] = billentry.getLong("id");
		trackInsertParam[5] = entrytype;
		trackInsertParam[6] = entryid;
		trackInsertParam[7] = lotidcol;
		trackInsertParam[8] = entryseq;
		// The configuration's primary key is stored in flotbillconfid, and the insert time in
		// fcreatetime.
		trackInsertParam[9] = cfg.getPkValue();
		trackInsertParam[10] = new Date();

		int i = 11;
		for (String srccol : trackMaps.values()) {
			trackInsertParam[i] = billentry.get(srccol);
			i++;
		}
		return trackInsertParam;
	}

	private String buildTrackUpdateSql() {
		StringBuilder builder = new StringBuilder();
		builder.append("update t_bd_lotmovetrack set fmovedirect = ?,flotbillconfid = ?");
		if (trackMaps.size() > 0) {
			Map<String, IDataEntityProperty> fieldTypes = MetadataServiceHelper.getDataEntityType("bd_lotmovetrack")
					.getAllFields();
			for (String tarcol : trackMaps.keySet()) {
				builder.append(',').append(fieldTypes.get(tarcol).getAlias()).append(" = ?");
			}
		}
		builder.append(" where fid = ?");
		return builder.toString();
	}

	private Object[] genTrackUpdateParam(Long trackid, String movedirection, Long entryid) {
		DynamicObject billentry = billentriesMap.get(entryid);

		// 3 counts the two fixed columns plus fid; the track id goes last to bind the where
		// clause.
		Object[] trackUpdateParam = new Object[3 + trackMaps.size()];

		trackUpdateParam[0] = movedirection;
		trackUpdateParam[1] = cfg.getPkValue();

		int i = 2;
		for (String srccol : trackMaps.values()) {
			trackUpdateParam[i] = billentry.get(srccol);
			i++;
		}

		trackUpdateParam[i] = trackid;
		return trackUpdateParam;
	}

	/**
	 * Runs on the basedata route inside the transaction that operateExec opened, so a later
	 * failure rolls these batches back as well.
	 */
	private static void executeBatchSql(List<Object[]> params, String sql) {
		DB.executeBatch(DBRoute.basedata, sql, params);
		// 清空已执行的参数，避免重复执行
		params.clear();
	}
}
