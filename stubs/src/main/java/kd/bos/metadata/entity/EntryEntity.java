/* Stand-in of the platform host: an entry of an entity, with its rules. */
package kd.bos.metadata.entity;

import java.util.List;

import kd.bos.metadata.entity.rule.BizRule;

public class EntryEntity extends EntityItem<Object> {
    public boolean isEntryMustInput() {
        return bool("EntryMustInput");
    }

    public List<BizRule> getRules() {
        return list("Rules", BizRule.class);
    }
}
