/*
 * Stand-in for the host platform's TXHandle: remembers the entity store as it was at the start
 * and puts it back on close when the transaction was marked for rollback.
 */
package kd.bos.db.tx;

import kd.bos.dataentity.entity.EntityStore;

public class TXHandle implements AutoCloseable {

    private final String start = EntityStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            EntityStore.restore(start);
        }
    }
}
