/*
 * Backs the edit form of a lot bill configuration. The user picks a source bill type (srcbillobj),
 * one of its entries, the lot id and lot number fields, and field mappings in three entries:
 * mainfentry and lotmfreturnentry target bd_lot, and trackentry targets bd_lotmovetrack. Each
 * selector click opens a field tree built by MetaHelper with a selection strategy, and the tree's
 * close callback carries an action id that routes the chosen node back to the right header field
 * or entry row. Changing the source bill, its entry or a mapped name cell clears the values that
 * depend on it. The bill filter grid's condition is kept as JSON in billfilter; it is read in
 * beforeBindData and written back before save.
 */
package kd.mpscmm.mscommon.lotmainfile.formPlugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.business.helper.MetaHelper;
import kd.mpscmm.mscommon.business.strategy.CompositeStrategy;
import kd.mpscmm.mscommon.business.strategy.EntryNodeStrategy;
import kd.mpscmm.mscommon.business.strategy.EntryStrategy;
import kd.mpscmm.mscommon.business.strategy.FilterStrategy;
import kd.mpscmm.mscommon.business.strategy.IColsSelectStrategy;
import kd.mpscmm.mscommon.business.strategy.SimpleStrategy;
import kd.mpscmm.mscommon.business.strategy.TypeSelectStategy;
import kd.mpscmm.mscommon.common.colsAssist.SelectParams;
import kd.mpscmm.mscommon.common.utils.ColsTreeUtil;
import kd.mpscmm.mscommon.common.utils.FormUtil;

/**
 * Also implements EntryGridBindDataListener so initialize can hook the lotmfreturnentry grid, and
 * entryGridBindData can then lock cells row by row as rows are bound.
 */
public class LotBillConfigEditPlugin extends AbstractBasePlugIn implements EntryGridBindDataListener{
	
	/** 单据体选择框标识 */
    private static final String SRCBILLENTRYCB = "srcbillentryCB";
    /** 批号字段选择标识 */
    private static final String LOTIDCB = "LotidCB";
    /** 批号号码字段选择标识 **/
    private static final String LOTNUMBERCB = "LotNumberCB";
    /** 目标单据字段选择框标识（主档单据分录/物料主档子实体） */
    private static final String MAINF_COLCB = "mainfColCB";
    /** 来源单据字段选择框标识 （主档单据分录/物料主档子实体） */
    private static final String MAINFSRC_COLCB = "mainfsrcbillColCB";
    /** 目标单据字段选择框标识（变动记录单分录） */
    private static final String TRACK_COLCB = "trackColCB";
    /** 来源单据字段选择框标识 （变动记录单分录） */
    private static final String TRACKSRC_COLCB = "tracksrcbillColCB";
    /** 目标单据字段选择框标识（反写物料主档分录） */
    private static final String LOTMFRETURN_COLCB = "lotMFReturnColCB";
    /** 来源单据字段选择框标识 （反写物料主档分录） */
    private static final String LOTMFRETURNSRC_COLCB = "lotMFReturnSrcbillColCB";
    /**
     * 主档单据分录固定存在的字段
     */
    private static final List<String> mainfileFixCols = Arrays.asList("masterfiletype", "auxpty", "lot", "supplier",
            "supplierlot", "model", "supplierlot", "producedept", "createtime", "customer", "modifytime", "modifier",
            "disabler", "disabledate", "name", "status", "enable", "lotstatus");
    /**
     * 批号变动记录固定存在的字段
     */
    private static final List<String> movetrackFixCols = Arrays.asList("lot", "billentity", "movedirect", "dseq",
            "srclotnum", "billid", "billentrytype", "billentryid", "lotidfield", "lotbillconf", "invdc", "entrydc",
            "createtime");

    /**
     * bd_lot target keys whose mainfentry update condition is forced and locked. afterBindData and
     * objColCloseCallBack each copy these into a HashSet before checking a row's target column.
     */
    private static final String[] LOCK_UPD_KEYS = new String[] { "creator", "material", "number", "instockdate",
            "createorg" };
    
    /**
     * Registers the row-binding listener only when the form has a lotmfreturnentry grid;
     * getControl returning null skips it.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = getView().getControl("lotmfreturnentry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    /**
     * The filter grid gets its entity number and candidate columns first, and then the stored
     * condition from billfilter is loaded into it.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 设置FilterGrid控件的字段备选项
        setCols4FilterGridAndOpe();
        // 绑定基础资料单据过滤条件数据
        bindBillFilterInfo();
    }

    /**
     * Cell enable state is set through the view, not held in the row data, so the locks are
     * applied again on every bind: each mainfentry row whose mainfcol is in LOCK_UPD_KEYS gets its
     * updateconditon cell disabled. Rows with an empty mainfcol are skipped.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = getModel();
        int rowCount = model.getEntryRowCount("mainfentry");
        Set<Object> lockKeys = new HashSet<>();
        for (String key : LOCK_UPD_KEYS) {
            lockKeys.add(key);
        }
        for (int i = 0; i < rowCount; i++) {
            String tarCol = (String) model.getValue("mainfcol", i);
            if (!StringUtils.isBlank(tarCol) && lockKeys.contains(tarCol)) {
                getView().setEnable(Boolean.FALSE, i, new String[] { "updateconditon" });
            }
        }
        // 根据是否预置设置内容面板的可编辑性
        this.setEnable();
    }

    /**
     * With no source bill chosen the grid gets an empty column list. Otherwise the columns come
     * from EntityTypeUtil.getFilterColumns on the source bill's main entity type, and the grid's
     * entity number is set to that type's name. updateView pushes either result to the client.
     */
    private void setCols4FilterGridAndOpe() {
        // 设置FilterGrid控件的字段备选项
        IFormView view = this.getView();
        FilterGrid filterGrid = view.getControl("billfiltergrid");
        MainEntityType entityType = getSourceBillMainEntityType();
        if (entityType == null) {
            filterGrid.setFilterColumns(Collections.emptyList());
        } else {
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols = helper.getFilterColumns(entityType, true);
            filterGrid.setEntityNumber(entityType.getName());
            filterGrid.setFilterColumns(cols);
        }
        view.updateView("billfiltergrid");
    }
    
