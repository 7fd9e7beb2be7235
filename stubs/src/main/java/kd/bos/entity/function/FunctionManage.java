// Stand-in for the host platform's kd.bos.entity.function.FunctionManage: a plain holder.
package kd.bos.entity.function;

public class FunctionManage {
    private static final FunctionManage INSTANCE = new FunctionManage();

    public static FunctionManage get() {
        return INSTANCE;
    }
}
