package kd.bos.newdevportal.domaindefine;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;

/**
 * 领域属性扩展单据基类
 * <p>
 * The property's editor map comes in as the custom param editor and is restored into the form. Saving checks the
 * data with tips and hands the stored map back to the parent; closing does the same silently.
 */
public abstract class PropertyBasePlugin extends DomainDefineBasePlugin {

    private static final String EDITOR = "editor";

    protected abstract void restore(Map<String, Object> editor, DynamicObject dataEntity);

    protected abstract Map storage();

    protected abstract boolean checkData(boolean isClose);

    @Override
    @SuppressWarnings("unchecked")
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> editor = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam(EDITOR);
        restore(editor == null ? new HashMap<>() : editor, this.getModel().getDataEntity());
        this.getView().updateView();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if ("save".equals(evt.getOperationKey()) && !store(false)) {
            evt.setCancel(true);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        store(true);
    }

    private boolean store(boolean isClose) {
        if (!checkData(isClose)) {
            return false;
        }
        this.getView().returnDataToParent(storage());
        return true;
    }
}
