/*
 * Carries the field tree JSON to FormUtil.readyColsTreePage, which passes it to the tree page as
 * the "jsonTree" custom parameter.
 */
package kd.mpscmm.mscommon.common.colsAssist;

/**
 * 字段树页面参数
 */
public class SelectParams {

    /** 字段树 JSON */
    private String jsonTree;

    public String getJsonTree() {
        return jsonTree;
    }

    public void setJsonTree(String jsonTree) {
        this.jsonTree = jsonTree;
    }
}
