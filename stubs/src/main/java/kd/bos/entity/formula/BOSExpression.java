// Stand-in for the host platform's kd.bos.entity.formula.BOSExpression: the text of a JEXL script.
package kd.bos.entity.formula;

public class BOSExpression {
    private final String script;

    public BOSExpression(String script) {
        this.script = script;
    }

    public String getScript() {
        return script;
    }
}
