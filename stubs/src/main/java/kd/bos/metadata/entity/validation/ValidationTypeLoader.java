/* Stand-in of the platform host: the cache of validator types; it counts how often it was reset. */
package kd.bos.metadata.entity.validation;

public class ValidationTypeLoader {
    private static int resets;

    public static void resetCache() {
        resets++;
    }

    /** Host side: how often the cache was reset. */
    public static int getResets() {
        return resets;
    }
}
