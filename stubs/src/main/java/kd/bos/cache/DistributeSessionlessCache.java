/* Stand-in of the platform host: one region of the distributed cache, kept in memory with its time to live. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    public void put(String key, String value, int timeoutSeconds) {
        values.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public Object get(String key) {
        Object[] entry = values.get(key);
        if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
            values.remove(key);
            return null;
        }
        return entry[0];
    }
}
