/* Stand-in of the platform host: the root control of a form's layout, with its page rules and plug-ins. */
package kd.bos.metadata.form;

import java.util.List;

import kd.bos.metadata.Plugin;
import kd.bos.metadata.form.rule.FormRule;

public class FormAp extends ControlAp<Object> {
    public List<FormRule> getRules() {
        return list("Rules", FormRule.class);
    }

    public List<Plugin> getPlugins() {
        return list("Plugins", Plugin.class);
    }
}
