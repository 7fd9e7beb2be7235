// Stand-in for the host platform's kd.bos.dataentity.entity.LocaleString: one language only.
package kd.bos.dataentity.entity;

public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }
}
