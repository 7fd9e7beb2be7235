/*
 * Reads the nodes the field tree page returns on close, as a fastjson array of {id, text} objects.
 */
package kd.mpscmm.mscommon.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.form.events.ClosedCallBackEvent;

/**
 * 字段树页面工具
 */
public class ColsTreeUtil {

    /**
     * 字段树页面返回的选中节点（id, text），未选择时为 null
     */
    public static JSONArray parseReturnData(ClosedCallBackEvent e) {
        Object data = e.getReturnData();
        // Null, empty or blank return data all mean that nothing was chosen, so callers must
        // handle a null result.
        if (data == null || data.toString().trim().isEmpty()) {
            return null;
        }
        // Return data may arrive already parsed or as JSON text; text is parsed with fastjson.
        return data instanceof JSONArray ? (JSONArray) data : JSON.parseArray(data.toString());
    }
}
