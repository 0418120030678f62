/* Stand-in of the platform host: a business rule (a precondition and what it does). */
package kd.bos.metadata.entity.rule;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.MetaMap;

public class BizRule extends MetaMap {
    public LocaleString getDescription() {
        return locale("Description");
    }

    public String getPreDescription() {
        return str("PreDescription");
    }

    public String getPreCondition() {
        return str("PreCondition");
    }

    public boolean isEnabled() {
        return bool("Enabled");
    }

    public void setId(String id) {
        data.put("Id", id);
    }

    /**
     * Stores only the text of the LocaleString and throws on null, unlike the platform class,
     * which keeps the object itself.
     */
    public void setDescription(LocaleString description) {
        data.put("Description", description.toString());
    }

    public void setPreDescription(String preDescription) {
        data.put("PreDescription", preDescription);
    }

    public void setPreCondition(String preCondition) {
        data.put("PreCondition", preCondition);
    }

    public void setEnabled(boolean enabled) {
        data.put("Enabled", enabled);
    }

    /** What the rule does when its precondition holds. */
    public void setTrueActions(List<Map<String, Object>> actions) {
        data.put("TrueActions", actions);
    }
}
