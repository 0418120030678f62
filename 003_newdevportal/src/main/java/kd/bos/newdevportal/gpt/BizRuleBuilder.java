/*
 * createRule turns each answer rule into a BizRule by resolving its comma-separated field keys
 * through getField, a case-insensitive scan of the metadata's items. The matched fields both fill
 * each action's FieldIds and, through the first of them, pick the entity item id the rule is filed
 * under. A LinkedHashMap keyed by that id gathers one GPTRule per item, in the order the items are
 * first met, and its values become the returned array. A missing rules array yields an empty
 * array.
 */
package kd.bos.newdevportal.gpt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.rule.BizRule;
import kd.bos.newdevportal.gpt.model.GPTRule;

/**
 * Builds business rules of an entity from the assistant's answer
 * {rules:[{description, precondition, predescription, actions:[{type, fields:"key1,key2", value}]}]}.
 * An action keeps the fields of the entity that it names; a rule with no action left does not fit and is dropped.
 * Rules are grouped by the entity item (main entity or entry) that holds the first field of their first action.
 */
class BizRuleBuilder {
    GPTRule[] createRule(EntityMetadata entityMetadata, JSONObject input) {
        Map<String, GPTRule> gptRules = new LinkedHashMap<>();
        JSONArray rules = input.getJSONArray("rules");
        for (int i = 0; rules != null && i < rules.size(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            List<Map<String, Object>> actions = new ArrayList<>();
            List<Field<?>> ruleFields = new ArrayList<>();
            JSONArray gptActions = rule.getJSONArray("actions");
            for (int j = 0; gptActions != null && j < gptActions.size(); j++) {
                JSONObject gptAction = gptActions.getJSONObject(j);
                List<String> fieldIds = new ArrayList<>();
                // A missing fields value becomes the text "null" and is looked up like any key; "
                // amount, qty " splits into "amount" and "qty" once trimmed.
                for (String key : String.valueOf(gptAction.getString("fields")).split(",")) {
                    Field<?> field = getField(entityMetadata, key.trim());
                    if (field != null) {
                        fieldIds.add(field.getId());
                        // ruleFields spans all actions of the rule, so ruleFields.get(0) below is
                        // the first resolved field of the first action that kept one.
                        ruleFields.add(field);
                    }
                }
                // An action none of whose keys resolve is dropped rather than kept with an empty
                // FieldIds list.
                if (!fieldIds.isEmpty()) {
                    Map<String, Object> action = new LinkedHashMap<>();
                    action.put("ActionType", gptAction.getString("type"));
                    action.put("FieldIds", fieldIds);
                    action.put("Value", gptAction.get("value"));
                    actions.add(action);
                }
            }
            // With no action left, ruleFields is empty too, so skipping here keeps
            // ruleFields.get(0) from failing.
            if (actions.isEmpty()) {
                continue;
            }

            BizRule bizRule = new BizRule();
            bizRule.setId(DB.genStringId("t_meta_bizrule"));
            bizRule.setDescription(new LocaleString(rule.getString("description")));
            bizRule.setPreCondition(rule.getString("precondition"));
            bizRule.setPreDescription(rule.getString("predescription"));
            bizRule.setEnabled(true);
            bizRule.setTrueActions(actions);
            String parentId = ruleFields.get(0).getParentId();
            // A blank parent id falls back to the root entity's id; otherwise the field's parent
            // id is the grouping key.
            String entityId = StringUtils.isBlank(parentId) ? entityMetadata.getRootEntity().getId() : parentId;
            // computeIfAbsent creates the GPTRule the first time an id appears, so two rules whose
            // first fields share a parent land in one GPTRule.
            gptRules.computeIfAbsent(entityId, id -> new GPTRule(id, entityMetadata.getModelType())).getRules().add(bizRule);
        }
        return gptRules.values().toArray(new GPTRule[0]);
    }

    private Field<?> getField(EntityMetadata entityMetadata, String key) {
        for (EntityItem<?> item : entityMetadata.getItems()) {
            // Only Field items count, and the first whose key matches ignoring case wins, so
            // duplicate keys resolve to the earliest item.
            if (item instanceof Field && key.equalsIgnoreCase(item.getKey())) {
                return (Field<?>) item;
            }
        }
        return null;
    }
}
