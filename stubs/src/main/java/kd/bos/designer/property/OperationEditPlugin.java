/* Stand-in of the platform host: the designer's operation editor; its list of field ids serializes as {Items:[{Id}]}. */
package kd.bos.designer.property;

import java.util.List;

import kd.bos.metadata.form.rule.FieldId;

public class OperationEditPlugin {
    public static class FieldIdListSerializer {
        private List<FieldId> items;

        public void setItems(List<FieldId> items) {
            this.items = items;
        }
    }
}
