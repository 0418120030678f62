/* Stand-in of the platform host: a card entry's row on a layout, with its client rules. */
package kd.bos.metadata.form.cardentry;

import java.util.List;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.rule.FormRule;

public class CardEntryRowAp extends ControlAp<Object> {
    public List<FormRule> getClientRules() {
        return list("ClientRules", FormRule.class);
    }
}