    /*
     * EntryGridBindDataListener 监听事件，反写物料主档分录绑定动作
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Runs for each lotmfreturnentry row being bound. The locks match the values
        // objColCloseCallBack forces on a pick. A "number" or "material" target locks both
        // selectcondition and returnbill. A "createorg" target locks only returnbill. Any other
        // target leaves both cells as they are.
        List<RowDataEntity> entities = e.getRows();
        IFormView view = this.getView();
        entities.forEach(entry -> {
            int rowIndex = entry.getRowIndex();
            DynamicObject entryObj = entry.getDataEntity();
            String returnMainfcol = entryObj.getString("lotmfreturncol");
            if ("number".equals(returnMainfcol) || "material".equals(returnMainfcol)) {
            	view.setEnable(false, rowIndex, "selectcondition");
            	view.setEnable(false, rowIndex, "returnbill");
            } else if ("createorg".equals(returnMainfcol)) {
            	view.setEnable(false, rowIndex, "returnbill");
            }
        });
    }
    
    /**
     * A blank billfilter yields a new empty FilterCondition, so the grid always receives a
     * condition object. Otherwise the JSON written by parseBillFilterInfo at save time is
     * deserialized.
     */
    private void bindBillFilterInfo() {
        String billFilterStr = this.getModel().getDataEntity().getString("billfilter");
        FilterCondition condition = null;
        if (StringUtils.isBlank(billFilterStr)) {
            condition = new FilterCondition();
        } else {
            condition = SerializationUtils.fromJsonString(billFilterStr, FilterCondition.class);
        }
        FilterGrid filterGrid = this.getControl("billfiltergrid");
        filterGrid.SetValue(condition);
    }
    
    /**
     * 获取来源单据主实体类型
     * @return
     */
    private MainEntityType getSourceBillMainEntityType() {
        // The number of the chosen srcbillobj record is used as the metadata entity number. The
        // result is null when no source bill is set, which makes checkChooseEntity reject a pick
        // and checkDatabaseCol return false.
        IDataModel model = this.getModel();
        DynamicObject sourceBill = model.getDataEntity().getDynamicObject("srcbillobj");
        if (sourceBill == null) {
            return null;
        }
        String metaDataNo = sourceBill.getString("number");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(metaDataNo);
        return mainEntityType;
    }
    
    /**
     * A preset configuration disables the whole conentpanel. Any other configuration enables it
     * again, so the panel state always follows ispreset.
     */
    private void setEnable() {
        boolean isPreset = this.getModel().getDataEntity().getBoolean("ispreset");
        if (isPreset) {
            getView().setEnable(Boolean.FALSE, new String[] { "conentpanel" });
        } else {
            getView().setEnable(Boolean.TRUE, new String[] { "conentpanel" });
        }
    }
    
