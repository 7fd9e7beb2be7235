/*
 * Fills a display-name column on each row of a form entry from a field key stored in another
 * column of that row. The field is looked up in a given entity's metadata. The model is bound once
 * in create, and the same translator can run over several entries.
 */
package kd.mpscmm.mscommon.lotmainfile.formPlugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 字段标识翻译为字段名称
 */
public class FieldFormTranslator {

    private final IDataModel model;

    /**
     * The constructor is private, so instances come only through create.
     */
    private FieldFormTranslator(IDataModel model) {
        this.model = model;
    }

    public static FieldFormTranslator create(IDataModel model) {
        return new FieldFormTranslator(model);
    }

    /**
     * 分录每行按 keyCol 中的字段标识（field、entry.field、parent.sub.field）在 entityNumber 中找到字段，
     * 把其标题写入 nameCol；直接写行数据，不触发值改变事件。实体为空或标识为空的行不处理
     */
    public void entryToEntryTranslate(String entry, String entityNumber, String keyCol, String nameCol) {
        // A null entity number leaves every row untouched.
        if (entityNumber == null) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        for (DynamicObject row : model.getEntryEntity(entry)) {
            String key = row.getString(keyCol);
            if (key == null || key.isEmpty()) {
                continue;
            }
            // The last segment is the field and the one before it names its owning entity:
            // "billentry.subentryentity.sublotnumber" looks up subentryentity through
            // getAllEntities, while "billno" uses the main type.
            String[] keys = key.split("\\.");
            EntityType owner = keys.length == 1 ? type : type.getAllEntities().get(keys[keys.length - 2]);
            // An unknown entity or field yields null, and the row's name column keeps whatever it
            // held before.
            IDataEntityProperty prop = owner == null ? null : owner.getFields().get(keys[keys.length - 1]);
            if (prop != null) {
                row.set(nameCol, prop.getDisplayName().getLocaleValue());
            }
        }
    }
}
