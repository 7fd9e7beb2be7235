// Stand-in for the host platform's kd.bos.entity.formula.BOSExpressionContext.
package kd.bos.entity.formula;

public class BOSExpressionContext {
    private final RowDataModel rowDataModel;

    public BOSExpressionContext(RowDataModel rowDataModel) {
        this.rowDataModel = rowDataModel;
    }

    public RowDataModel getRowDataModel() {
        return rowDataModel;
    }
}