    /**
     * Each of the nine selector fields opens a field tree through click. None of them is edited as
     * a plain value.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { "srcbillentry", "mainfcolno", "mainfsrcbillcolno", "trackcolno",
                "tracksrcbillcolno", "lotmfreturncolno", "lotmfreturnsrcbillcolno", "lotidfield", "lotnumberfield" });
    }
    
    /**
     * Header selectors (source entry, lot id field, lot number field) and per-row target and
     * source selectors each go to their own handler. Unknown keys are ignored.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
        case "srcbillentry":// 单据体选择框
            clickSrcBillEntry();
            break;
        case "lotidfield":
        case "lotnumberfield":
            clickCtrlCol(key);
			break;
        case "mainfcolno": // 目标单据字段选择框（主档单据分录/物料主档子实体）
        case "trackcolno": // 目标单据字段选择框（变动记录单）
        case "lotmfreturncolno":
            clickTargetObjCol(key);
            break;
        case "mainfsrcbillcolno": // 来源单据字段选择框 （主档单据分录/物料主档子实体）
        case "tracksrcbillcolno": // 来源单据字段选择框 （变动记录单）
        case "lotmfreturnsrcbillcolno":
            clickSourceObjCol(key);
            break;
        default:
            break;
        }
    }
    
    /**
     * 处理批号字段选择动作
     * 
     * @param key
     */
    private void clickCtrlCol(String key) {
        // Both the source bill and its entry must be chosen; each missing value shows its own tip
        // and stops the selection.
        IDataModel model = this.getModel();
        
        // 单据实体编码
        String sourcebilltype = checkSourcebilltype(model);
        if (sourcebilltype == null) {
            return;
        }
        
        String sourceBillEntry = checkSourceBillEntry(model);
        if (sourceBillEntry == null) {
            return;
        }
        // The im_billtpl template supplies the reference property whose type the tree filters on:
        // "lot" for the lot id field and "lotnumber" for the lot number field. The type filter is
        // then combined with a node filter limited to the chosen source entry. click passes only
        // these two keys here.
        IDataEntityType billTplEntityType = EntityMetadataCache.getDataEntityType("im_billtpl");
        IDataEntityProperty property = null;
        String colCBName = null;
        switch (key) {
        case "lotidfield":
            property = billTplEntityType.findProperty("lot");
            colCBName = LOTIDCB;
            break;
        case "lotnumberfield":
            property = billTplEntityType.findProperty("lotnumber");
            colCBName = LOTNUMBERCB;
            break;
        default:
            break;
        }
        
        // 按字段类型过滤
        TypeSelectStategy typeSelectStategy = new TypeSelectStategy(property, false);
        // 单据体为来源源单据体
        EntryNodeStrategy entryNodeStrategy = new EntryNodeStrategy(Collections.singletonList(sourceBillEntry), false);

        // 上面两点组成组合策略
        CompositeStrategy compStrategy = new CompositeStrategy(Arrays.asList(typeSelectStategy, entryNodeStrategy));

        // 展示字段树
        showColsTreePage(sourcebilltype, compStrategy, colCBName,
                ResManager.loadKDString("请选择字段", "plsselectfield_0", "mpscmm-mscommon-lotmainfile"));
    }

    /**
     * 处理单据体选择动作
     * 
     */
    private void clickSrcBillEntry() {
        // Only the source bill is required here, because this pick is what chooses the entry. The
        // answer comes back under SRCBILLENTRYCB.
        IDataModel model = this.getModel();
        String sourcebilltype = checkSourcebilltype(model);
        if (sourcebilltype == null) {
            return;
        }
        // 展示字段树 只展示单据体，不展示字段
        showColsTreePage(sourcebilltype, new EntryStrategy(), SRCBILLENTRYCB,
                ResManager.loadKDString("请选择单据体", "plsselectfield_1", "mpscmm-mscommon-lotmainfile"));
    }

    /**
     * 处理目标单据字段选择动作（目标单据有可能是：主档单据分录/物料主档子实体/变动记录单分录）
     * 
     * @param key 点击选择的触发key
     */
    private void clickTargetObjCol(String key) {
        // Maps the clicked selector to its target entity, entry, key column and callback id. An
        // unknown key returns before any tree is built.
        String entryName = null;
        String colName = null;
        String colCBName = null;
        String targetObj = null;
        List<String> existCols = null;
        switch (key) {
        case "mainfcolno":
            targetObj = "bd_lot";
            entryName = "mainfentry";
            colName = "mainfcol";
            colCBName = MAINF_COLCB;
            break;
        case "trackcolno":
            targetObj = "bd_lotmovetrack";
            entryName = "trackentry";
            colName = "trackcol";
            colCBName = TRACK_COLCB;
            break;
        case "lotmfreturncolno":
            targetObj = "bd_lot";
            entryName = "lotmfreturnentry";
            colName = "lotmfreturncol";
            colCBName = LOTMFRETURN_COLCB;
            break;
        default:
            return;
        }

        // 已选择字段加入过滤条件
        existCols = new ArrayList<>(16);
        // currentorgid is always on the exclusion list passed to FilterStrategy, for both target
        // entities.
        existCols.add("currentorgid");

        // Every key already chosen in this entry is added, so a target field mapped in one row is
        // not offered again in another. Empty cells are skipped. For example, mainfentry rows
        // holding "material" and "number" put both on the list, followed by entryentity and the
        // fixed bd_lot names. Those fixed names apply to lotmfreturnentry as well, since it also
        // targets bd_lot.
        DynamicObjectCollection colsMap = this.getModel().getEntryEntity(entryName);
        for (DynamicObject colMap : colsMap) {
            String targetObjCol = colMap.getString(colName);
            if (StringUtils.isNotEmpty(targetObjCol)) {
                existCols.add(targetObjCol);
            }
        }

        // 固定已选择字段加入过滤条件
        if ("bd_lot".equals(targetObj)) {
            // 排除实体对象entryentity
            existCols.add("entryentity");
            // 主档单据分录固定存在部分数据
            existCols.addAll(mainfileFixCols);
        } else if ("bd_lotmovetrack".equals(targetObj)) {
            // 变动记录单分录字段固定存在部分数据
            existCols.addAll(movetrackFixCols);
        }

        // 展示字段树
        showColsTreePage(targetObj, new FilterStrategy(existCols, true), colCBName,
                ResManager.loadKDString("请选择字段", "plsselectfield_0", "mpscmm-mscommon-lotmainfile"));
    }

