/*
 * Stand-in of the platform host: a form view. It holds its show parameter, data model, page cache, controls and
 * plug-ins, runs the host lifecycle and the user's actions on the plug-ins, and records what the plug-ins ask of it
 * (notifications, messages, confirms, shown forms, returned data, visibility, client actions) for the start and tests.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.EntityStore;
import kd.bos.orm.query.QFilter;

public class IFormView {
    private final FormShowParameter formShowParameter;
    private final IFormView parentView;
    /** Every open view by page id. */
    private static final Map<String, IFormView> VIEWS = new java.util.concurrent.ConcurrentHashMap<>();
    private final String pageId;
    private final IDataModel model = new IDataModel(this);
    private final IPageCache pageCache = new IPageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, List<AbstractFormPlugin>> clickKeys = new LinkedHashMap<>();
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    /** What the plug-ins asked of the view, one line each ("tip: ...", "error: ...", "showForm: ..."). */
    private final List<String> records = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    /** Enabled or not, by control key ("key[row]" for an entry cell). */
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private Object returnData;
    private boolean closed;

    public IFormView(FormShowParameter formShowParameter, IFormView parentView) {
        this.formShowParameter = formShowParameter;
        this.parentView = parentView;
        this.pageId = formShowParameter.getPageId();
        formShowParameter.setRootPageId(parentView == null ? pageId : parentView.getFormShowParameter().getRootPageId());
        VIEWS.put(pageId, this);
    }

    /**
     * Host side: opens a form with its plug-ins and runs the lifecycle. With a pk id it shows that stored row of its
     * entity instead of a new one.
     */
    public static IFormView open(FormShowParameter parameter, IFormView parent, AbstractFormPlugin... plugins) {
        IFormView view = new IFormView(parameter, parent);
        List<AbstractFormPlugin> all = kd.bos.host.FormLayouts.apply(view);
        all.addAll(List.of(plugins));
        EventObject event = new EventObject(view);
        for (AbstractFormPlugin plugin : all) {
            plugin.setView(view);
            view.plugins.add(plugin);
            plugin.initialize();
        }
        view.plugins.forEach(p -> p.registerListener(event));
        if (parameter.getPkId() == null) {
            view.plugins.forEach(p -> p.afterCreateNewData(event));
        } else {
            EntityStore.find(parameter.getFormId(), new QFilter[]{new QFilter("id", "=", parameter.getPkId())})
                    .forEach(row -> view.model.getDataEntity().getValues().putAll(row.getValues()));
        }
        view.model.setDataChanged(false);
        view.plugins.forEach(p -> p.afterBindData(event));
        view.updateView();
        return view;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public String getPageId() {
        return pageId;
    }

    public IFormView getView(String pageId) {
        return VIEWS.get(pageId);
    }

    /** Host side: the open view of a page id, or null. */
    public static IFormView ofPage(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    public void executeClientCommand(String command, Object... args) {
        getService(IClientViewProxy.class).addAction(command, args);
    }

    public List<Object> getActionResult() {
        return getService(IClientViewProxy.class).getActionResult();
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key.toLowerCase(), k -> {
            Control control = new Control();
            control.bind(k, this);
            return control;
        });
    }

    /** Host side: puts a control of a given kind on the view. */
    public void addControl(String key, Control control) {
        control.bind(key.toLowerCase(), this);
        controls.put(key.toLowerCase(), control);
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IDataModel.class) {
            return (T) model;
        }
        return (T) services.computeIfAbsent(type, t -> {
            try {
                if (t == kd.bos.form.plugin.FormViewPluginProxy.class) {
                    return new kd.bos.form.plugin.FormViewPluginProxy(plugins);
                }
                if (t == kd.bos.mvc.form.IFormController.class) {
                    return new kd.bos.mvc.form.IFormController(this);
                }
                return t == IClientViewProxy.class ? new IClientViewProxy(this) : t.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no service " + t.getName(), e);
            }
        });
    }

    public void showTipNotification(String message) {
        records.add("tip: " + message);
    }

    public void showSuccessNotification(String message) {
        records.add("success: " + message);
    }

    public void showErrorNotification(String message) {
        records.add("error: " + message);
    }

    public void showMessage(String message) {
        records.add("message: " + message);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        records.add("confirm: " + listener.getCallBackId() + " " + message);
    }

    /** Records the form and opens it as a child view (host side: getView(parameter.getPageId()) reaches it). */
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        records.add("showForm: " + parameter);
        open(parameter, this);
    }

    public void setEnable(Boolean value, String... keys) {
        setEnable(value, -1, keys);
    }

    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(row < 0 ? key : key + "[" + row + "]", value);
        }
    }

    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    public void cacheFormShowParameter() {
    }

    public void returnDataToParent(Object data) {
        returnData = data;
        records.add("returnData: " + com.alibaba.fastjson.JSON.toJSONString(data));
    }

    public void showLoading(LocaleString text) {
        records.add("loading: " + text);
    }

    public void hideLoading() {
        records.add("loading hidden");
    }

    /** Sends this form's pending client actions along with the given view's. */
    public void sendFormAction(IFormView view) {
        records.add("sendFormAction");
    }

    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    /** Shows the form in another status from now on (VIEW locks it). */
    public void setStatus(OperationStatus status) {
        formShowParameter.setStatus(status);
        records.add("status: " + status);
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        records.add("metadata " + key + ": " + metadata);
    }

    public void openUrl(String url) {
        records.add("openUrl: " + url);
    }

    public void download(String url) {
        records.add("download: " + url);
    }

    /** Shows the entry grids' rows again. */
    public void updateView() {
        new ArrayList<>(controls.keySet()).forEach(this::updateView);
    }

    public void updateView(String key) {
        if (controls.get(key.toLowerCase()) instanceof EntryGrid) {
            ((EntryGrid) controls.get(key.toLowerCase())).bindData();
        }
    }

    /** Runs beforeClosed on the plug-ins, then the parent's closedCallBack with the returned data. */
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent beforeClosed = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(beforeClosed));
        closed = true;
        records.add("closed");
        CloseCallBack callBack = formShowParameter.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    /** Host side: the user clicks a control. */
    public void click(String key) {
        EventObject event = new EventObject(getControl(key));
        clickKeys.getOrDefault(key.toLowerCase(), List.of()).forEach(p -> p.click(event));
    }

    /** Host side: the user clicks an item of a toolbar. */
    public void itemClick(String toolbarKey, String itemKey) {
        itemClick(toolbarKey, itemKey, null);
    }

    /** Host side: a plug-in listens to clicks on these controls (toolbars as "item:key"). */
    public void addClickListener(String key, AbstractFormPlugin plugin) {
        clickKeys.computeIfAbsent(key.toLowerCase(), k -> new ArrayList<>()).add(plugin);
    }

    /** Host side: the user clicks an item of a toolbar bound to an operation; false when a plug-in cancelled it. */
    public boolean itemClick(String toolbarKey, String itemKey, String operationKey) {
        List<AbstractFormPlugin> listeners = clickKeys.getOrDefault("item:" + toolbarKey.toLowerCase(), List.of());
        BeforeItemClickEvent before = new BeforeItemClickEvent(getControl(toolbarKey), itemKey, operationKey);
        listeners.forEach(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            records.add("cancelled: " + itemKey);
            return false;
        }
        ItemClickEvent click = new ItemClickEvent(getControl(toolbarKey), itemKey, operationKey);
        listeners.forEach(p -> p.itemClick(click));
        return true;
    }

    /** Host side: an operation of the form has run with this result. */
    public void afterDoOperation(String operateKey, boolean success) {
        AfterDoOperationEventArgs args = new AfterDoOperationEventArgs(this, operateKey, new OperationResult(success));
        plugins.forEach(p -> p.afterDoOperation(args));
    }

    /** Host side: the user answers a confirm. */
    public void answerConfirm(String callBackId, MessageBoxResult result) {
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, callBackId, result);
        plugins.forEach(p -> p.confirmCallBack(event));
    }

    public List<String> getRecords() {
        return records;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public Map<String, Boolean> getVisible() {
        return visible;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }
}
