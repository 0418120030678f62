package kd.bos.newdevportal.designer;

import java.util.EventObject;

/**
 * The designer asks a tab to refresh its data after the metadata changed.
 */
public class DesignerTabRefreshEvent extends EventObject {

    public DesignerTabRefreshEvent(Object source) {
        super(source);
    }
}
