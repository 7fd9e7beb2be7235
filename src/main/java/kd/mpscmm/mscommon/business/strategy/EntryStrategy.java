/*
 * Accepts every entry and no field, so a tree built by MetaHelper holds only entry nodes, nested
 * as in the entity, each with an empty children array.
 */
package kd.mpscmm.mscommon.business.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

/**
 * 只展示单据体，不展示字段
 */
public class EntryStrategy implements IColsSelectStrategy {

    @Override
    public boolean acceptEntry(EntityType entry) {
        return true;
    }

    @Override
    public boolean acceptField(IDataEntityProperty field) {
        return false;
    }
}
