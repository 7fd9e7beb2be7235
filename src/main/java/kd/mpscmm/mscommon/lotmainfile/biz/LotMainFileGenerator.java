/*
 * Creates lot master file records in bd_lot for a bill's entries and reports the resulting master
 * file id, or an error, per entry sequence number. The constructor reads the configuration's field
 * mappings and indexes the entries that are kept. saveLotMainFileExec then builds an in-memory
 * dataset of those entries and left-joins it to existing bd_lot rows. It walks the joined rows,
 * reusing matches and allocating ids for unmatched lots. The new rows are batch-inserted inside a
 * requires-new transaction. The uniqueness mode read at save time decides both the join keys and
 * the in-bill duplicate key, so the two always agree.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.lotmainfile.helper.LotMainFileConfigHelper;

public class LotMainFileGenerator {
    private DynamicObject cfg;
    private Long masterfiletypeid;
    private String materialcol;
    private String invorgcol;
    private String creatorcol;
    private String firstindatecol;
    private String lotnumcol;
    /**
     * Mapping rows keyed by bd_lot target field; its insertion order fixes the trailing columns of
     * both the insert SQL and each parameter array, so the two stay aligned.
     */
    private LinkedHashMap<String,DynamicObject> lotmainfMaps;
    /**
     * Kept entries keyed by entry id; stays null when no entries are supplied, which makes saving
     * a no-op.
     */
    private Map<Long,DynamicObject> billentriesMap;
    /**
     * Uniqueness mode: 2 adds material, 3 adds inventory org, 4 adds both to the lot number; other
     * values match on the lot number alone.
     */
    private Integer unqCtrl;
    private DynamicObject bill;
    private DynamicObjectCollection billentries;
    private Set<Long> removeEntryIdsSet;
    
    public static LotMainFileGenerator build(DynamicObject cfg,DynamicObject bill,DynamicObjectCollection entry,Set<Long> removeEntryIdsSet){
        return new LotMainFileGenerator(cfg,bill,entry,removeEntryIdsSet);
    }
    
    private LotMainFileGenerator(DynamicObject cfg,DynamicObject bill,DynamicObjectCollection entry,Set<Long> removeEntryIdsSet) {
        this.cfg=cfg;
        this.bill=bill;
        this.billentries=entry;
        this.removeEntryIdsSet=removeEntryIdsSet;
        // Field mappings and the entry index must be ready before any save call, so they are
        // resolved once here.
        buildOperator();
    }
    
    private void buildOperator() {
        masterfiletypeid=cfg.getDynamicObject("masterfiletype").getLong("id");
        //业务字段的映射
        materialcol=LotMainFileConfigHelper.getParamField(cfg,"material");
        invorgcol=LotMainFileConfigHelper.getParamField(cfg,"createorg");
        creatorcol=LotMainFileConfigHelper.getParamField(cfg,"creator");
        firstindatecol=LotMainFileConfigHelper.getParamField(cfg,"instockdate");
        lotnumcol= LotMainFileConfigHelper.getParamField(cfg,"number");
        //主档字段的映射
        lotmainfMaps=LotMainFileConfigHelper.getLotmainfMaps(cfg); //目标字段名为Key
        
        // removeEntryIdsSet is queried for every entry, so it must be non-null whenever entries
        // are present.
        if (billentries!=null && billentries.size()>0) {
            billentriesMap=new HashMap<>(billentries.size());
            for (DynamicObject billentry : billentries) {
                Long entryId=billentry.getLong("id");
                if (!removeEntryIdsSet.contains(entryId)) {
                    billentriesMap.put(entryId,billentry);
                }
            }
        }
    }


    /**
     * 先构建分录数据集，与批号主档关联
     * 1、没有主档的生成新的批号主档，主档插入SQL分批执行
     * 2、批号主档存在，如果物料不同，记录错误信息
     * @param msgMap 保存结果
     */
    public void saveLotMainFileExec(Map<Integer,String> msgMap) {
        // Nothing to insert or report when every entry was removed or none were given.
        if (billentriesMap==null || billentriesMap.isEmpty()) {
            return;
        }
        unqCtrl=LotMainFileConfigHelper.getUnqctrl();
        //独立事务
        try (TXHandle tx=TX.requiresNew()){
            // Closing the dataset in its own try keeps the transaction open until after the last
            // batch insert; any failure marks the whole new transaction for rollback.
            try (DataSet dataSet=getBillLotMainFileDataSet()) {
                saveLotMainFileData(dataSet,msgMap);
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }






    /**
     * 批号关联主档字段后的数据集
     */
    private DataSet getBillLotMainFileDataSet() {
        // One row per kept entry, carrying the values needed to match and to insert a lot.
        RowMeta billentryRowMeta=new RowMeta(new Field[] {
                new Field("billentryid",DataType.LongType),
                new Field("materialmasterid",DataType.LongType),
                new Field("invorgid",DataType.LongType),
                new Field("lotnum",DataType.StringType),//批号
                new Field("creator",DataType.LongType),
                new Field("firstindate",DataType.DateType),
                new Field("seq",DataType.IntegerType)
        });
        DataSetBuilder billentryDsBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(billentryRowMeta);
        // Distinct lot numbers narrow the bd_lot query to candidates only.
        Set<String> lotnums= new HashSet<>(billentriesMap.size());

        for (DynamicObject billentry : billentriesMap.values()) {
            Long billentryid = billentry.getLong("id");
            // The material value is an object whose masterid id is stored, so lots bind to the
            // material master rather than a specific version.
            Long materialmasterid= ((DynamicObject)LotMainFileConfigHelper.getDynamicVal(bill,billentry,materialcol,false)).getDynamicObject("masterid").getLong("id");
            Long invorgid=(Long) LotMainFileConfigHelper.getDynamicVal(bill,billentry,invorgcol,true);
            Long creatorid=(Long) LotMainFileConfigHelper.getDynamicVal(bill,billentry,creatorcol,true);
            Date firstindate = (Date)LotMainFileConfigHelper.getDynamicVal(bill,billentry,firstindatecol,true);
            String lotnum=(String)LotMainFileConfigHelper.getDynamicVal(bill,billentry,lotnumcol,true);
            int seq=billentry.getInt("seq");
            lotnums.add(lotnum);
            //添加一行
            billentryDsBuilder.append(new Object[] {billentryid,materialmasterid,invorgid,lotnum,creatorid,firstindate,seq});
        }
        DataSet billentryDataSet=billentryDsBuilder.build();

        // Only lots of the configured master file type are candidates for reuse.
        DataSet lotMainFileDataSet=QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_lot",
                "id as mainfileid,number as mfsnnumber, material as mfmaterialid,createorg as mfinvorg",
                new QFilter("number","in",lotnums).and("masterfiletype","=",masterfiletypeid).toArray(),"");
        // Left join keeps entries with no existing lot; their mainfileid comes back empty, which
        // later triggers a new id.
        JoinDataSet joinDataSet =billentryDataSet.leftJoin(lotMainFileDataSet).on("lotnum","mfsnnumber");
        //按唯一性控制方式追加关联条件
        if (unqCtrl==2||unqCtrl==4) {
            joinDataSet.on("materialmasterid","mfmaterialid");
        }
        if (unqCtrl==3||unqCtrl==4) {
            joinDataSet.on("invorgid","mfinvorg");
        }
        // The result holds every entry field plus mainfileid, mfsnnumber, mfmaterialid and
        // mfinvorg.
        DataSet billLotRelWithMatDataSet = joinDataSet
                .select(billentryDataSet.getRowMeta().getFieldNames(),lotMainFileDataSet.getRowMeta().getFieldNames())
                .finish();
        return billLotRelWithMatDataSet;
    }

    /**
     * 根据提供的数据集，批量保存单据所有批号主档数据
     * @param billLotRelWithMatDataSet     待插入行
     * @param msgMap                建档完成后的信息,单据消息
     */
    private void saveLotMainFileData(DataSet billLotRelWithMatDataSet,Map<Integer, String> msgMap) {
        String lotMainfInsertSql=buildLotMainFileInsertSql();
        List<Object[]> lotMainFileInsertParams=new ArrayList<>(1000); //sql参数
        // 数据集中批号属性>主档id的对应关系
        Map<String,Map<String,Long>> lotnumMap=new HashMap<>(50);
        // Allocated lazily, so a bill that only reuses existing lots requests no ids.
        long[] mainfileids=null;
        int mainfileidsIdx=0;

        for (Row row : billLotRelWithMatDataSet) {
            Long mainfileid = row.getLong("mainfileid");
            String lotnum = row.getString("lotnum");
            Long invorgid = row.getLong("invorgid");
            Long materialmasterid = row.getLong("materialmasterid");
            Integer seq = row.getInteger("seq");
            // The key decides which rows in this bill share one master file.
            String lotnumUnq=buildUnqstr(lotnum,materialmasterid,invorgid);
            // A key already seen in this bill is never inserted twice; the row either reuses the
            // recorded id or is rejected.
            if (lotnumMap.containsKey(lotnumUnq)) {//处理单据内重复数据
                Map<String, Long> lotnumAttrs = lotnumMap.get(lotnumUnq);
                Long mfmaterialid = lotnumAttrs.get("materialmasterid");
                // With mode 1, for example, lot L1 for material 10 then L1 for material 20 share
                // key L1, so the second row gets the error text, prefixed ERRORLOTNUMBERCLEAR and
                // formatted with its seq.
                if (!materialmasterid.equals(mfmaterialid)) {//物料不同，批号重了
                    msgMap.put(seq,"ERRORLOTNUMBERCLEAR"+String.format(ResManager.loadKDString("\u7b2c%s\u884c\u6279\u53f7\u5df2\u5b58\u5728,\u4f46\u7269\u6599\u4e0d\u4e00\u81f4\uff0c\u8bf7\u91cd\u65b0\u518d\u751f\u6210\u4e00\u6b21\u3002", "LotMainFileServiceImpl_MaterialNotSame", "mpscmm-mscommon-lotmainfile"),seq));
                    continue;
                }else {
                    // Same material, so this row shares the master file recorded or created for
                    // the first occurrence.
                    mainfileid = lotnumMap.get(lotnumUnq).get("mainfileid");
                }
            } else {
                Map<String, Long> lotnumAttrs = new HashMap<>(2);
                // Null or zero means the join found no lot, so a new record is created.
                if (isEmpty(mainfileid)) {
                    // One id is reserved per kept entry, enough when each entry yields at most one
                    // new lot.
                    if (mainfileids==null) {
                        mainfileids=LotMainFileConfigHelper.batchGenId("t_bd_lot",billentriesMap.size());
                    }
                    //补充基础信息，新批号
                    if (mainfileidsIdx<mainfileids.length) {
                        mainfileid=mainfileids[mainfileidsIdx];
                    } else {
                        // Falls back to a single id if more new lots appear than ids were
                        // reserved.
                        mainfileid=LotMainFileConfigHelper.genId("t_bd_lot");
                    }
                    mainfileidsIdx=mainfileidsIdx+1;
                    // Inserts are flushed every 1000 rows to bound the parameter list size.
                    Object[] lotMainFileInsertParam = genLotMainFileInsertParam(row,mainfileid);
                    lotMainFileInsertParams.add(lotMainFileInsertParam);
                    //达到批量执行的数
                    if (lotMainFileInsertParams.size()==1000) {
                        executeBatchSql(lotMainFileInsertParams,lotMainfInsertSql);
                    }
                }else { 
                    // An existing lot with another material is reported and not reused.
                    Long mfmaterialid = row.getLong("mfmaterialid");
                    if (!materialmasterid.equals(mfmaterialid)) {//物料不同，批号重了，记录信息后跳过
                        msgMap.put(seq,"ERRORLOTNUMBERCLEAR"+String.format(ResManager.loadKDString("\u7b2c%s\u884c\u6279\u53f7\u5df2\u5b58\u5728,\u4f46\u7269\u6599\u4e0d\u4e00\u81f4\uff0c\u8bf7\u91cd\u65b0\u518d\u751f\u6210\u4e00\u6b21\u3002", "LotMainFileServiceImpl_MaterialNotSame", "mpscmm-mscommon-lotmainfile"),seq));
                        //数据库已经存在，就不用保存了
                        lotnumAttrs.put("materialmasterid", mfmaterialid);
                        // The existing lot's material is remembered, so later rows with the same
                        // key are checked against it too.
                        lotnumAttrs.put("mainfileid", mainfileid);
                        lotnumMap.put(lotnumUnq,lotnumAttrs);
                        continue;
                    }
                }
                //记录批号对应的物料和主档
                lotnumAttrs.put("materialmasterid", materialmasterid);
                lotnumAttrs.put("mainfileid", mainfileid);
                lotnumMap.put(lotnumUnq,lotnumAttrs);
            }
            //单据内保存
            msgMap.put(seq,mainfileid.toString());
        }
        //提交剩余的
        if (lotMainFileInsertParams.size()>0) {
            // Flushes the final partial batch; rows already flushed stay in the same transaction.
            executeBatchSql(lotMainFileInsertParams,lotMainfInsertSql);
        }
    }


    /**
     * Example with lot L1, material 100, org 5: mode 1 gives L1, 2 gives L1.100, 3 gives L1.5, 4
     * gives L1.100.5.
     */
    private String buildUnqstr(String lotnum, Long materialmasterid, Long invorgid) {
        StringBuilder unqstrbuilder = new StringBuilder(lotnum);
        if (unqCtrl==2||unqCtrl==4) {
            unqstrbuilder.append('.').append(materialmasterid);
        }
        if (unqCtrl==3||unqCtrl==4) {
            unqstrbuilder.append('.').append(invorgid);
        }
        return unqstrbuilder.toString();
    }


    /**
     * 生成插入主档的SQL参数，处理批号主档差异字段
     * @param row 插入行
     * @param mainfileid 当前新主档值
     */
    private Object[] genLotMainFileInsertParam(Row row,Long mainfileid) {
        // Nine fixed columns followed by one slot per mapped field, in buildLotMainFileInsertSql's
        // column order.
        Object[] lotMainFileInsertParam=new Object[9+lotmainfMaps.size()];
        lotMainFileInsertParam[0]=mainfileid;//fid
        lotMainFileInsertParam[1]="B";//批号状态
        lotMainFileInsertParam[2]= row.getLong("materialmasterid");//物料
        lotMainFileInsertParam[3]= "1";//是否启用
        lotMainFileInsertParam[4]= "C";//状态
        lotMainFileInsertParam[5]= new Date();// 当前日期
        lotMainFileInsertParam[6]= masterfiletypeid;//fmasterfiletypeid
        //fcurrentorgid 后面处理
        lotMainFileInsertParam[7]= mainfileid;//fmasterid
        //单据分录的DY对象
        Long entryid=row.getLong("billentryid");
        // Looked up again so that mapped fields can read the full entry object, not just the
        // dataset columns.
        DynamicObject billentry= billentriesMap.get(entryid);
        //根据配置主档字段，获取单据值，
        int i=9;
        //创建组织的映射
        DynamicObject orgColumn=lotmainfMaps.get("createorg");
        //取分录的维护单据字段
        for(Map.Entry<String, DynamicObject> entry : lotmainfMaps.entrySet()){
            String lotMainFileCol=entry.getKey();
            String srcBillCol=entry.getValue().getString("mainfsrcbillcol");
            Object dynamicVal=LotMainFileConfigHelper.getDynamicVal(bill, billentry, srcBillCol,true);
            lotMainFileInsertParam[i]=dynamicVal;
            // When the mapping whose key is createorg names a mainfcol that equals this target
            // field, that field's value also becomes the current org.
            if (orgColumn!=null && lotMainFileCol.equals(orgColumn.getString("mainfcol"))) {
                lotMainFileInsertParam[8]=dynamicVal;//fcurrentorgid
            }
           i++;
        }
        // No org mapping or a null value leaves slot 8 empty, so 0 is stored instead.
        if (lotMainFileInsertParam[8]==null) {
            lotMainFileInsertParam[8]=0L;
        }
        return lotMainFileInsertParam;
    }

    /**
     * 根据lotmainfMaps 生成服务单据分录中的批号主档插入SQL
     */
    private  String buildLotMainFileInsertSql() {
        StringBuilder builder=new StringBuilder();
        builder.append("insert into t_bd_lot(").
                append("fid,flotstatus,fmaterialid,fenable,fstatus,fcreatetime,fmasterfiletypeid,fmasterid,fcurrentorgid");
        if (lotmainfMaps.size()>0) {
            // Every target key must be a field of bd_lot, since its database alias is read without
            // a null check.
            Map<String, IDataEntityProperty> fieldTypes=MetadataServiceHelper.getDataEntityType("bd_lot").getAllFields();
            for (String tarcol : lotmainfMaps.keySet()) {
                builder.append(',').append(fieldTypes.get(tarcol).getAlias()); //获取数据库列名
            }
        }
        // Placeholder count equals the parameter array length from genLotMainFileInsertParam.
        builder.append(") values(").append(String.join(",",Collections.nCopies(9+lotmainfMaps.size(),"?"))).append(')');
        return builder.toString();
    }


    /**
     * Clearing lets the caller reuse the same list for the next batch.
     */
    private static void executeBatchSql(List<Object[]> params,String sql) {
        DB.executeBatch(DBRoute.basedata, sql, params);
        //清空已提交的参数
        params.clear();
    }
    /**
     * Treats a zero id the same as a missing one.
     */
    private static boolean isEmpty(Long id){
        return id==null||id.equals(0L);
    }
}
