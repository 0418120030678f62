/* Stand-in of the platform host: the platform's error codes. */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode paramError = new ErrorCode("bos.paramError", "%s");
}
