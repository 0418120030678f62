package kd.bos.newdevportal.designer;

import java.util.Map;

/**
 * The designer saves: a tab merges its data into the designer content ({formmeta:{..., entitymeta}, listmeta}), or
 * cancels the save with a message.
 */
public class MergeDesignerTabDataEvent extends CancelableDesignerTabEvent {

    private final Map<String, Object> proDesignerContent;

    public MergeDesignerTabDataEvent(Object source, Map<String, Object> proDesignerContent) {
        super(source);
        this.proDesignerContent = proDesignerContent;
    }

    public Map<String, Object> getProDesignerContent() {
        return proDesignerContent;
    }
}
