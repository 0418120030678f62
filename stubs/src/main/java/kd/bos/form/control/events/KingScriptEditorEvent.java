/* Stand-in of the platform host: an action of the script editor, with its key and parameters. */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

public class KingScriptEditorEvent extends EventObject {
    private final String key;
    private final Map<String, Object> param;

    public KingScriptEditorEvent(Object source, String key, Map<String, Object> param) {
        super(source);
        this.key = key;
        this.param = param;
    }

    public String getKey() {
        return key;
    }

    public Map<String, Object> getParam() {
        return param;
    }
}
