/*
 * Keeps only the listed entries and their fields. An entry node is accepted only if its name is
 * listed, an entry field only if its owning entry is listed, and header fields follow withHeader.
 */
package kd.mpscmm.mscommon.business.strategy;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;

/**
 * 只选择指定单据体的字段；withHeader 为 true 时也包含单据头字段
 */
public class EntryNodeStrategy implements IColsSelectStrategy {

    private final List<String> entries;

    private final boolean withHeader;

    public EntryNodeStrategy(List<String> entries, boolean withHeader) {
        this.entries = entries;
        this.withHeader = withHeader;
    }

    @Override
    public boolean acceptEntry(EntityType entry) {
        return entries.contains(entry.getName());
    }

    @Override
    public boolean acceptField(IDataEntityProperty field) {
        // Only the direct parent is checked: with entries ["billentry"], billentry.lotnumber
        // passes but a field of subentryentity does not unless "subentryentity" is listed too.
        if (field.getParent() instanceof EntryType) {
            return entries.contains(field.getParent().getName());
        }
        return withHeader;
    }
}
