/*
 * Drives the editor for a bill validator definition. On bind it hides the save item in view
 * status. It also fills both the allowed and the forbidden operation multi-select fields with
 * every enabled operation type. Before saving it runs the number check and rejects either
 * operation value longer than 1000 characters. After a successful save it resets the validation
 * type cache, so later loads see the saved definition.
 */
package kd.bos.newdevportal.domaindefine;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypes;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.metadata.entity.operation.OperationTypeLoader;
import kd.bos.metadata.entity.validation.ValidationTypeLoader;

/**
 * 单据校验器
 */
public class ValidatorPlugin extends DomainDefineBasePlugin {

    /**
     * Toolbar item key that is hidden in view status and passed to checkCurrentIsv; it differs
     * from the "save" operation key tested in the events.
     */
    public final static String SAVE = "baritemap1";

    public ValidatorPlugin() {
        canSetISV = true;
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        if ("save".equals(evt.getOperationKey())) {
            // Each check cancels the event and returns, so the number check runs first, then the
            // allowed list, then the forbidden list.
            if (!this.checkNumber()) {
                evt.setCancel(true);
                return;
            }
            // 限制允许、禁止选用操作字段的长度
            Object opWhiteList = this.getModel().getValue("opwhitelist");
            if (null != opWhiteList) {
                String opWhiteStr = opWhiteList.toString();
                // The limit applies to the text form of the stored multi-select value, checked by
                // character count.
                if (opWhiteStr.length() > 1000) {
                    this.getView().showErrorNotification(ResManager.loadKDString("允许选用操作字段过长，请删减后重新保存", "ValidatorPlugin_0", "bos-devportal-new-plugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
            Object opBlackList = this.getModel().getValue("opblacklist");
            if (null != opBlackList) {
                String opBlackStr = opBlackList.toString();
                if (opBlackStr.length() > 1000) {
                    this.getView().showErrorNotification(ResManager.loadKDString("禁止选用操作字段过长，请删减后重新保存", "ValidatorPlugin_1", "bos-devportal-new-plugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }


    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String name = this.getView().getFormShowParameter().getStatus().name();
        if (StringUtils.equals("VIEW", name)) {//查看态
            this.getView().setVisible(false, SAVE);
        }
        OperationTypes operationTypes = OperationTypeLoader.loadAll();
        // One item list is built and given to both fields, so both offer the same choices.
        List<ComboItem> items = new ArrayList<>(16);
        for (OperationType opType : operationTypes.getOpTypes()) {
            // Disabled operation types are left out of both choices.
            if (!opType.isDisable()) {
                ComboItem item = new ComboItem(opType.getName(), opType.getId());
                items.add(item);
            }
        }
        MulComboEdit opblacklist = this.getControl("opblacklist");
        MulComboEdit opwhitelist = this.getControl("opwhitelist");
        // Either field may be absent from the form, so each is filled only when getControl finds
        // it.
        if (opblacklist != null) {
            opblacklist.setComboItems(items);
        }
        if (opwhitelist != null) {
            opwhitelist.setComboItems(items);
        }
        this.checkCurrentIsv(SAVE);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // The cache is reset only when the save succeeds; the key is compared ignoring case.
        if ("save".equalsIgnoreCase(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            //刷新单据校验器缓存
            ValidationTypeLoader.resetCache();
        }
    }
}
