/* Stand-in of the platform host: an error with a code; the message is the code's pattern with the arguments. */
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(ErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args));
    }
}
