/* Stand-in of the platform host: prints an exception with a message to standard error. */
package kd.bos.utils;

public class LogPrintUtil {
    public static void printExceptionMessage(Throwable e, String message) {
        System.err.println("ERROR " + message + ": " + e);
    }
}
