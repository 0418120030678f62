/* Stand-in of the platform host: what a plug-in sends to the client; recorded on the view. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class IClientViewProxy {
    private final IFormView view;
    private final List<Object> actions = new ArrayList<>();

    public IClientViewProxy(IFormView view) {
        this.view = view;
    }

    public void addAction(String action, Object param) {
        view.getRecords().add("action: " + action + " " + JSON.toJSONString(param));
        actions.add(action(action, param));
    }

    public void invokeControlMethod(String key, String method, Object... args) {
        view.getRecords().add("invoke: " + key + "." + method + " " + JSON.toJSONString(args));
        Map<String, Object> action = action("InvokeControlMethod", Arrays.asList(args));
        action.put("key", key);
        action.put("methodName", method);
        actions.add(action);
    }

    /** The actions sent since the last call: the host hands them to the client once. */
    public List<Object> getActionResult() {
        List<Object> result = new ArrayList<>(actions);
        actions.clear();
        return result;
    }

    private static Map<String, Object> action(String name, Object param) {
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("action", name);
        action.put("param", param);
        return action;
    }
}
