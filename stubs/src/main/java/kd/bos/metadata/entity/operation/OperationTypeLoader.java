/* Stand-in of the platform host: the registry of operation types, which the host fills. */
package kd.bos.metadata.entity.operation;

import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypes;

public class OperationTypeLoader {
    private static final OperationTypes TYPES = new OperationTypes();

    public static OperationTypes loadAll() {
        return TYPES;
    }

    /** Host side: registers an operation type. */
    public static void register(String id, String name, boolean disable) {
        TYPES.getOpTypes().add(new OperationType(id, name, disable));
    }
}
