/* Stand-in of the platform host: the distributed metadata cache; dropping entries is only recorded. */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MetaCacheUtils {
    private static final List<String> REMOVED = new ArrayList<>();

    public static void removeDistributeCache(String[] keys) {
        REMOVED.addAll(Arrays.asList(keys));
    }

    /** Host side: the keys dropped from the cache. */
    public static List<String> getRemoved() {
        return REMOVED;
    }
}
