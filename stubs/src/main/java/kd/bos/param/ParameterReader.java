/* Stand-in of the platform host: the public parameters, set by the host. */
package kd.bos.param;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParameterReader {
    private static final Map<String, Object> PUBLIC_PARAMETERS = new ConcurrentHashMap<>();

    public static Map<String, Object> loadPublicParameterFromCache() {
        return PUBLIC_PARAMETERS;
    }
}
