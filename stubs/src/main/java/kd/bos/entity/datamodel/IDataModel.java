// Stand-in for the host platform's kd.bos.entity.datamodel.IDataModel: the data of an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Declares only part of the platform's IDataModel, which also has createNewEntryRow,
 * setEntryCurrentRowIndex and deleteEntryRow.
 */
public interface IDataModel {
    DynamicObject getDataEntity();

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    int getEntryRowCount(String entry);

    DynamicObjectCollection getEntryEntity(String entry);

    int getEntryCurrentRowIndex(String entry);

    void beginInit();

    void endInit();

    void setDataChanged(boolean changed);
}
