/* Stand-in of the platform host: a logger that writes to standard error. */
package kd.bos.logging;

/**
 * An exception is appended only as its toString, without a stack trace, and arguments past the
 * last {} place are dropped.
 */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.err.println("INFO " + name + ": " + message);
    }

    public void info(String message, Object... args) {
        info(format(message, args));
    }

    public void info(String message, Throwable e) {
        info(message + " " + e);
    }

    public void warn(String message) {
        System.err.println("WARN " + name + ": " + message);
    }

    public void error(String message) {
        System.err.println("ERROR " + name + ": " + message);
    }

    public void error(Throwable e) {
        error(String.valueOf(e));
    }

    public void error(String message, Throwable e) {
        error(message + " " + e);
    }

    public void warn(String message, Object... args) {
        warn(format(message, args));
    }

    public void error(String message, Object... args) {
        error(format(message, args));
    }

    /** Fills the "{}" places with the arguments in turn. */
    private static String format(String message, Object... args) {
        for (Object arg : args) {
            message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        return message;
    }
}
