/* Stand-in of the platform host: the base of a form plug-in; the host calls its hooks, which do nothing here. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

/**
 * Every hook here has an empty body, and the view comes only from setView, so getModel,
 * getPageCache, getControl and both listener adders fail with a null view until then. Item click
 * listeners are registered on the view under "item:" plus the key.
 */
public abstract class AbstractFormPlugin implements IFormPlugin {
    private IFormView view;

    /** Host side: hands the plug-in its view. */
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public String getPluginName() {
        return getClass().getName();
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            view.addClickListener(key, this);
        }
    }

    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            view.addClickListener("item:" + key, this);
        }
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void click(EventObject evt) {
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }
}
