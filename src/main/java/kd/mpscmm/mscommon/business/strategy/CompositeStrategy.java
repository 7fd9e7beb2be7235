/*
 * Combines several selection strategies with AND for both entries and fields. allMatch stops at
 * the first strategy that rejects, and an empty list accepts every node.
 */
package kd.mpscmm.mscommon.business.strategy;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

/**
 * 组合策略：所有策略都接受才接受
 */
public class CompositeStrategy implements IColsSelectStrategy {

    /**
     * Strategies are consulted in list order; the order only matters for which one allMatch stops
     * at.
     */
    private final List<IColsSelectStrategy> strategies;

    public CompositeStrategy(List<IColsSelectStrategy> strategies) {
        this.strategies = strategies;
    }

    @Override
    public boolean acceptEntry(EntityType entry) {
        return strategies.stream().allMatch(s -> s.acceptEntry(entry));
    }

    @Override
    public boolean acceptField(IDataEntityProperty field) {
        return strategies.stream().allMatch(s -> s.acceptField(field));
    }
}
