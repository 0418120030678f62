/* Stand-in of the platform host: the form designer control; property changes go to the client. */
package kd.bos.form.control;

import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class FormDesigner extends Control {
    public void setProperty(Map<String, Object> param) {
        view.getService(IClientViewProxy.class).invokeControlMethod(key, "setProperty", param);
    }
}
