// Stand-in for the host platform's kd.bos.db.tx.TX.
package kd.bos.db.tx;

public class TX {
    /**
     * Nested calls join the outer transaction here, unlike the platform, where requiresNew opens a
     * separate one.
     */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
