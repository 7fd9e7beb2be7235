// Stand-in for the host platform's kd.bos.form.control.Control: a keyed control of a form.
package kd.bos.form.control;

public class Control {
    private final String key;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
