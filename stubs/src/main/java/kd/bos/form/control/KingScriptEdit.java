/*
 * Stand-in of the platform host: the script editor control. It holds the editor text; text set by a plug-in is
 * recorded on the view. The host types text and sends the editor's actions to the listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.events.KingScriptEditorEvent;

public class KingScriptEdit extends Control {
    private final List<KingScriptEditorListener> listeners = new ArrayList<>();
    private String text;

    public void addScriptEditorListener(KingScriptEditorListener listener) {
        listeners.add(listener);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        view.getRecords().add("setText: " + key + " " + JSON.toJSONString(text));
    }

    /** Host side: the user types into the editor. */
    public void type(String text) {
        this.text = text;
    }

    /** Host side: the editor sends an action with its parameters. */
    public void sendAction(String actionKey, Map<String, Object> param) {
        KingScriptEditorEvent event = new KingScriptEditorEvent(this, actionKey, param);
        listeners.forEach(l -> l.codeEditorAction(event));
    }
}
