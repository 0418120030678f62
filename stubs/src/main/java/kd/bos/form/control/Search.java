/* Stand-in of the platform host: a search box. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** Host side: the user types a text and presses Enter. */
    public void enter(String text) {
        listeners.forEach(l -> l.search(new SearchEnterEvent(this, text)));
    }
}
