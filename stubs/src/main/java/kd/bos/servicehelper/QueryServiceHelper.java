// Stand-in for the host platform's kd.bos.servicehelper.QueryServiceHelper: flat rows of the
// selected property paths, read through the stand-in's ORM.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        Map<String, FieldProp> columns = new LinkedHashMap<>();
        List<Object[]> rows = ORM.query(entityName, selectFields, filters, columns);
        List<String> names = new ArrayList<>(columns.keySet());
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entityName));
        for (Object[] row : rows) {
            DynamicObject object = result.addNew();
            for (int i = 0; i < row.length; i++) {
                object.set(names.get(i), row[i]);
            }
        }
        return result;
    }

    /**
     * orderBys is ignored in this stub, so rows keep the order ORM.query gives them, whereas the
     * host's method sorts the data set by it.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        Map<String, FieldProp> columns = new LinkedHashMap<>();
        List<Object[]> rows = ORM.query(entityName, selectFields, filters, columns);
        List<Field> fields = new ArrayList<>();
        columns.forEach((name, prop) -> fields.add(new Field(name, prop.getDataType())));
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields.toArray(new Field[0])));
        rows.forEach(builder::append);
        return builder.build();
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !ORM.ids(entityName, filters).isEmpty();
    }
}