    /**
     * 处理来源单据字段选择动作（目标单据有可能是：主档单据分录/物料主档子实体/变动记录单分录）
     * 
     * @param key 点击选择的trigger
     */
    private void clickSourceObjCol(String key) {
        // trackentry is the only case that also allows the parent of the source entry, through
        // chooseParentEntity.
        String targetObjtype = null;
        String entryName = null;
        String targetColName = null;
        String srcColCBName = null;
        boolean chooseParentEntity = false;
        switch (key) {
        case "mainfsrcbillcolno":
            targetObjtype = "bd_lot";
            entryName = "mainfentry";
            targetColName = "mainfcol";
            srcColCBName = MAINFSRC_COLCB;
            break;
        case "tracksrcbillcolno":
            targetObjtype = "bd_lotmovetrack";
            entryName = "trackentry";
            targetColName = "trackcol";
            srcColCBName = TRACKSRC_COLCB;
            chooseParentEntity = true;
            break;
        case "lotmfreturnsrcbillcolno":
            targetObjtype = "bd_lot";
            entryName = "lotmfreturnentry";
            targetColName = "lotmfreturncol";
            srcColCBName = LOTMFRETURNSRC_COLCB;
            break;
        default:
            return;
        }

        // The source bill and source entry checks come before the row check, so their tips take
        // precedence over the empty-target tip.
        IDataModel model = this.getModel();
        String sourcebilltype = checkSourcebilltype(model);
        if (sourcebilltype == null) {
            return;
        }

        String sourceBillEntry = checkSourceBillEntry(model);
        if (sourceBillEntry == null) {
            return;
        }

        // 获取当前行的目标字段，用于构造字段树的过滤条件
        int index = this.getModel().getEntryCurrentRowIndex(entryName);
        // The row used is the entry's current row, which is the row whose selector was clicked.
        String prop = (String) this.getModel().getValue(targetColName, index);

        // A source field can only be chosen once the row has a target field, because the target's
        // type drives the tree filter and the caption.
        if (StringUtils.isEmpty(prop)) {
            String message = ResManager.loadKDString("当前行目标业务对象实体名称为空，请先选择目标业务对象实体名称。", "PlsCheckTargetObjCol", "mpscmm-mscommon-lotmainfile");
            this.getView().showTipNotification(message);
            return;
        }
        // 获取目标字段的值类型（考虑到目标可能选择实体，所以获取最后一个.后面的字段名为属性）
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(targetObjtype);
        // A target key can be a dotted path into a child entity, so only the last segment is
        // looked up on the target entity. For example, a stored key "a.b" resolves property "b".
        String[] props = prop.split("\\.");
        if (props.length > 1) {
            prop = props[props.length - 1];
        }
        IDataEntityProperty property = dataEntityType.findProperty(prop);
        // The caption shows the localized display name of the target property.
        String caption = String.format(ResManager.loadKDString("请选择“%s”的映射字段。", "plsselectmapfield", "mpscmm-mscommon-lotmainfile"), property.getDisplayName().getLocaleValue());

        // 以目标字段的值类型为过滤条件
        TypeSelectStategy typeSelectStategy = new TypeSelectStategy(property);

        // 单据体为来源源单据体
        List<String> chooseEntries = new ArrayList<>(2);
        // The tree is limited to the chosen source entry, plus its parent entry for trackentry.
        chooseEntries.add(sourceBillEntry);
        if (chooseParentEntity) {
            // 变动记录单分录：来源单据体存在父分录时也需要被包含
            EntityType billEntryEntityType = EntityMetadataCache.getDataEntityType(sourcebilltype)
                    .getAllEntities().get(sourceBillEntry);
            // The parent is added only when it is not the main entity, that is, when the chosen
            // source entry is itself nested under another entry.
            IDataEntityType billEntryParent = billEntryEntityType.getParent();
            if (!(billEntryParent instanceof MainEntityType)) {
                chooseEntries.add(billEntryParent.getName());
            }
        }
        EntryNodeStrategy entryNodeStrategy = new EntryNodeStrategy(chooseEntries, true);

        // 上面两点组成组合策略
        CompositeStrategy compStrategy = new CompositeStrategy(Arrays.asList(typeSelectStategy, entryNodeStrategy));

        // 展示字段树
        showColsTreePage(sourcebilltype, compStrategy, srcColCBName, caption);
    }

    /**
     * 检查来源单据
     * 
     * @param model
     * @return
     */
    private String checkSourcebilltype(IDataModel model) {
        // Returns the source bill's number as the entity number, or shows a tip and returns null
        // when no source bill is set. Every selector handler stops on null.
        DynamicObject sourceBill = (DynamicObject) model.getValue("srcbillobj");
        if (sourceBill == null) {
            String message = ResManager.loadKDString("来源单据为空，请先选择来源单据。", "PlsSelectSourceBill", "mpscmm-mscommon-lotmainfile");
            this.getView().showTipNotification(message);
            return null;
        }
        return sourceBill.getString("number");
    }

    /**
     * 检查来源单据体
     * 
     * @param model
     * @return
     */
    private String checkSourceBillEntry(IDataModel model) {
        // Null and empty strings are both treated as no entry chosen. The tip is shown and null is
        // returned.
        String sourceBillEntry = model.getDataEntity().getString("srcbillentry");
        if (sourceBillEntry == null || sourceBillEntry.isEmpty()) {
            String message = ResManager.loadKDString("来源单据体为空，请先选择来源单据体。", "PlsSelectSourceEntry", "mpscmm-mscommon-lotmainfile");
            this.getView().showTipNotification(message);
            return null;
        }
        return sourceBillEntry;
    }

