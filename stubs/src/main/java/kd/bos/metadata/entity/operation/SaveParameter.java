/* Stand-in of the platform host: the parameter of a save-like operation (the status it sets, what runs after). */
package kd.bos.metadata.entity.operation;

public class SaveParameter extends OperationParameter {
    private String afterOperation;
    private String statusFieldId;
    private String value;

    public void setAfterOperation(String afterOperation) {
        this.afterOperation = afterOperation;
    }

    public void setStatusFieldId(String statusFieldId) {
        this.statusFieldId = statusFieldId;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
