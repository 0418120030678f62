package kd.bos.newdevportal.domaindefine;

import java.util.EventObject;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;

/**
 * 领域定义单据基类
 * <p>
 * Subclasses get the item clicks of the toolbar. A new record takes the current ISV when canSetISV is set; a record
 * of another ISV is shown locked.
 */
public abstract class DomainDefineBasePlugin extends AbstractFormPlugin {

    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    private static final String TOOLBAR = "toolbarap";

    private static final String NUMBER = "number";

    private static final String ISV = "isv";

    protected boolean canSetISV = false;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOLBAR);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (canSetISV) {
            this.getModel().setValue(ISV, ISVService.getISVInfo().getId());
        }
    }

    /**
     * The number must be filled and hold only letters, digits and underscores; otherwise the error shows and false
     * is returned.
     */
    protected boolean checkNumber() {
        String number = (String) this.getModel().getValue(NUMBER);
        if (StringUtils.isBlank(number)) {
            this.getView().showErrorNotification(ResManager.loadKDString("编码不能为空。", "DomainDefineBasePlugin_0", BOS_DEVPORTAL_NEW_PLUGIN));
            return false;
        }
        if (!Pattern.matches("[a-z0-9A-Z_]+", number)) {
            this.getView().showErrorNotification(ResManager.loadKDString("编码只能以字母、数字和下划线组成。", "DomainDefineBasePlugin_1", BOS_DEVPORTAL_NEW_PLUGIN));
            return false;
        }
        return true;
    }

    /**
     * A record of another ISV (ignoring case; a record without ISV belongs to an environment without ISV) is locked
     * and its bar item, when given, hidden.
     */
    protected void checkCurrentIsv(String barItemKey) {
        String isv = (String) this.getModel().getValue(ISV);
        String curIsv = ISVService.getISVInfo().getId();
        boolean own = StringUtils.isBlank(isv) ? StringUtils.isBlank(curIsv) : isv.equalsIgnoreCase(curIsv);
        if (!own) {
            if (barItemKey != null) {
                this.getView().setVisible(false, barItemKey);
            }
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }
}
