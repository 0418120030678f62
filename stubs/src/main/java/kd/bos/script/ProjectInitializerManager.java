/* Stand-in of the platform host: the script engine pool; hands out an engine once the pool is ready. */
package kd.bos.script;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.EnginePoolNotReadyException;

public class ProjectInitializerManager {
    private static boolean ready = true;

    public static KingScriptEngine getEngine(boolean debug) {
        if (!ready) {
            throw new EnginePoolNotReadyException("engine pool is not ready");
        }
        return new KingScriptEngine();
    }

    /** Host side: whether the pool has finished starting. */
    public static void setReady(boolean value) {
        ready = value;
    }
}
