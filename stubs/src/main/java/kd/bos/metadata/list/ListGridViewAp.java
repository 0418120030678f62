/* Stand-in of the platform host: a list's grid on a layout, with its client rules. */
package kd.bos.metadata.list;

import java.util.List;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.rule.FormRule;

public class ListGridViewAp extends ControlAp<Object> {
    public List<FormRule> getClientRules() {
        return list("ClientRules", FormRule.class);
    }
}
