/* Stand-in of the platform host: the script engine pool is still starting. */
package kd.sdk.kingscript.exception;

public class EnginePoolNotReadyException extends RuntimeException {
    public EnginePoolNotReadyException(String message) {
        super(message);
    }
}
