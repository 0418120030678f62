package kd.bos.newdevportal.designer;

import java.util.EventObject;
import java.util.Map;

/**
 * The designer saves: a tab merges its data into the designer content ({formmeta:{..., entitymeta}, listmeta}), or
 * cancels the save with a message.
 */
public class MergeDesignerTabDataEvent extends EventObject {

    private final Map<String, Object> proDesignerContent;
    private boolean cancel;
    private String cancelMessage;

    public MergeDesignerTabDataEvent(Object source, Map<String, Object> proDesignerContent) {
        super(source);
        this.proDesignerContent = proDesignerContent;
    }

    public Map<String, Object> getProDesignerContent() {
        return proDesignerContent;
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
