/*
 * Stand-in of the platform host: the format of this stand-in's deploy files. A root element holds one element a row,
 * named by the row's entity, with one child element a field: <DeployMetadata><bos_formmeta><id>F1</id>...</bos_formmeta></DeployMetadata>.
 */
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import kd.bos.dataentity.entity.DynamicObject;

public class DeployXml {
    public static String write(String root, List<DynamicObject> rows) {
        Document document = DocumentHelper.createDocument();
        Element rootElement = document.addElement(root);
        for (DynamicObject row : rows) {
            Element item = rootElement.addElement(row.getEntityName());
            row.getValues().forEach((field, value) -> item.addElement(field).setText(value == null ? "" : String.valueOf(value)));
        }
        return document.asXML();
    }

    public static List<DynamicObject> read(String xml) {
        try {
            List<DynamicObject> rows = new ArrayList<>();
            for (Element item : DocumentHelper.parseText(xml).getRootElement().elements()) {
                DynamicObject row = new DynamicObject(item.getName());
                item.elements().forEach(field -> row.set(field.getName(), field.getText()));
                rows.add(row);
            }
            return rows;
        } catch (DocumentException e) {
            throw new IllegalArgumentException("not a deploy file: " + e.getMessage(), e);
        }
    }
}
