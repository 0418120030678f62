/*
 * Stand-in of the platform host: the metadata store. Pages are rows of the entity bos_formmeta, scripts rows of
 * ide_pluginscript, apps rows of bos_devportal_bizapp, clouds rows of bos_devportal_bizcloud and business rules rows
 * of the entity named by their type (botp_cr, botp_wb, botp_bur), in the in-memory entity store. Their deploy files
 * are this stand-in's own XML (DeployXml); deploying one writes its rows back.
 * Rebuilding the runtime metadata is only recorded.
 */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.deploy.DeployXml;
import kd.bos.orm.query.QFilter;

public class MetadataDao {
    /** Script deploy file field -> ide_pluginscript field. */
    private static final Map<String, String> SCRIPT_FIELDS = new LinkedHashMap<>();
    private static final List<String> REBUILT = new ArrayList<>();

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
            for (DynamicObject script : byId("ide_pluginscript", id)) {
                DynamicObject row = new DynamicObject("script");
                SCRIPT_FIELDS.forEach((field, column) -> row.set(field, script.get(column)));
                files.add(new DeployFile(script.getString("txt_scriptnumber") + ".ks", DeployXml.write("DeployScript", List.of(row))));
            }
        }
        return files;
    }

    public static List<DeployFile> getFormDeployFile(String formId) {
        return deployFiles("bos_formmeta", formId, "DeployMetadata", ".dym");
    }

    /** All the deploy files of an app: its own, its pages' and its scripts' (rows with its bizappid). */
    public static List<DeployFile> getAppDeployFile(String appId) {
        List<DeployFile> files = new ArrayList<>(getAppOwnDeployFile(appId));
        QFilter[] ofApp = {new QFilter("bizappid", "=", appId)};
        EntityStore.find("bos_formmeta", ofApp).forEach(form -> files.addAll(getFormDeployFile(form.getString("id"))));
        files.addAll(getScriptDeployFile(EntityStore.find("ide_pluginscript", ofApp).stream().map(s -> s.getString("id")).toArray(String[]::new)));
        return files;
    }

    /** The app's own deploy file (menus, function groups): "<number>.app". */
    public static List<DeployFile> getAppOwnDeployFile(String appId) {
        return deployFiles("bos_devportal_bizapp", appId, "DeployAppMetadata", ".app");
    }

    public static List<DeployFile> getCloudDeployFile(String cloudId) {
        return deployFiles("bos_devportal_bizcloud", cloudId, "DeployCloud", ".cld");
    }

    /** A rule's deploy file: "<number>.cr" for the type botp_cr (and .wb, .bur). */
    public static List<DeployFile> getBotpDeployFile(String type, String ruleId) {
        return deployFiles(type, ruleId, "DeployMetadata", "." + type.substring(type.indexOf('_') + 1));
    }

    public static void deployMetadata(String xml, String bizUnitId, String bizAppId) {
        deployMetadata(new DeployMetadata(DeployXml.read(xml)), bizUnitId, bizAppId);
    }

    public static void deployMetadata(DeployMetadata metadata, String bizUnitId, String bizAppId) {
        for (DynamicObject row : metadata.getRows()) {
            if (bizAppId != null) {
                row.set("bizappid", bizAppId);
            }
            merge(row);
        }
    }

    /** Deploys the rows of the file and returns their ids. */
    public static List<String> deployMetadata(String xml) {
        List<DynamicObject> rows = DeployXml.read(xml);
        rows.forEach(MetadataDao::merge);
        return rows.stream().map(r -> r.getString("id")).collect(Collectors.toList());
    }

    public static void deployScript(String xml, String bizUnitId, String bizAppId) {
        for (DynamicObject script : DeployXml.read(xml)) {
            DynamicObject row = new DynamicObject("ide_pluginscript");
            SCRIPT_FIELDS.forEach((field, column) -> row.set(column, script.get(field)));
            if (bizUnitId != null) {
                row.set("bizunitid", bizUnitId);
            }
            if (bizAppId != null) {
                row.set("bizappid", bizAppId);
            }
            merge(row);
        }
    }

    public static void deployAppMetadata(String xml, String bizCloudId) {
        for (DynamicObject row : DeployXml.read(xml)) {
            if (bizCloudId != null) {
                row.set("bizcloud", bizCloudId);
            }
            merge(row);
        }
    }

    public static void deployCloud(String xml) {
        DeployXml.read(xml).forEach(MetadataDao::merge);
    }

    public static void clearSubRuntimeMeta(List<String> ids) {
        REBUILT.removeAll(ids);
    }

    public static void rebuildRuntimeMetaById(String id) {
        REBUILT.add(id);
    }

    public static void rebuildRuntimeAppMetaById(String appId) {
        REBUILT.add(appId);
    }

    /** Host side: the ids whose runtime metadata was rebuilt. */
    public static List<String> getRebuilt() {
        return REBUILT;
    }

    /**
     * The page's metadata: the data of its bos_formmeta row is the designer's form JSON, which holds the entity's
     * as "entitymeta". Null for an unknown page.
     */
    @SuppressWarnings("unchecked")
    public static Object readMeta(String id, MetaCategory category) {
        List<DynamicObject> rows = byId("bos_formmeta", id);
        if (rows.isEmpty()) {
            return null;
        }
        Object data = rows.get(0).get("data");
        Map<String, Object> formMeta = data instanceof Map ? (Map<String, Object>) data : JSON.parseObject(String.valueOf(data));
        if (category == MetaCategory.Form) {
            return new FormMetadataConverter().convertTo(formMeta);
        }
        Map<String, Object> entityMeta = (Map<String, Object>) formMeta.get("entitymeta");
        return entityMeta == null ? null : new MetadataSerializer(null).deserializeFromMap(entityMeta, null);
    }

    public static String getNumberById(String formId) {
        return field("bos_formmeta", formId, "number");
    }

    public static String getAppIdByFormId(String formId) {
        return field("bos_formmeta", formId, "bizappid");
    }

    public static String getAppNumberByAppId(String appId) {
        return field("bos_devportal_bizapp", appId, "number");
    }

    public static String getUnitIdFromUnitrel(String formId) {
        List<DynamicObject> rows = EntityStore.find("bos_devportal_unitrelform", new QFilter[]{new QFilter("form", "=", formId)});
        return rows.isEmpty() ? null : rows.get(0).getString("bizunit_id");
    }

    private static List<DynamicObject> byId(String entity, String id) {
        return EntityStore.find(entity, new QFilter[]{new QFilter("id", "=", id)});
    }

    private static String field(String entity, String id, String field) {
        List<DynamicObject> rows = byId(entity, id);
        return rows.isEmpty() ? null : rows.get(0).getString(field);
    }

    private static List<DeployFile> deployFiles(String entity, String id, String root, String suffix) {
        return byId(entity, id).stream()
                .map(row -> new DeployFile(row.getString("number") + suffix, DeployXml.write(root, List.of(row))))
                .collect(Collectors.toList());
    }

    /** Writes the row's fields over the stored row with the same id (or stores it as new). */
    private static void merge(DynamicObject row) {
        List<DynamicObject> stored = byId(row.getEntityName(), row.getString("id"));
        DynamicObject target = stored.isEmpty() ? new DynamicObject(row.getEntityName()) : stored.get(0);
        row.getValues().forEach(target::set);
        EntityStore.save(target);
    }
}
