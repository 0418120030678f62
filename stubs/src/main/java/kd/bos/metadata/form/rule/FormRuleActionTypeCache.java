/* Stand-in of the platform host: the registry of form rule action types, which the host fills. */
package kd.bos.metadata.form.rule;

import java.util.ArrayList;
import java.util.List;

public class FormRuleActionTypeCache {
    private static final List<FormRuleActionType> TYPES = new ArrayList<>();

    public static List<FormRuleActionType> getAllFormRuleActionTypes() {
        return TYPES;
    }

    /** Host side: registers an action type. */
    public static void register(FormRuleActionType type) {
        TYPES.add(type);
    }
}
