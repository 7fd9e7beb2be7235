// Stand-in for the host platform's kd.bos.entity.filter.SimpleFilterRow: one filter grid row, a
// field of the bill (a header field name, or a base data path such as org.number), a compare type
// and the value as text.
package kd.bos.entity.filter;

public class SimpleFilterRow {
    private String fieldName;
    private String compareType;
    private String value;

    public SimpleFilterRow() {
    }

    public SimpleFilterRow(String fieldName, String compareType, String value) {
        this.fieldName = fieldName;
        this.compareType = compareType;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
