/*
 * Stand-in of the platform host: a script engine. Its module registry holds the names each module exports; the
 * host registers them.
 */
package kd.sdk.kingscript.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KingScriptEngine implements AutoCloseable {
    private static final Map<String, List<String>> MODULES = new ConcurrentHashMap<>();

    /** Host side: a module and the names it exports. */
    public static void registerModule(String module, String... exports) {
        MODULES.put(module, List.of(exports));
    }

    public ModuleExports listModuleExports(String[] modules) {
        Map<String, List<String>> exports = new LinkedHashMap<>();
        for (String module : modules) {
            exports.put(module, MODULES.getOrDefault(module, new ArrayList<>()));
        }
        return new ModuleExports(exports);
    }

    @Override
    public void close() {
    }
}
