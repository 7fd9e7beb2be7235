// Stand-in for the host platform's kd.bos.db.tx.TXHandle: the work done in an outermost handle's life
// is one H2 transaction on the shared connection, committed on close unless marked for rollback. The
// stand-in has one connection, so a handle opened inside another joins it.
package kd.bos.db.tx;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {
    private static int depth;
    private static boolean rollback;

    TXHandle() {
        if (depth++ == 0) {
            rollback = false;
            DB.beginTransaction();
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (--depth == 0) {
            DB.endTransaction(!rollback);
        }
    }
}
