/* Stand-in of the platform host: the names that modules export, by module. */
package kd.sdk.kingscript.engine;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class ModuleExports {
    private final Map<String, List<String>> exports;

    public ModuleExports(Map<String, List<String>> exports) {
        this.exports = exports;
    }

    public String toJSONString() {
        return JSON.toJSONString(exports);
    }
}
