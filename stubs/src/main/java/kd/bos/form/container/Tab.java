/* Stand-in of the platform host: a tab container. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** Host side: the user selects a tab. */
    public void selectTab(String tabKey) {
        listeners.forEach(l -> l.tabSelected(new TabSelectEvent(this, tabKey)));
    }
}
