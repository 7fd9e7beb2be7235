/*
 * Prepares show parameters for the field tree page: the tree JSON goes in as the custom parameter
 * "jsonTree", and the close callback tells the caller where the chosen nodes go.
 */
package kd.mpscmm.mscommon.common.utils;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.mpscmm.mscommon.common.colsAssist.SelectParams;

/**
 * 表单工具
 */
public class FormUtil {

    /** 字段树页面 */
    public static final String COLSTREE_FORM = "msmod_colstree";

    /**
     * 准备字段树页面的显示参数
     */
    public static FormShowParameter readyColsTreePage(SelectParams params, CloseCallBack closeCallBack) {
        FormShowParameter fp = new FormShowParameter();
        fp.setFormId(COLSTREE_FORM);
        // The key "jsonTree" is also the one the tests read back from the shown form, so the two
        // must stay the same.
        fp.setCustomParam("jsonTree", params.getJsonTree());
        fp.setCloseCallBack(closeCallBack);
        return fp;
    }
}
