/* Stand-in of the platform host: the controller of a view; loadData loads the form's data anew. */
package kd.bos.mvc.form;

import java.util.EventObject;

import kd.bos.form.IFormView;

public class IFormController {
    private final IFormView view;

    public IFormController(IFormView view) {
        this.view = view;
    }

    /** Empties the model and runs afterCreateNewData and afterBindData on the plug-ins again. */
    public void loadData() {
        view.getModel().clear();
        EventObject event = new EventObject(view);
        view.getPlugins().forEach(p -> p.afterCreateNewData(event));
        view.getPlugins().forEach(p -> p.afterBindData(event));
    }
}
