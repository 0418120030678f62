/*
 * Fills an entry grid with the form rule action types that apply to a domain model type, given by
 * the custom parameters modeltype and metatype. Action types are first kept by an exact metatype
 * match, and the grid is grown to hold all of them. Each one whose service-type bits overlap the
 * mask built by getMatchServiceType is then written into consecutive rows. Each row gets its id,
 * name and description, plus labels that join its supported trigger events and service types.
 * Without modeltype the page shows only an error.
 */
package kd.bos.newdevportal.domaindefine;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.form.rule.FormRuleActionType;
import kd.bos.metadata.form.rule.FormRuleActionTypeCache;

public class RuleListPlugIn extends AbstractFormPlugin {
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    private static final String MODELTYPE = "modeltype";
    private static final String METATYPE = "metatype";
    private static final String ENTRYENTITY = "entryentity";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String DESC = "desc";
    private static final String EVT = "evt";
    private static final String SERVICETYPE = "servicetype";


    @Override
    public void afterCreateNewData(EventObject e) {

        String modelType = (String) this.getView().getFormShowParameter().getCustomParam(MODELTYPE);
        String metatype = (String) this.getView().getFormShowParameter().getCustomParam(METATYPE);
        if(modelType != null) {
            DomainModelType.getDomainModelType(modelType, true);
            // Bitmask of the rule kinds this model supports, used below to skip action types with
            // no overlapping bit.
            int serviceType = getMatchServiceType(modelType);
            List<FormRuleActionType> ruleActionTypes = FormRuleActionTypeCache.getAllFormRuleActionTypes();
            List<FormRuleActionType> list = new ArrayList<>(16);
            for (FormRuleActionType formRuleActionType : ruleActionTypes) {
                // 根据metaType过滤
                if (formRuleActionType.getMetaType().equals(metatype)) {
                    list.add(formRuleActionType);
                }
            }
            // Rows are created for every metatype match, including ones the service-type filter
            // later skips, so there can be spare rows at the end.
            int count = this.getModel().getEntryRowCount(ENTRYENTITY);
            if (count < list.size()) {
                this.getModel().batchCreateNewEntryRow(ENTRYENTITY, list.size() - count);
            }
            // row advances only when an action is written, so kept actions fill rows 0, 1, 2… with
            // no gaps.
            int row = 0;
            for (FormRuleActionType op : list) {
                // 根据serviceType过滤
                if ((serviceType & op.getServiceTypes()) ==0) {
                    continue;
                }
                this.getModel().setValue(NUMBER, op.getId(), row);
                this.getModel().setValue(NAME, op.getName(), row);
                this.getModel().setValue(DESC, op.getDesc(), row);
                // Each label piece starts with a separator, and substring(1) drops the leading
                // one: an action supporting creation and loading builds "、创建、加载" and stores
                // "创建、加载".
                String evt = "";
                if (op.isSupportItemAdded()) {
                    evt = evt + ResManager.loadKDString("、创建", "RuleListPlugIn_0", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                }
                if (op.isSupportFieldChanged()) {
                    evt = evt + ResManager.loadKDString("、值更新", "RuleListPlugIn_1", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                }
                if (op.isSupportInitialized()) {
                    evt = evt + ResManager.loadKDString("、加载", "RuleListPlugIn_2", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                }
                this.getModel().setValue(EVT, StringUtils.isBlank(evt) ? "" : evt.substring(1), row);

                String servicetype = "";
                // Bits 1, 2, 4 and 8 here are the same values getMatchServiceType adds for form,
                // card, report and list rules.
                if ((op.getServiceTypes() & 1) == 1) {
                    servicetype = servicetype + ResManager.loadKDString("、表单", "RuleListPlugIn_3", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                }
                if ((op.getServiceTypes() & 2) == 2) {
                    servicetype = servicetype + ResManager.loadKDString("、卡片控件", "RuleListPlugIn_4", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                }
                if ((op.getServiceTypes() & 4) == 4) {
                    servicetype = servicetype + ResManager.loadKDString("、报表控件", "RuleListPlugIn_5", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                }
                if ((op.getServiceTypes() & 8) == 8) {
                    servicetype = servicetype + ResManager.loadKDString("、列表控件", "RuleListPlugIn_6", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                }
                this.getModel().setValue(SERVICETYPE, StringUtils.isBlank(servicetype) ? "" : servicetype.substring(1), row);
                row++;
            }
            // Called after filling, so spare rows left empty by the service-type filter are
            // cleared.
            this.getModel().clearNoDataRow();
        }else {
            this.getView().showErrorNotification(ResManager.loadKDString("该页面需要传入modeltype。", "RuleListPlugIn_7", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        }
    }

    /**
     * Builds the mask from the model's element types: 1 for a main entity, form or report entity;
     * 2 for card panels; 4 for a report list, but only when modelType is ReportFormModel ignoring
     * case; 8 for a list grid. A model with MainEntity and ListGridViewAp gives 1+8=9, so an
     * action whose service types are 4 fails 9&4 and is skipped.
     */
    private int getMatchServiceType(String modelType) {
        DomainModelType domainModelType = DomainModelType.getDomainModelType(modelType, true);
        int serviceType = 0;
        // 表单规则
        if (domainModelType.getElementTypes().containsKey("MainEntity") ||
                domainModelType.getElementTypes().containsKey("FormAp") ||
                domainModelType.getElementTypes().containsKey("ReportEntity")) {
            serviceType++;
        }
        // 卡片规则
        if (domainModelType.getElementTypes().containsKey("CardRowPanelAp") ||
                domainModelType.getElementTypes().containsKey("CardEntryRowAp")) {
            serviceType += 2;
        }
        // 报表规则
        if (domainModelType.getElementTypes().containsKey("ReportListAp") && "ReportFormModel".equalsIgnoreCase(modelType)) {
            serviceType += 4;
        }
        // 列表规则
        if (domainModelType.getElementTypes().containsKey("ListGridViewAp")) {
            serviceType += 8;
        }
        return serviceType;
    }
}
