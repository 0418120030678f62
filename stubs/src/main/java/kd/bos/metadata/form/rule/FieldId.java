/* Stand-in of the platform host: a reference to a field by its id. */
package kd.bos.metadata.form.rule;

public class FieldId {
    private final String id;

    public FieldId(String id) {
        this.id = id;
    }
}
