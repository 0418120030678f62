/* Stand-in of the platform host: a property of a designer item is edited. */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

/**
 * Holds an edited item's id, meta type, property name and parameters, fixed at construction.
 */
public class PropertyEvent extends EventObject {
    private final String itemId;
    private final String metaType;
    private final String propertyName;
    private final Map<String, Object> param;

    public PropertyEvent(Object source, String itemId, String metaType, String propertyName, Map<String, Object> param) {
        super(source);
        this.itemId = itemId;
        this.metaType = metaType;
        this.propertyName = propertyName;
        this.param = param;
    }

    public String getItemId() {
        return itemId;
    }

    public String getMetaType() {
        return metaType;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Map<String, Object> getParam() {
        return param;
    }
}
