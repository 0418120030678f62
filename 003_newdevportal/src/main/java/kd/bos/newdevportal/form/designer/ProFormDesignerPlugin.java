package kd.bos.newdevportal.form.designer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The plug-in of the pro form designer page (control "proformdesigner"). Only its static helpers, which other parts of
 * the designer call, are here.
 */
public class ProFormDesignerPlugin extends AbstractFormPlugin {
    private static final String DESIGNER_KEY = "proformdesigner";

    /**
     * Sends the business rules of one entity item of the designer content to the designer's rule tab, with the rule to
     * show: rule = {entityId, ruleId}.
     */
    public static void sendRuleDesignMetaStatic(IFormView view, Map<String, Object> content, String tabKey,
            String metaType, int type, JSONObject rule) {
        Map<String, Object> meta = (Map<String, Object>) ((Map<String, Object>) content.get("formmeta")).get(metaType);
        Object rules = null;
        for (Map<String, Object> item : (List<Map<String, Object>>) meta.get("Items")) {
            if (rule.getString("entityId").equals(item.get("Id"))) {
                rules = item.get("Rules");
            }
        }
        Map<String, Object> data = new HashMap<>(8);
        data.put("tabKey", tabKey);
        data.put("metaType", metaType);
        data.put("type", type);
        data.put("entityId", rule.getString("entityId"));
        data.put("ruleId", rule.getString("ruleId"));
        data.put("rules", rules);
        view.getService(IClientViewProxy.class).invokeControlMethod(DESIGNER_KEY, "sendRuleDesignMeta", data);
    }

    /**
     * The tab data of a sub designer (e.g. "ListMeta") of the form: {formmeta} holding its new metadata, bound to the
     * form's entity, with a column for each field control of the form.
     */
    public static Map<String, Object> openSubDesignerStatic(IFormView view, Map<String, Object> formMeta, String name) {
        String id = DB.genStringId("t_meta_formdesign");
        List<Map<String, Object>> columns = new ArrayList<>();
        for (Map<String, Object> item : (List<Map<String, Object>>) formMeta.get("Items")) {
            if ("FieldAp".equals(item.get("_Type_"))) {
                Map<String, Object> column = new HashMap<>(8);
                column.put("Id", DB.genStringId("t_meta_formdesign"));
                column.put("Key", item.get("Key"));
                column.put("Name", item.get("Name"));
                column.put("ParentId", id);
                column.put("_Type_", "ListColumnAp");
                columns.add(column);
            }
        }
        Map<String, Object> meta = new HashMap<>(8);
        meta.put("Id", id);
        meta.put("ModelType", name);
        meta.put("EntityId", formMeta.get("Id"));
        meta.put("caption", formMeta.get("caption"));
        meta.put("Items", columns);
        Map<String, Object> tabData = new HashMap<>(2);
        tabData.put("formmeta", meta);
        return tabData;
    }
}
