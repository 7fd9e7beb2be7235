package kd.mpscmm.mscommon.business.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

/**
 * 字段树的选择策略：决定哪些单据体节点、字段节点出现在字段树中
 */
public interface IColsSelectStrategy {

    /** 是否接受单据体节点（不接受时，只要其下有字段显示，节点仍会保留） */
    boolean acceptEntry(EntityType entry);

    /** 是否接受字段 */
    boolean acceptField(IDataEntityProperty field);
}
