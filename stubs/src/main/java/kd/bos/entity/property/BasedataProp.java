// Stand-in for the host platform's kd.bos.entity.property.BasedataProp: the column holds the id of
// a row of the base data entity; alone, the property reads as that id.
package kd.bos.entity.property;

import kd.bos.algo.DataType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BasedataProp extends FieldProp {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public MainEntityType getBaseType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    private boolean stringKey() {
        return getBaseType().getPrimaryKey() instanceof TextProp;
    }

    @Override
    public String getSqlType() {
        return stringKey() ? "VARCHAR" : "BIGINT DEFAULT 0";
    }

    @Override
    public DataType getDataType() {
        return stringKey() ? DataType.StringType : DataType.LongType;
    }

    @Override
    public Object getDefaultValue() {
        return stringKey() ? null : 0L;
    }

    @Override
    public Object toJava(Object dbValue) {
        return dbValue == null || stringKey() ? dbValue : toLong(dbValue);
    }
}
