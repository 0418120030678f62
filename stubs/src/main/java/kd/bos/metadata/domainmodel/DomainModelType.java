/*
 * Stand-in of the platform host: the domain model of a model type (BillFormModel...): the element types a designer
 * knows and their properties, {Categories:[{ElementTypes:[{Id, Properties:[{PropertyName, Name, GroupId...}]}]}]}.
 */
package kd.bos.metadata.domainmodel;

import java.util.List;
import java.util.Map;

import kd.bos.host.MetaMap;

public class DomainModelType extends MetaMap {
    @SuppressWarnings("unchecked")
    public ElementType getElementType(String id) {
        for (Map<String, Object> category : (List<Map<String, Object>>) data.get("Categories")) {
            for (Map<String, Object> type : (List<Map<String, Object>>) category.get("ElementTypes")) {
                if (id.equals(type.get("Id"))) {
                    return wrap(type, ElementType.class);
                }
            }
        }
        return null;
    }
}
