/* Stand-in of the platform host: which plug-in hears that a shown form closed, and under which action id. */
package kd.bos.form;

public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
