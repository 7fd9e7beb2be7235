/*
 * Offers only fields of the same property class as a reference property. The class comparison is
 * exact, so a subclass does not match. Entries are never accepted for themselves, but MetaHelper
 * still keeps those that hold a matching field.
 */
package kd.mpscmm.mscommon.business.strategy;

import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;

/**
 * 按字段类型选择：与给定属性同类的字段；typeOnly 为 false 且属性为基础资料时，还须是同一基础资料
 */
public class TypeSelectStategy implements IColsSelectStrategy {

    private final IDataEntityProperty prop;

    private final boolean typeOnly;

    /**
     * The one-argument form matches on class alone, so any base data field matches a base data
     * reference.
     */
    public TypeSelectStategy(IDataEntityProperty prop) {
        this(prop, true);
    }

    public TypeSelectStategy(IDataEntityProperty prop, boolean typeOnly) {
        this.prop = prop;
        this.typeOnly = typeOnly;
    }

    @Override
    public boolean acceptEntry(EntityType entry) {
        return false;
    }

    @Override
    public boolean acceptField(IDataEntityProperty field) {
        if (field.getClass() != prop.getClass()) {
            return false;
        }
        // The cast of field cannot fail because its class equals prop's; Objects.equals makes two
        // null base entity ids count as equal.
        return typeOnly || !(prop instanceof BasedataProp)
                || Objects.equals(((BasedataProp) prop).getBaseEntityId(), ((BasedataProp) field).getBaseEntityId());
    }
}
