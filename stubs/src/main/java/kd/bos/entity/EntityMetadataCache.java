/*
 * Stand-in of the platform host: entity types read from their description files:
 * <MainEntityType name="..." table="t_..." properties="id,name,..."/>; by name, the type of rows of the in-memory store.
 */
package kd.bos.entity;

import java.net.URL;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }

    public static MainEntityType getDataEntityType(URL url) {
        try {
            Element root = new SAXReader().read(url).getRootElement();
            MainEntityType type = new MainEntityType(root.attributeValue("name"), root.attributeValue("properties").split(","));
            type.setTableName(root.attributeValue("table"));
            return type;
        } catch (DocumentException e) {
            throw new IllegalArgumentException("not an entity type: " + url, e);
        }
    }
}
