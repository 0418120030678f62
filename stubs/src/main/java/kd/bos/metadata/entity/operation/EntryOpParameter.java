/* Stand-in of the platform host: the parameter of an operation on entry rows. */
package kd.bos.metadata.entity.operation;

public class EntryOpParameter extends OperationParameter {
    private Object entryId;
    private String afterDelRowFocus;

    public void setEntryId(Object entryId) {
        this.entryId = entryId;
    }

    public void setAfterDelRowFocus(String afterDelRowFocus) {
        this.afterDelRowFocus = afterDelRowFocus;
    }
}
