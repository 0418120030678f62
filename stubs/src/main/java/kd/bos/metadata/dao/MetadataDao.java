/*
 * Stand-in of the platform host: the metadata store. Pages live in the entity bos_formmeta and scripts in
 * ide_pluginscript of the in-memory store; their deploy files are plain XML of this stand-in's own making:
 * <DeployMetadata><Form><id/>...<data/></Form></DeployMetadata> and <DeployScript><Script><id/>...<context/></Script></DeployScript>.
 */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;

public class MetadataDao {
    /** Deploy file field -> ide_pluginscript field. */
    private static final Map<String, String> SCRIPT_FIELDS = new LinkedHashMap<>();
    private static final String[] FORM_FIELDS = {"id", "number", "name", "type", "masterid", "bizappid", "data"};

    static {
        SCRIPT_FIELDS.put("id", "id");
        SCRIPT_FIELDS.put("number", "txt_scriptnumber");
        SCRIPT_FIELDS.put("name", "txt_scriptname");
        SCRIPT_FIELDS.put("classname", "classname");
        SCRIPT_FIELDS.put("bizappid", "bizappid");
        SCRIPT_FIELDS.put("bizunitid", "bizunitid");
        SCRIPT_FIELDS.put("context", "txt_scriptcontext_tag");
    }

    public static List<DeployFile> getScriptDeployFile(String[] scriptIds) {
        List<DeployFile> files = new ArrayList<>();
        for (String id : scriptIds) {
            for (DynamicObject script : EntityStore.find("ide_pluginscript", new QFilter[]{new QFilter("id", "=", id)})) {
                Element item = DocumentHelper.createDocument().addElement("DeployScript").addElement("Script");
                SCRIPT_FIELDS.forEach((field, column) -> item.addElement(field).setText(text(script.get(column))));
                files.add(new DeployFile(script.getString("txt_scriptnumber") + ".ks", item.getDocument().asXML()));
            }
        }
        return files;
    }

    public static List<DeployFile> getFormDeployFile(String formId) {
        List<DeployFile> files = new ArrayList<>();
        for (DynamicObject form : EntityStore.find("bos_formmeta", new QFilter[]{new QFilter("id", "=", formId)})) {
            Document document = DocumentHelper.createDocument();
            Element item = document.addElement("DeployMetadata").addElement("Form");
            for (String field : FORM_FIELDS) {
                item.addElement(field).setText(text(form.get(field)));
            }
            files.add(new DeployFile(form.getString("number") + ".dym", document.asXML()));
        }
        return files;
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
