package kd.bos.newdevportal.gpt.model;

/**
 * Which rule the rule display form shows: a business rule of an entity item. In JSON {entityId, ruleId}.
 */
public class GPTShowRule {
    private String entityId;
    private String ruleId;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }
}
