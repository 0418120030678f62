/* Stand-in of the platform host: a control of a view, known by its key. */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    protected String key;
    protected IFormView view;

    public String getKey() {
        return key;
    }

    /** Host side: binds the control to its view. */
    public void bind(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }
}
