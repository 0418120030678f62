/* Stand-in of the platform host: the parameter of an audit (the status and comment fields). */
package kd.bos.metadata.entity.operation;

public class AuditParameter extends OperationParameter {
    private Object statusFieldId;
    private Object value;
    private Object commentFieldId;

    public void setStatusFieldId(Object statusFieldId) {
        this.statusFieldId = statusFieldId;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setCommentFieldId(Object commentFieldId) {
        this.commentFieldId = commentFieldId;
    }
}
