/* Stand-in of the platform host: the registry of operation types, which the host fills. */
package kd.bos.metadata.entity.operation;

import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypes;

public class OperationTypeLoader {
    private static final OperationTypes TYPES = new OperationTypes();

    public static OperationTypes loadAll() {
        return TYPES;
    }

    /** Host side: registers an operation type (in place of one with the same id). */
    public static void register(String id, String name, boolean disable) {
        register(id, name, disable, null, false);
    }

    /** Host side: registers an operation type with the form that sets its parameter. */
    public static void register(String id, String name, boolean disable, String settingFormId, boolean entityOperation) {
        TYPES.getOpTypes().removeIf(t -> t.getId().equals(id));
        TYPES.getOpTypes().add(new OperationType(id, name, disable, settingFormId, entityOperation));
    }
}
