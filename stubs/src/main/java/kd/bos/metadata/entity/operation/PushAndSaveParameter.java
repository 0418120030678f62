/* Stand-in of the platform host: the parameter of a push (its target bill and conversion rule). */
package kd.bos.metadata.entity.operation;

public class PushAndSaveParameter extends OperationParameter {
    private String targetBill;
    private String ruleId;

    public String getTargetBill() {
        return targetBill;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setTargetBill(String targetBill) {
        this.targetBill = targetBill;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }
}
