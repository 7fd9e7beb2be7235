// Stand-in for the host platform's kd.bos.entity.formula.CalcExprParser: evaluates a JEXL script
// with the row model as the variable "row".
package kd.bos.entity.formula;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import kd.bos.entity.function.FunctionManage;

public class CalcExprParser {
    private static final JexlEngine JEXL = new JexlBuilder().permissions(JexlPermissions.UNRESTRICTED)
            .strict(true).safe(false).silent(false).create();

    public static Object getExpressionValue(BOSExpression expr, BOSExpressionContext context, FunctionManage functions) {
        MapContext vars = new MapContext();
        vars.set("row", context.getRowDataModel());
        // The functions argument is ignored here, unlike the platform's parser, which lets the
        // script call the functions FunctionManage holds.
        return JEXL.createExpression(expr.getScript()).evaluate(vars);
    }
}
