// Stand-in for the host platform's kd.bos.servicehelper.BusinessDataServiceHelper: whole objects
// read from the database (the stand-in keeps no cache).
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return ORM.load(entityName, ORM.ids(entityName, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] ids, String entityName) {
        return ORM.load(entityName, Arrays.asList(ids));
    }

    /**
     * selectProperties is ignored in this stub, so the whole object is loaded, whereas the host's
     * method reads only the listed properties.
     */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Iterator<DynamicObject> objects = loadFromCache(entityName, filters).values().iterator();
        return objects.hasNext() ? objects.next() : null;
    }
}
