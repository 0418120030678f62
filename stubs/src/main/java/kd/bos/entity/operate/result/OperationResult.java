/* Stand-in of the platform host: the result of an operation. */
package kd.bos.entity.operate.result;

public class OperationResult {
    private final boolean success;

    public OperationResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
