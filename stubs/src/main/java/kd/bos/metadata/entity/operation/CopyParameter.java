/* Stand-in of the platform host: the parameter of a copy. */
package kd.bos.metadata.entity.operation;

public class CopyParameter extends OperationParameter {
    private Object isCopyRelateEntity;
    private boolean copyEmptyRow;

    public void setIsCopyRelateEntity(Object isCopyRelateEntity) {
        this.isCopyRelateEntity = isCopyRelateEntity;
    }

    public void setCopyEmptyRow(boolean copyEmptyRow) {
        this.copyEmptyRow = copyEmptyRow;
    }
}
