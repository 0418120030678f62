/* Stand-in of the platform host: hands out loggers. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getSimpleName());
    }
}
