/* Stand-in of the platform host: system properties per tenant, a map the start fills. */
package kd.bos.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemPropertyUtils {
    private static final Map<String, String> PROPERTIES = new ConcurrentHashMap<>();

    public static String getProptyByTenant(String key, String tenantId) {
        return PROPERTIES.get(tenantId + "/" + key);
    }

    /** Host side: sets a property of a tenant. */
    public static void setProptyByTenant(String key, String tenantId, String value) {
        PROPERTIES.put(tenantId + "/" + key, value);
    }
}
