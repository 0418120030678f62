/* Stand-in of the platform host: a business rule (a precondition and what it does). */
package kd.bos.metadata.entity.rule;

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
}
