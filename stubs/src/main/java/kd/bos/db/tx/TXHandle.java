/* Stand-in of the platform host: an open transaction; a rollback puts the entity store back as it was at the start. */
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.host.EntityStore;

public class TXHandle implements AutoCloseable {
    private final Map<String, ?> snapshot = EntityStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            EntityStore.restore(snapshot);
        }
    }
}
