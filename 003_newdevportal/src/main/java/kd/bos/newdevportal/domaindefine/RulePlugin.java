/*
 * Drives the editor for a data rule definition. It enables the ISV flag, and in view status it
 * hides the baritemap1 toolbar item before running the ISV check on that item. Before the save
 * item runs, it requires the number check to pass. It also requires at least one trigger and at
 * least one scope.
 */
package kd.bos.newdevportal.domaindefine;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.BeforeItemClickEvent;

/**
 * 数据规则
 */
public class RulePlugin extends DomainDefineBasePlugin {

    public final static String ISSYS = "issys";

    /**
     * Sets the inherited canSetISV flag for this editor.
     */
    public RulePlugin() {
        canSetISV = true;
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String name = this.getView().getFormShowParameter().getStatus().name();
        if (StringUtils.equals("VIEW", name)) {//查看态
            this.getView().setVisible(false, "baritemap1");
        }
        this.checkCurrentIsv("baritemap1");
    }


    public void beforeItemClick(BeforeItemClickEvent evt) {
        if ("save".equals(evt.getOperationKey())) {
            // The checks short-circuit left to right, so only the first failing one shows its
            // message and the save is cancelled.
            if (!this.checkNumber() || !this.verifyTrigger() || !this.verifyRange()) {
                evt.setCancel(true);
                return;
            }
        }
    }

    private boolean verifyTrigger() {
        // At least one of the add, load and fieldchanged checkboxes must be ticked.
        boolean add = (Boolean) this.getModel().getValue("add");
        boolean load = (Boolean) this.getModel().getValue("load");
        boolean fieldchanged = (Boolean) this.getModel().getValue("fieldchanged");
        if (!add && !load && !fieldchanged) {
            this.getView().showErrorNotification(ResManager.loadKDString("触发时机不能为空", "RulePlugin_0", "bos-devportal-new-plugin", new Object[0]));
            return false;
        }
        return true;
    }

    private boolean verifyRange() {
        // At least one of the formrule, list and report checkboxes must be ticked.
        boolean formrule = (Boolean) this.getModel().getValue("formrule");
        boolean list = (Boolean) this.getModel().getValue("list");
        boolean report = (Boolean) this.getModel().getValue("report");
        if (!formrule && !list && !report) {
            this.getView().showErrorNotification(ResManager.loadKDString("适用范围不能为空", "RulePlugin_1", "bos-devportal-new-plugin", new Object[0]));
            return false;
        }
        return true;
    }
}
