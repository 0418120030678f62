/*
 * Stand-in of the platform host: the domain model of a model type (BillFormModel...): the element types a designer
 * knows and their properties, {Categories:[{ElementTypes:[{Id, Properties:[{PropertyName, Name, GroupId...}]}]}]}.
 */
package kd.bos.metadata.domainmodel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.MetaMap;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;

public class DomainModelType extends MetaMap {
    public static DomainModelType getDomainModelType(String modelType, boolean onlyEntity) {
        return DomainModelTypeFactory.getDomainModelType(modelType, onlyEntity);
    }

    public ElementType getElementType(String id) {
        return getElementTypes().get(id);
    }

    /** The element types of all categories by id. */
    @SuppressWarnings("unchecked")
    public Map<String, ElementType> getElementTypes() {
        Map<String, ElementType> types = new LinkedHashMap<>();
        for (Map<String, Object> category : (List<Map<String, Object>>) data.get("Categories")) {
            for (Map<String, Object> type : (List<Map<String, Object>>) category.get("ElementTypes")) {
                types.put(String.valueOf(type.get("Id")), wrap(type, ElementType.class));
            }
        }
        return types;
    }
}
