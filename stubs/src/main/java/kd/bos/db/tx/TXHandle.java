// Stand-in for the host platform's kd.bos.db.tx.TXHandle: the stand-in runs in auto-commit, so the
// handle has nothing to end.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
    }
}
