package kd.bos.newdevportal.designer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The designer leaves a tab: the tab hands over the property changes the designer is to apply (entries of
 * {itemId, metaType, propertyName, value, designerMetaTypeId}), or cancels the switch with a message.
 */
public class SwitchDesignerTabEvent extends CancelableDesignerTabEvent {

    private final List<Map<String, Object>> setPropActionData = new ArrayList<>();

    public SwitchDesignerTabEvent(Object source) {
        super(source);
    }

    public void addSetPropActionData(List<Map<String, Object>> actions) {
        setPropActionData.addAll(actions);
    }

    public List<Map<String, Object>> getSetPropActionData() {
        return setPropActionData;
    }
}
