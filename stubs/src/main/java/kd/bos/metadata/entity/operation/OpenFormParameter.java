/* Stand-in of the platform host: the parameter of opening a form. */
package kd.bos.metadata.entity.operation;

public class OpenFormParameter extends OperationParameter {
    private String form;
    private String modelType;
    private String showType;
    private String targetKey;

    public void setForm(String form) {
        this.form = form;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
