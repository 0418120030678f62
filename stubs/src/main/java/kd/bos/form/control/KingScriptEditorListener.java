/* Stand-in of the platform host: hears the script editor's actions. */
package kd.bos.form.control;

import kd.bos.form.control.events.KingScriptEditorEvent;

public interface KingScriptEditorListener {
    void codeEditorAction(KingScriptEditorEvent e);
}
