/* Stand-in of the platform host: the version of each script class path, a map. */
package kd.sdk.kingscript.lib.version;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScriptVersionManager {
    private static final Map<String, String> VERSIONS = new ConcurrentHashMap<>();

    public static void setVersion(String className, String version, Object context) {
        VERSIONS.put(className, version);
    }

    /** Host side: the version set for a class path. */
    public static String getVersion(String className) {
        return VERSIONS.get(className);
    }
}
