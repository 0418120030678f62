/* Stand-in of the platform host: an entry grid on a form's layout, with its page rules. */
package kd.bos.metadata.form.control;

import java.util.List;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.rule.FormRule;

public class EntryAp extends ControlAp<Object> {
    public List<FormRule> getRules() {
        return list("Rules", FormRule.class);
    }
}
