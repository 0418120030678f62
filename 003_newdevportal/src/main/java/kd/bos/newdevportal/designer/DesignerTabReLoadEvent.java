package kd.bos.newdevportal.designer;

import java.util.EventObject;

/**
 * The designer asks a tab to load its data anew.
 */
public class DesignerTabReLoadEvent extends EventObject {

    public DesignerTabReLoadEvent(Object source) {
        super(source);
    }
}
