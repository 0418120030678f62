/* Stand-in of the platform host: the designer's property editing; it knows which sub-designer is open. */
package kd.bos.designer;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.PropertyEvent;

public class PropertyEditHelper {
    private static String subDesignerName;

    public String getSubDesignerName(IFormView view) {
        return subDesignerName;
    }

    /** Host side: the sub-designer open in the designer (e.g. ListMeta), or null. */
    public static void setSubDesignerName(String name) {
        subDesignerName = name;
    }

    /** Keeps the property event in the view's page cache (under "propEventParam") for the property editors it opens. */
    public static void cachePropEventParam(IFormView view, PropertyEvent event) {
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("itemId", event.getItemId());
        param.put("metaType", event.getMetaType());
        param.put("propertyName", event.getPropertyName());
        param.put("param", event.getParam());
        view.getPageCache().put("propEventParam", SerializationUtils.toJsonString(param));
    }
}
