// Stand-in for the host platform's kd.bos.servicehelper.operation.SaveServiceHelper: the host's own
// saving of objects, used by the form's save operation and by the example.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            ORM.save(object);
        }
        return objects;
    }
}
