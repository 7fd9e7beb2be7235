/*
 * Filters tree nodes by key, with exclude turning the key list into a blacklist or a whitelist. A
 * node counts as listed when its own key, or the key of any entry enclosing it, is in cols.
 */
package kd.mpscmm.mscommon.business.strategy;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;

/**
 * 按标识过滤：exclude 为 true 时隐藏列出的字段和单据体（连同其下字段），为 false 时只展示它们
 */
public class FilterStrategy implements IColsSelectStrategy {

    private final List<String> cols;

    private final boolean exclude;

    public FilterStrategy(List<String> cols, boolean exclude) {
        this.cols = cols;
        this.exclude = exclude;
    }

    @Override
    public boolean acceptEntry(EntityType entry) {
        // The comparison is an XOR: with exclude true a listed node is rejected, and with exclude
        // false only listed nodes pass.
        return exclude != named(entry.getName(), entry.getParent());
    }

    @Override
    public boolean acceptField(IDataEntityProperty field) {
        return exclude != named(field.getName(), field.getParent());
    }

    /** 标识本身或其所在的任一单据体被列出 */
    private boolean named(String name, IDataEntityType owner) {
        boolean hit = cols.contains(name);
        // Walks up through the enclosing entries and stops at the first hit or at the first owner
        // that is not an entry. With cols ["billentry"], sublotnumber is checked, then
        // subentryentity, then billentry, which hits.
        for (IDataEntityType type = owner; !hit && type instanceof EntryType; type = ((EntryType) type).getParent()) {
            hit = cols.contains(type.getName());
        }
        return hit;
    }
}
