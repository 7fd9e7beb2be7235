// Stand-in for the host platform's kd.bos.servicehelper.operation.DeleteServiceHelper.
package kd.bos.servicehelper.operation;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return ORM.delete(entityName, filters);
    }
}
