package kd.bos.newdevportal.designer;

import java.util.EventObject;

/**
 * A designer event that the tab may cancel with a message, which the designer shows.
 */
public class CancelableDesignerTabEvent extends EventObject {

    private boolean cancel;
    private String cancelMessage;

    public CancelableDesignerTabEvent(Object source) {
        super(source);
    }

    public void setCancel(boolean cancel, String cancelMessage) {
        this.cancel = cancel;
        this.cancelMessage = cancelMessage;
    }

    public boolean isCancel() {
        return cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }
}
