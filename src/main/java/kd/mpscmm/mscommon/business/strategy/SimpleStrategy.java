/*
 * Accepts every entry and every field, so MetaHelper renders the whole entity: all header fields,
 * then each entry with its fields and nested entries.
 */
package kd.mpscmm.mscommon.business.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

/**
 * 全部单据体和字段
 */
public class SimpleStrategy implements IColsSelectStrategy {

    @Override
    public boolean acceptEntry(EntityType entry) {
        return true;
    }

    @Override
    public boolean acceptField(IDataEntityProperty field) {
        return true;
    }
}