    /**
     * 按照策略打开字段树页面
     * 
     * @param entityNumber    构造字段树使用的实体
     * @param colsStrategy    选择过滤字段的策略（如果为空则使用空策略SimpleStrategy）
     * @param key             字段树页面关闭后，回调事件的参数
     * @param colDisplayName  字段树页面的标题，null或empty时不设置
     */
    private void showColsTreePage(String entityNumber, IColsSelectStrategy colsStrategy, String key,
            String colDisplayName) {
        // A null strategy falls back to SimpleStrategy.
        if (colsStrategy == null) {
            colsStrategy = new SimpleStrategy();
        }
        SelectParams params = new SelectParams();
        // MetaHelper builds the field tree of entityNumber as JSON, filtered by the strategy. The
        // tree page opens with a CloseCallBack whose action id is key, so closedCallBack can tell
        // which selector the answer belongs to. An empty caption keeps the page's own title.
        MetaHelper metaHelper = new MetaHelper(colsStrategy, entityNumber);
        // 构造树形结构的json数据
        String jsonTree = metaHelper.buildTree2JSON();

        params.setJsonTree(jsonTree);
        FormShowParameter fp = FormUtil.readyColsTreePage(params, new CloseCallBack(this, key));
        // 设置字段树页面标题
        if (StringUtils.isNotEmpty(colDisplayName)) {
            fp.setCaption(colDisplayName);
        }
        this.getView().showForm(fp);
    }

    
    /**
     * SRCBILLENTRYCB, LOTIDCB and LOTNUMBERCB write header fields; the six column ids write into
     * the current row of an entry. Other action ids are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        switch (actionId) {
        case SRCBILLENTRYCB:
        case LOTIDCB:
        case LOTNUMBERCB:
            objCloseCallBack(e, actionId);
            break;
        case MAINF_COLCB:
        case TRACK_COLCB:
        case LOTMFRETURN_COLCB:
        case MAINFSRC_COLCB:
        case TRACKSRC_COLCB:
        case LOTMFRETURNSRC_COLCB:
            objColCloseCallBack(e, actionId);
            break;
        default:
            break;
        }

    }

    /**
     * Handles header picks. The source entry pick is stored without checks. The lot id and lot
     * number picks must not be an entity of the source bill and must have a database column. Only
     * the lot id pick also stores the node text, in lotid.
     */
    private void objCloseCallBack(ClosedCallBackEvent e, String actionId) {
        String col = null;
        String colName = null;
        boolean valProp = false;
        boolean valDBCol = false;
        switch (actionId) {
        case SRCBILLENTRYCB:
            col = "srcbillentry";
            colName = "srcbillentryname";
            break;
        case LOTIDCB:
            col = "lotidfield";
            colName = "lotid";
            valProp = true;
            valDBCol = true;
            break;
        case LOTNUMBERCB:
            col = "lotnumberfield";
            valProp = true;
            valDBCol = true;
            break;
        default:
            return;
        }

        IDataModel model = this.getModel();
        // An empty or missing return means the tree was closed without a choice, and nothing
        // changes. Only the first selected node is used.
        JSONArray data = ColsTreeUtil.parseReturnData(e);
        if (data == null || data.isEmpty()) {
            // 没选择数据
            return;
        }
        JSONObject info = data.getJSONObject(0);
        // Either check failing returns without writing anything. checkChooseEntity also rejects
        // every pick when the source bill is unset.
        String id = info.getString("id");

        // 检查选择
        if (valProp && checkChooseEntity(id)) {
            return;
        }
        if (valDBCol) {
            MainEntityType meta = getSourceBillMainEntityType();
            if (!checkDatabaseCol(meta, id)) {
                return;
            }
        }

        // 设置选择的值
        model.setValue(col, id);
        // 设置名称
        if (colName != null) {
            // The name is written after the key. A changed srcbillentry reaches changeSourceBill
            // through propertyChanged, and that clears srcbillentryname; writing the name first
            // would lose it.
            model.setValue(colName, info.getString("text"));
        }
    }

