/*
 * Builds the designer fixture that the sub-page tests share. It reads designer.json and lets a
 * test edit that data. It then stores the permission items, the domain model, business object E1
 * and layout L1, rewrites the user and form design tables, and opens a designer view whose page
 * cache holds the form metadata. open shows a sub-page as the designer's child on E1, and merge
 * runs that sub-page's merge into a fresh parse of the cache.
 */
package kd.bos.newdevportal.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.EntityStore;
import kd.bos.newdevportal.designer.MergeDesignerTabDataEvent;

/**
 * The designer of the tests: the host data of designer.json, a designer view holding the business object E1 and a
 * sub-page opened as its child.
 */
public class Designer {

    /**
     * This is the parsed host data after the edit, and the stored rows and the page cache are
     * built from it.
     */
    public final JSONObject data;
    public final IFormView designer;

    public Designer() throws IOException {
        this(data -> { });
    }

    /** The edit changes the host data before it goes in. */
    public Designer(Consumer<JSONObject> edit) throws IOException {
        try (InputStream in = Designer.class.getResourceAsStream("/designer.json")) {
            data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The edit runs before anything is stored or cached, so a change such as removing
        // Operations reaches both.
        edit.accept(data);
        data.getJSONArray("perm_permitem").forEach(r -> EntityStore.save(row("perm_permitem", r)));
        row("bos_domainmodel", "BillFormModel", "data", data.get("domainmodel"));
        // row has already saved E1 with its data; the page is saved again once header fields such
        // as number and modifierid are set.
        DynamicObject page = row("bos_formmeta", "E1", "data", data.get("formmeta"));
        page.set("number", "demo_bill");
        page.set("name", "Demo bill");
        page.set("modeltype", "BillFormModel");
        page.set("isv", "kd");
        page.set("modifierid", "1001");
        EntityStore.save(page);
        row("bos_formmeta", "L1", "data", data.get("layout"));
        // Deleting first keeps repeated construction from piling up rows. The inserts name user
        // 1001, shown as the modifier, and add the two form designs that are listed as layouts E1
        // and L1.
        for (String sql : new String[] {"delete from t_sec_user", "delete from t_meta_formdesign", "delete from t_meta_formdesign_l",
            "insert into t_sec_user values (1001, 'Alice')",
            "insert into t_meta_formdesign values ('E1', 'demo_bill', 'BillFormModel', '0', null), ('L1', 'demo_bill_mob', 'BillFormModel', '1', 'E1')",
            "insert into t_meta_formdesign_l values ('E1', 'zh_CN', 'Demo bill'), ('L1', 'zh_CN', 'Mobile')"}) {
            DB.execute(DBRoute.meta, new SqlBuilder().append(sql));
        }
        designer = IFormView.open(new FormShowParameter(), null);
        designer.getPageCache().put("cache_all_metadata", JSON.toJSONString(Map.of("formmeta", data.get("formmeta"))));
    }

    /**
     * Copies each entry of a JSON object onto a new row without saving it; the caller does the
     * saving.
     */
    @SuppressWarnings("unchecked")
    private static DynamicObject row(String entity, Object values) {
        DynamicObject row = new DynamicObject(entity);
        ((Map<String, Object>) values).forEach(row::set);
        return row;
    }

    /**
     * Unlike the private overload, this one saves the row before returning it, so any later change
     * needs another save.
     */
    public static DynamicObject row(String entity, Object id, String field, Object value) {
        DynamicObject row = new DynamicObject(entity);
        row.set("id", id);
        row.set(field, value);
        EntityStore.save(row);
        return row;
    }

    /** Opens the sub-page as the designer's child on E1. */
    public IFormView open(String formId, AbstractEntityDesignerSubPagePlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("entityId", "E1");
        return IFormView.open(parameter, designer, plugin);
    }

    /** The designer's save: the sub-page merges into the designer content, which is returned. */
    public Map<String, Object> merge(AbstractEntityDesignerSubPagePlugin plugin) {
        // The cache is parsed anew on each call and the result is never written back, so every
        // merge starts from the content as built and reflects only the plugin's current state.
        Map<String, Object> content = JSON.parseObject(designer.getPageCache().get("cache_all_metadata"));
        plugin.fireDesignerTabEvent(new MergeDesignerTabDataEvent(designer, content));
        return content;
    }
}
