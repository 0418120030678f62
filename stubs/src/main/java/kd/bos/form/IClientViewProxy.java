/* Stand-in of the platform host: what a plug-in sends to the client; recorded on the view. */
package kd.bos.form;

import com.alibaba.fastjson.JSON;

public class IClientViewProxy {
    private final IFormView view;

    public IClientViewProxy(IFormView view) {
        this.view = view;
    }

    public void addAction(String action, Object param) {
        view.getRecords().add("action: " + action + " " + JSON.toJSONString(param));
    }

    public void invokeControlMethod(String key, String method, Object... args) {
        view.getRecords().add("invoke: " + key + "." + method + " " + JSON.toJSONString(args));
    }
}