    /**
     * 处理目标单据字段选择回调事件（目标单据有可能是：主档单据分录/物料主档子实体/变动记录单分录）
     * 
     * @param actionId 对应的目标单据actionID
     */
    private void objColCloseCallBack(ClosedCallBackEvent e, String actionId) {
        // Target picks are checked against the target entity's metadata and also clear the row's
        // source mapping, since that mapping was chosen to match the old target's type. Source
        // picks are checked against the source bill and must not be an entity node.
        String entryName = null;
        String colNo = null;
        String col = null;
        String clrColNo = null;
        String clrCol = null;
        boolean valSrcEntry = false;

        MainEntityType meta;

        switch (actionId) {
        case MAINF_COLCB:
            entryName = "mainfentry";
            colNo = "mainfcolno";
            col = "mainfcol";
            clrColNo = "mainfsrcbillcolno";
            clrCol = "mainfsrcbillcol";
            meta = EntityMetadataCache.getDataEntityType("bd_lot");
            break;
        case TRACK_COLCB:
            entryName = "trackentry";
            colNo = "trackcolno";
            col = "trackcol";
            clrColNo = "tracksrcbillcolno";
            clrCol = "tracksrcbillcol";
            meta = EntityMetadataCache.getDataEntityType("bd_lotmovetrack");
            break;
        case LOTMFRETURN_COLCB:
            entryName = "lotmfreturnentry";
            colNo = "lotmfreturncolno";
            col = "lotmfreturncol";
            clrColNo = "lotmfreturnsrcbillcolno";
            clrCol = "lotmfreturnsrcbillcol";
            meta = EntityMetadataCache.getDataEntityType("bd_lot");
            break;
        case MAINFSRC_COLCB:
            entryName = "mainfentry";
            colNo = "mainfsrcbillcolno";
            col = "mainfsrcbillcol";
            valSrcEntry = true;
            meta = getSourceBillMainEntityType();
            break;
        case TRACKSRC_COLCB:
            entryName = "trackentry";
            colNo = "tracksrcbillcolno";
            col = "tracksrcbillcol";
            valSrcEntry = true;
            meta = getSourceBillMainEntityType();
            break;
        case LOTMFRETURNSRC_COLCB:
            entryName = "lotmfreturnentry";
            colNo = "lotmfreturnsrcbillcolno";
            col = "lotmfreturnsrcbillcol";
            valSrcEntry = true;
            meta = getSourceBillMainEntityType();
            break;
        default: return;
        }

        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // The row is the entry's current row, the same row the selector was clicked in.
        int index = model.getEntryCurrentRowIndex(entryName);
        JSONArray data = ColsTreeUtil.parseReturnData(e);
        if (data == null || data.isEmpty()) {
            // 没选择数据
            return;
        }
        // Only the first selected node is used. A pick whose field has no database column is
        // dropped, and checkDatabaseCol shows the tip.
        JSONObject info = data.getJSONObject(0);
        String id = info.getString("id");

        // 检查选择
        if (valSrcEntry && checkChooseEntity(id)) {
            return;
        }

        if (!checkDatabaseCol(meta, id)) {
            return;
        }

        // 设置选择的值
        model.beginInit();
        // Writes are wrapped in beginInit/endInit because writing the name cell (for example
        // mainfcolno) would otherwise reach changeTargetObjCol through propertyChanged and clear
        // the key just written. Since the writes happen during init, each touched cell is
        // refreshed explicitly afterwards.
        model.setValue(col, id, index);
        model.setValue(colNo, info.getString("text"), index);
        if (clrColNo != null) {
            model.setValue(clrColNo, null, index);
        }
        if (clrCol != null) {
            model.setValue(clrCol, null, index);
        }
        model.endInit();

        view.updateView(col, index);
        view.updateView(colNo, index);
        if (clrColNo != null) {
            view.updateView(clrColNo, index);
        }
        if (clrCol != null) {
            view.updateView(clrCol, index);
        }
        // A mainfentry target in LOCK_UPD_KEYS has its update condition forced to "2" and locked
        // for the row. Any other mainfentry target unlocks the cell again, because the row may
        // have held a locked column before. updateconditon is a mainfentry field, so picks in the
        // other entries and source picks leave it alone.
        Set<Object> lockKeys = new HashSet<>();
        for (String key : LOCK_UPD_KEYS) {
            lockKeys.add(key);
        }
        if (MAINF_COLCB.equals(actionId) && StringUtils.isNotBlank(id) && lockKeys.contains(id)) {
            model.setValue("updateconditon", "2", index);
            // 不可编辑
            getView().setEnable(Boolean.FALSE, index, new String[] { "updateconditon" });
        } else if (MAINF_COLCB.equals(actionId)) {
            // 可编辑
            getView().setEnable(Boolean.TRUE, index, new String[] { "updateconditon" });
        }

        // lotmfreturnentry picks force the flags that entryGridBindData later locks. "number"
        // gives selectcondition false and returnbill true. "material" gives selectcondition true
        // and returnbill false. "createorg" sets returnbill false and leaves selectcondition as it
        // is.
        if (LOTMFRETURN_COLCB.equals(actionId)) {
            if (id.equals("number")) {
                model.setValue("selectcondition", false, index);
                model.setValue("returnbill", true, index);
            } else if (id.equals("material")) {
                model.setValue("selectcondition", true, index);
                model.setValue("returnbill", false, index);
            } else if (id.equals("createorg")) {
                model.setValue("returnbill", false, index);
            }
        }
    }

    /**
     * 检查选择的是否为来源单据的实体（实体不允许选择）；来源单据为空时也视为不允许
     * 
     * @param prop
     * @return
     */
    private boolean checkChooseEntity(String prop) {
        // Returns true when the pick must be rejected. That happens when the id is a key in the
        // source bill's entity map, such as the source entry itself, and also when no source bill
        // is set.
        MainEntityType meta = getSourceBillMainEntityType();
        if (meta != null) {
            return meta.getAllEntities().containsKey(prop);
        }
        return true;
    }
    
