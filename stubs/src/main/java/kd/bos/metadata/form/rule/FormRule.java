/* Stand-in of the platform host: a page rule. */
package kd.bos.metadata.form.rule;

import kd.bos.metadata.entity.rule.BizRule;

public class FormRule extends BizRule {
}
