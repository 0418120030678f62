/* Stand-in of the platform host: the parameter of exporting a list. */
package kd.bos.metadata.entity.operation;

public class ExportParameter extends OperationParameter {
    private Object byList;

    public void setByList(Object byList) {
        this.byList = byList;
    }
}