    /**
     * 检查选择的字段对应数据库中字段是否存在（有些字段没有存入数据库中）
     * 
     * @param meta
     * @param id
     * @return
     */
    private boolean checkDatabaseCol(MainEntityType meta, String id) {
        // A null metadata returns false without a tip, which happens for source picks when no
        // source bill is set.
        if (meta == null) {
            return false;
        }
        IDataEntityProperty prop;
        // A dotted id names a field inside a child entity: the second-to-last segment is the
        // entity key and the last is the field. For example, "entryentity.qty" looks up qty in
        // entryentity's fields. An id without dots is looked up among all fields of the entity.
        String[] keys = id.split("\\.");
        if (keys.length >= 2) {
            // 选择的字段为子实体字段
            String entry = keys[keys.length - 2];
            String key = keys[keys.length - 1];
            prop = meta.getAllEntities().get(entry).getFields().get(key);
        } else {
            prop = meta.getAllFields().get(id);
        }
        // A field counts as stored only when its alias is non-empty. Otherwise a tip is shown and
        // the pick is refused.
        String dbCol = prop.getAlias();
        boolean isDBCol = dbCol != null && !dbCol.isEmpty();
        if (!isDBCol) {
            this.getView().showTipNotification(ResManager.loadKDString("不能选择数据库字段名为空的字段。", "PlsSelectDBCol", "mpscmm-mscommon-lotmainfile"));
            return false;
        }
        return true;
    }
    
