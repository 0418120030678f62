/*
 * Stand-in of the platform host: what the host knows of each form before its plug-ins run: the kinds of its controls,
 * the fields of its entries and the values its fields start with (an entry field's: in each new row), declared by form id as
 * {"controls":{key: class}, "entries":{key: [fields]}, "fields":{field: value}, "plugins":[class]} (a control class by its
 * simple name in kd.bos.form.control, .container or .field, or by its full name; the form's own plug-ins by full name).
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormLayouts {
    private static final Map<String, JSONObject> LAYOUTS = new ConcurrentHashMap<>();

    public static void declare(String formId, String json) {
        LAYOUTS.put(formId, JSON.parseObject(json));
    }

    /** Gives the view its controls, entries and field values; returns the form's own plug-ins, new. */
    public static List<AbstractFormPlugin> apply(IFormView view) {
        JSONObject layout = LAYOUTS.get(String.valueOf(view.getFormShowParameter().getFormId()));
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        if (layout == null) {
            return plugins;
        }
        JSONObject entries = layout.getJSONObject("entries");
        if (entries != null) {
            entries.forEach((key, fields) -> view.getModel().entry(key, ((List<?>) fields).toArray(new String[0])));
        }
        JSONObject fields = layout.getJSONObject("fields");
        if (fields != null) {
            fields.forEach(view.getModel()::setDefault);
        }
        JSONObject controls = layout.getJSONObject("controls");
        if (controls != null) {
            controls.forEach((key, type) -> view.addControl(key, control(String.valueOf(type))));
        }
        for (Object name : layout.getJSONArray("plugins") == null ? List.of() : layout.getJSONArray("plugins")) {
            try {
                plugins.add((AbstractFormPlugin) Class.forName(String.valueOf(name)).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("no plug-in class " + name, e);
            }
        }
        return plugins;
    }

    private static Control control(String type) {
        for (String name : new String[]{type, "kd.bos.form.control." + type, "kd.bos.form.container." + type, "kd.bos.form.field." + type}) {
            try {
                return (Control) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // not this name
            }
        }
        throw new IllegalArgumentException("no control class " + type);
    }
}
