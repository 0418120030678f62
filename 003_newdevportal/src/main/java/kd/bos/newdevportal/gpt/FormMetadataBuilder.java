package kd.bos.newdevportal.gpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;

/**
 * Builds the designer metadata of a new bill from an OCR result {title, fields:[{name, value}]}: a bill form of the
 * app with a field for each recognised label, typed by its value (a number gives a decimal field, a date a date
 * field, anything else a text field). The map is the designer's form metadata, its entity metadata under "entitymeta".
 */
class FormMetadataBuilder {
    private static final String MODEL_TYPE = "BillFormModel";
    private final String bizAppId;
    private final JSONObject ocrResult;
    private final String formId = DB.genStringId("t_meta_formdesign");

    FormMetadataBuilder(String bizAppId, JSONObject ocrResult) {
        this.bizAppId = bizAppId;
        this.ocrResult = ocrResult;
    }

    /** The bill before any recognised field is added. */
    Object getBlankDesignMeta() {
        return build(new JSONArray());
    }

    Map<String, Object> getFormDesignMeta() {
        return build(ocrResult.getJSONArray("fields"));
    }

    private Map<String, Object> build(JSONArray fields) {
        String caption = ocrResult.getString("title");
        String number = "bill" + formId.toLowerCase();
        List<Map<String, Object>> formItems = new ArrayList<>();
        List<Map<String, Object>> entityItems = new ArrayList<>();
        formItems.add(item(formId, number, caption, "BillFormAp", null));
        entityItems.add(item(formId, number, caption, "BillEntity", null));
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String id = DB.genStringId("t_meta_formdesign");
            String key = "field" + (i + 1);
            formItems.add(item(id, key, field.getString("name"), "FieldAp", formId));
            entityItems.add(item(id, key, field.getString("name"), getFieldType(field.getString("value")), formId));
        }

        Map<String, Object> entityMeta = item(formId, number, caption, null, null);
        entityMeta.put("ModelType", MODEL_TYPE);
        entityMeta.put("BizappId", bizAppId);
        entityMeta.put("Items", entityItems);
        Map<String, Object> formMeta = item(formId, number, caption, null, null);
        formMeta.put("ModelType", MODEL_TYPE);
        formMeta.put("caption", caption);
        formMeta.put("Items", formItems);
        formMeta.put("entitymeta", entityMeta);
        return formMeta;
    }

    private String getFieldType(String value) {
        if (value == null) {
            return "TextField";
        } else if (value.matches("-?[\\d,]+(\\.\\d+)?")) {
            return "DecimalField";
        }
        return value.matches("\\d{4}[-/年]\\d{1,2}[-/月]\\d{1,2}日?") ? "DateField" : "TextField";
    }

    private Map<String, Object> item(String id, String key, String name, String type, String parentId) {
        Map<String, Object> item = new HashMap<>(8);
        item.put("Id", id);
        item.put("Key", key);
        item.put("Name", name);
        if (type != null) {
            item.put("_Type_", type);
        }
        if (parentId != null) {
            item.put("ParentId", parentId);
        }
        return item;
    }
}
