/* Stand-in of the platform host: the plug-ins of a view. */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

public class FormViewPluginProxy {
    private final List<? extends IFormPlugin> plugIns;

    public FormViewPluginProxy(List<? extends IFormPlugin> plugIns) {
        this.plugIns = plugIns;
    }

    public List<IFormPlugin> getPlugIns() {
        return new ArrayList<>(plugIns);
    }
}
