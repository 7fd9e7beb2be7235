// Stand-in for the host platform's kd.bos.xdb.hint.ShardingHintContext: a plain handle, the
// stand-in's database is not sharded.
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {
    public static ShardingHintContext createAndSet(String table, HintCondition condition) {
        return new ShardingHintContext();
    }

    @Override
    public void close() {
    }
}
