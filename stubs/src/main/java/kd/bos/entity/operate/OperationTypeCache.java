/* Stand-in of the platform host: finds an operation type among the registered ones (OperationTypeLoader). */
package kd.bos.entity.operate;

import kd.bos.metadata.entity.operation.OperationTypeLoader;

public class OperationTypeCache {
    public static OperationType LoadSingle(String type) {
        return OperationTypeLoader.loadAll().getOpTypes().stream().filter(t -> t.getId().equals(type)).findFirst().orElse(null);
    }

    public static boolean isEntityOperation(String type) {
        OperationType operationType = LoadSingle(type);
        return operationType != null && operationType.isEntityOperation();
    }
}
