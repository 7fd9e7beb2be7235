// Stand-in for the host platform's kd.bos.form.IFormView: the view of an open form.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    void setEnable(Boolean value, String... keys);

    void setEnable(Boolean value, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showForm(FormShowParameter parameter);
}
