// Stand-in for the host platform's kd.bos.entity.EntityTypeUtil: the columns a filter grid offers
// for an entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

public class EntityTypeUtil {
    /** The stored header fields (key, caption, type), and with withBasedata their base data's number and name. */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type, boolean withBasedata) {
        List<Map<String, Object>> cols = new ArrayList<>();
        for (IDataEntityProperty prop : type.getFields().values()) {
            if (prop.getAlias().isEmpty()) {
                continue;
            }
            cols.add(column(prop.getName(), prop.getDisplayName().getLocaleValue(), prop));
            if (withBasedata && prop instanceof BasedataProp) {
                for (String sub : new String[] {"number", "name"}) {
                    IDataEntityProperty subProp = ((BasedataProp) prop).getBaseType().getFields().get(sub);
                    if (subProp != null && !subProp.getAlias().isEmpty()) {
                        cols.add(column(prop.getName() + "." + sub, prop.getDisplayName().getLocaleValue() + "."
                                + subProp.getDisplayName().getLocaleValue(), subProp));
                    }
                }
            }
        }
        return cols;
    }

    private static Map<String, Object> column(String fieldName, String caption, IDataEntityProperty prop) {
        Map<String, Object> col = new LinkedHashMap<>();
        col.put("fieldName", fieldName);
        col.put("caption", caption);
        col.put("type", prop.getClass().getSimpleName().replace("Prop", "").toLowerCase());
        return col;
    }
}
