/* Stand-in of the platform host: the parameter of showing the flow chart. */
package kd.bos.metadata.entity.operation;

public class FlowchartParameter extends OperationParameter {
    private String entityName;
    private String billIdField;

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setBillIdField(String billIdField) {
        this.billIdField = billIdField;
    }
}
