package kd.bos.newdevportal.entity;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.IFormController;
import kd.bos.newdevportal.designer.DesignerTabReLoadEvent;
import kd.bos.newdevportal.designer.DesignerTabRefreshEvent;
import kd.bos.newdevportal.designer.MergeDesignerTabDataEvent;
import kd.bos.newdevportal.designer.SwitchDesignerTabEvent;

/**
 * Base of a sub-page (tab) of the entity designer. The sub-page is a child view of the designer, whose page cache
 * holds the metadata being designed under "cache_all_metadata" as {formmeta:{..., entitymeta}, listmeta}. The
 * designer reaches the sub-page through fireDesignerTabEvent; on its save the sub-page merges its data into that
 * content (mergeModel).
 */
public abstract class AbstractEntityDesignerSubPagePlugin extends AbstractFormPlugin {

    private static final String CACHE_ALL_METADATA = "cache_all_metadata";
    private static final String FORM_META = "formmeta";
    private static final String ENTITY_META = "entitymeta";

    /**
     * The entity metadata the designer holds.
     */
    public EntityMetadata getEntityMetadata() {
        Map<String, Object> entityMeta = (Map<String, Object>) getDesignerFormMeta().get(ENTITY_META);
        return (EntityMetadata) new MetadataSerializer((String) entityMeta.get("ModelType")).deserializeFromMap(entityMeta, null);
    }

    /**
     * The form metadata the designer holds.
     */
    public FormMetadata getFormMetadata() {
        return (FormMetadata) new FormMetadataConverter().convertTo(getDesignerFormMeta());
    }

    private Map<String, Object> getDesignerFormMeta() {
        String content = getView().getParentView().getPageCache().get(CACHE_ALL_METADATA);
        return (Map<String, Object>) SerializationUtils.fromJsonString(content, Map.class).get(FORM_META);
    }

    /**
     * Merges the sub-page's data into the root entity's map and the entity metadata map. The result holds "errors"
     * when the data cannot be saved.
     */
    public Map<String, Object> mergeModel(IDataModel subModel, Map<String, Object> mainEntityContext,
                                          Map<String, Object> entityMeta) {
        return new HashMap<>(16);
    }

    /**
     * As the three-argument mergeModel, with the form metadata map too.
     */
    public Map<String, Object> mergeModel(IDataModel subModel, Map<String, Object> mainEntityContext,
                                          Map<String, Object> entityMeta, Map<String, Object> formMeta) {
        return mergeModel(subModel, mainEntityContext, entityMeta);
    }

    /**
     * Called when the designer's entity metadata changed. False means the sub-page is to be loaded anew.
     */
    public boolean entityMetadataChanged() {
        return false;
    }

    /**
     * The designer's entry point: hands the event to its fire method.
     */
    public void fireDesignerTabEvent(EventObject e) {
        if (e instanceof DesignerTabRefreshEvent) {
            fireRefreshTabEvent((DesignerTabRefreshEvent) e);
        } else if (e instanceof DesignerTabReLoadEvent) {
            fireTabReloadEvent((DesignerTabReLoadEvent) e);
        } else if (e instanceof MergeDesignerTabDataEvent) {
            fireMergeTabDataEvent((MergeDesignerTabDataEvent) e);
        } else if (e instanceof SwitchDesignerTabEvent) {
            fireSwitchTabEvent((SwitchDesignerTabEvent) e);
        }
    }

    protected void fireRefreshTabEvent(DesignerTabRefreshEvent e) {
        if (!entityMetadataChanged()) {
            getView().getService(IFormController.class).loadData();
        }
    }

    protected void fireTabReloadEvent(DesignerTabReLoadEvent e) {
        getView().getService(IFormController.class).loadData();
    }

    /**
     * Merges into the designer content: the root entity item (the first of entitymeta's Items), entitymeta and
     * formmeta go to mergeModel; its errors cancel the save.
     */
    protected void fireMergeTabDataEvent(MergeDesignerTabDataEvent e) {
        Map<String, Object> formMeta = (Map<String, Object>) e.getProDesignerContent().get(FORM_META);
        Map<String, Object> entityMeta = (Map<String, Object>) formMeta.get(ENTITY_META);
        Map<String, Object> mainEntity = ((List<Map<String, Object>>) entityMeta.get("Items")).get(0);
        Map<String, Object> result = mergeModel(getModel(), mainEntity, entityMeta, formMeta);
        if (result != null && result.get("errors") != null) {
            e.setCancel(true, String.valueOf(result.get("errors")));
        }
    }

    protected void fireSwitchTabEvent(SwitchDesignerTabEvent e) {
    }

    /**
     * Applies property changes to the designer content: each action sets content[designerMetaTypeId][metaType]'s
     * item with the id itemId, property propertyName, to value. The designer applies a switch's actions with it too.
     */
    public void mergeFormMeta(Map<String, Object> content, List<Map<String, Object>> actions) {
        for (Map<String, Object> action : actions) {
            Map<String, Object> designerMeta = (Map<String, Object>) content.get(action.get("designerMetaTypeId"));
            Map<String, Object> meta = (Map<String, Object>) designerMeta.get(action.get("metaType"));
            for (Map<String, Object> item : (List<Map<String, Object>>) meta.get("Items")) {
                if (String.valueOf(action.get("itemId")).equals(item.get("Id"))) {
                    item.put((String) action.get("propertyName"), action.get("value"));
                }
            }
        }
    }
}
