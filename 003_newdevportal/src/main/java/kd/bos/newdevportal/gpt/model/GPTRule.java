package kd.bos.newdevportal.gpt.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.entity.rule.BizRule;

/**
 * Business rules made by the assistant for one entity item (the main entity or an entry), given by its id.
 */
public class GPTRule {
    private final String id;
    private final String modelType;
    private final List<BizRule> rules = new ArrayList<>();

    public GPTRule(String id, String modelType) {
        this.id = id;
        this.modelType = modelType;
    }

    public String getId() {
        return id;
    }

    public List<BizRule> getRules() {
        return rules;
    }

    /** What the designer's addRules takes: the entity item id and the rules in their metadata (map) form. */
    public Map<String, Object> toMap() {
        MetadataSerializer serializer = new MetadataSerializer(modelType);
        List<Map<String, Object>> ruleMaps = new ArrayList<>(rules.size());
        rules.forEach(rule -> ruleMaps.add(serializer.serializeToMap(rule)));
        Map<String, Object> map = new HashMap<>(2);
        map.put("entityId", id);
        map.put("rules", ruleMaps);
        return map;
    }
}
