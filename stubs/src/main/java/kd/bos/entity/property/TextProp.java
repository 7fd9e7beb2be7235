// Stand-in for the host platform's kd.bos.entity.property.TextProp.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    @Override
    public Object toJava(Object dbValue) {
        return dbValue == null ? null : dbValue.toString();
    }
}
