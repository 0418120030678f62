/* Stand-in of the platform host: the parameter of validating or invalidating. */
package kd.bos.metadata.entity.operation;

public class ValidParameter extends OperationParameter {
    private Object statusFieldId;
    private Object value;
    private Boolean keepLink;

    public void setStatusFieldId(Object statusFieldId) {
        this.statusFieldId = statusFieldId;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setKeepLink(Boolean keepLink) {
        this.keepLink = keepLink;
    }
}