    /**
     * Source bill and entry changes clear dependent values, and each of the six name cells clears
     * its own key when edited directly.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
        case "srcbillobj":
        case "srcbillentry":
            changeSourceBill(e, key);
            break;
        case "mainfcolno":
        case "trackcolno":
        case "lotmfreturncolno":
        case "mainfsrcbillcolno":
        case "tracksrcbillcolno":
        case "lotmfreturnsrcbillcolno":
            changeTargetObjCol(e, key);
            break;
        default:
            break;
        }
    }

    /**
     * 字段名称发生变化时，清空对应的字段值（目标字段变化时同时清空来源字段）
     * 
     * @param e
     * @param key
     */
    private void changeTargetObjCol(PropertyChangedArgs e, String key) {
        // Name cells reached here by a direct edit lose their key. Target name cells also lose the
        // row's source mapping. Tree picks avoid this path by writing inside beginInit.
        String entryName = null;
        String tarCol = null;
        String srcColNo = null;
        String srcCol = null;
        switch (key) {
        case "mainfcolno":
            entryName = "mainfentry";
            tarCol = "mainfcol";
            srcColNo = "mainfsrcbillcolno";
            srcCol = "mainfsrcbillcol";
            break;
        case "trackcolno":
            entryName = "trackentry";
            tarCol = "trackcol";
            srcColNo = "tracksrcbillcolno";
            srcCol = "tracksrcbillcol";
            break;
        case "lotmfreturncolno":
            entryName = "lotmfreturnentry";
            tarCol = "lotmfreturncol";
            srcColNo = "lotmfreturnsrcbillcolno";
            srcCol = "lotmfreturnsrcbillcol";
            break;
        case "mainfsrcbillcolno":
            entryName = "mainfentry";
            tarCol = "mainfsrcbillcol";
            break;
        case "tracksrcbillcolno":
            entryName = "trackentry";
            tarCol = "tracksrcbillcol";
            break;
        case "lotmfreturnsrcbillcolno":
            entryName = "lotmfreturnentry";
            tarCol = "lotmfreturnsrcbillcol";
            break;
        default: break;
        }

        // The change set supplies one entry per changed row; each row index is cleared on its own.
        ChangeData[] changeSet = e.getChangeSet();
        IDataModel model = this.getModel();
        // Every changed row is handled, which covers batch edits as well as a single cell.
        // Clearing a mainfentry target also releases any lock that objColCloseCallBack put on the
        // update condition.
        for (ChangeData changeData : changeSet) {
            int rowIndex = changeData.getRowIndex();
            model.setValue(tarCol, null, rowIndex);
            if (srcColNo != null) {
                model.setValue(srcColNo, null, rowIndex);
            }
            if (srcCol != null) {
                model.setValue(srcCol, null, rowIndex);
            }
            if ("mainfcolno".equals(key)) {
                getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "updateconditon" });
            }
        }
    }

    /**
     * 处理来源单据发生变化的动作
     * 
     * @param e
     * @param key
     */
    private void changeSourceBill(PropertyChangedArgs e, String key) {
        // The clears run inside beginInit so the writes to srcbillentry and the entry name cells
        // do not re-enter propertyChanged. One full updateView at the end refreshes the form.
        IDataModel model = this.getModel();
        model.beginInit();
        // Only a new source bill type resets the entry choice and the bill filter, since both
        // belong to the old bill's metadata.
        if ("srcbillobj".equals(key)) {
            // 来源单据类型发生修改，来源源单据体的值，名称，目标单据字段，来源单据字段的值都需要进行清空
            // 清空 srcbillentry, srcbillentryname，清空目标单据字段，来源单据字段
            // 清空 filterBill
            // 还原filterBill字段下拉值

            // 首先清空 srcbillentry, srcbillentryname
            model.setValue("srcbillentry", null);
            // srcbillentry is cleared just before this line, so nothing from the old bill type
            // stays selected.
            model.setValue("srcbillentryname", null);
            
            // 清空filterBill
            FilterGrid filterGrid = this.getControl("billfiltergrid");
            // The grid is emptied and billfilter is set to "", which bindBillFilterInfo treats as
            // an empty condition. setCols4FilterGridAndOpe then reloads the grid's columns for the
            // new bill type, or an empty list when the bill was cleared.
            filterGrid.SetValue(new FilterCondition());
            model.setValue("billfilter", "");
            
            // 还原数据
            this.setCols4FilterGridAndOpe();
        }

        // A new source entry keeps the bill filter, because the filter belongs to the whole bill,
        // but the old entry's display name no longer applies.
        if ("srcbillentry".equals(key)) {
            model.setValue("srcbillentryname", null);
        }

        // 批号字段选择设置为空
        model.setValue("lotid", null);
        // The lot fields were chosen from the old source entry, so they are cleared for both kinds
        // of change.
        model.setValue("lotidfield", null);
        model.setValue("lotnumberfield", null);

        // Every row in all three entries loses its source key and name, because those point into
        // the old source bill or entry. Target keys stay, since bd_lot and bd_lotmovetrack do not
        // change.
        DynamicObjectCollection mainfEntries = this.getModel().getEntryEntity("mainfentry");
        DynamicObjectCollection trackEntries = this.getModel().getEntryEntity("trackentry");
        DynamicObjectCollection lotMFReturnEntries = this.getModel().getEntryEntity("lotmfreturnentry");

        if (!mainfEntries.isEmpty()) {
            for (int i = 0; i < mainfEntries.size(); i++) {
                model.setValue("mainfsrcbillcolno", null, i);
                model.setValue("mainfsrcbillcol", null, i);
            }
        }
        if (!trackEntries.isEmpty()) {
            for (int i = 0; i < trackEntries.size(); i++) {
                model.setValue("tracksrcbillcolno", null, i);
                model.setValue("tracksrcbillcol", null, i);
            }
        }
        if (!lotMFReturnEntries.isEmpty()) {
            for (int i = 0; i < lotMFReturnEntries.size(); i++) {
                model.setValue("lotmfreturnsrcbillcolno", null, i);
                model.setValue("lotmfreturnsrcbillcol", null, i);
            }
        }
        model.endInit();
        getView().updateView();
    }

    /**
     * Only the save operation is intercepted; others pass through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (key) {
        case "save":
            beforeSave(e);
            break;
        default:
            break;
        }
    }

    /**
     * billfilter is written before save so the grid's current condition is persisted with the
     * record. bindBillFilterInfo reads it back on the next bind.
     */
    private void beforeSave(BeforeDoOperationEventArgs e) {
        IDataModel model = getModel();
        // 保存基础资料单据过滤条件
        String billFilterInfo = this.parseBillFilterInfo();
        model.setValue("billfilter", billFilterInfo);

    }
    
    /**
     * Serializes the grid state's condition to JSON with SerializationUtils, the same format
     * bindBillFilterInfo deserializes.
     */
    private String parseBillFilterInfo() {
        FilterGrid grid = this.getControl("billfiltergrid");
        FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        String jsonStr = SerializationUtils.toJsonString(condition);
        return jsonStr;
    }
    
    /**
     * After load, display names are filled in from the stored keys.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        FieldFormTranslator translator = FieldFormTranslator.create(this.getModel());
        String billEntity = null;
        // billEntity stays null when no source bill is set, and it is passed that way to the
        // source-column translations.
        DynamicObject srcObj = (DynamicObject) this.getModel().getValue("srcbillobj");
        if (srcObj != null) {
            billEntity = srcObj.getString("number");
        }
        if (billEntity != null) {
            // 设置单据体显示
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billEntity);
            // The source entry's display name comes from the property with that key on the source
            // bill's metadata. A key that is not found leaves the name unchanged.
            String entryKey = (String) this.getModel().getValue("srcbillentry");
            if (entryKey != null) {
                IDataEntityProperty prop = entityType.findProperty(entryKey);
                if (prop != null) {
                    this.getModel().setValue("srcbillentryname", prop.getDisplayName().getLocaleValue());
                }
            }
        }
        try {
            translator.entryToEntryTranslate("mainfentry", "bd_lot", "mainfcol", "mainfcolno");
            // Each call passes an entry, the entity its keys belong to, the key column and its
            // name column. Target columns use bd_lot or bd_lotmovetrack, and source columns use
            // the source bill.
            translator.entryToEntryTranslate("mainfentry", billEntity, "mainfsrcbillcol", "mainfsrcbillcolno");
            translator.entryToEntryTranslate("lotmfreturnentry", "bd_lot", "lotmfreturncol", "lotmfreturncolno");
            translator.entryToEntryTranslate("lotmfreturnentry", billEntity, "lotmfreturnsrcbillcol",
                    "lotmfreturnsrcbillcolno");
            translator.entryToEntryTranslate("trackentry", "bd_lotmovetrack", "trackcol", "trackcolno");
            translator.entryToEntryTranslate("trackentry", billEntity, "tracksrcbillcol", "tracksrcbillcolno");
        } catch (Exception exception) {
            // A failing translation is reported as an error notification instead of stopping the
            // load. Translations after the failing one are not run.
            this.getView().showErrorNotification(exception.getMessage());
        } finally {
            // The model is marked unchanged whether or not translation failed, so the values
            // written during load are not treated as edits.
            this.getModel().setDataChanged(false);
        }
    }
}
