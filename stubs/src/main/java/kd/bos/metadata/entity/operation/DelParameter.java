/* Stand-in of the platform host: the parameter of a delete. */
package kd.bos.metadata.entity.operation;

public class DelParameter extends OperationParameter {
    private Object operationKey;
    private Object listDelScope;
    private Boolean draftValidReference;

    public void setOperationKey(Object operationKey) {
        this.operationKey = operationKey;
    }

    public void setListDelScope(Object listDelScope) {
        this.listDelScope = listDelScope;
    }

    public void setDraftValidReference(Boolean draftValidReference) {
        this.draftValidReference = draftValidReference;
    }
}
