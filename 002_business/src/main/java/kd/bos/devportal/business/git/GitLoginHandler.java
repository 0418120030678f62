package kd.bos.devportal.business.git;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Before a git operation: the user needs a git setting for the app and a git login cached for the session.
 */
public class GitLoginHandler {
    private GitLoginHandler() {
    }

    /**
     * Opens the settings form when the app has no git setting for the user, else the login form when the session has
     * no cached git login. True when a form was opened: the operation then stops.
     */
    public static boolean hasLogin(GitContext context, AbstractFormPlugin plugin) {
        DynamicObject setting = new GitSettingDao().getSetting(context.getBizAppId(), context.getBizUnitId(),
                context.getUserName());
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(GitOperateHandler.BIZAPPID, context.getBizAppId());
        if (setting == null) {
            parameter.setFormId("bos_devp_gitmanager_new");
            parameter.setCustomParam(GitOperateHandler.BIZUNITID, context.getBizUnitId());
            parameter.setCustomParam("gitmsg", context.getSessionId());
            plugin.getView().showForm(parameter);
            return true;
        }
        JSONObject userInfo = StringUtils.isBlank(context.getSessionId()) ? null
                : new UserCacheInfo().getUserInfo(context.getSessionId());
        if (userInfo == null || userInfo.get(GitOperateHandler.USERNAME) == null
                || userInfo.get(GitOperateHandler.PSD) == null) {
            parameter.setFormId("bos_devp_gitinfo");
            parameter.setCustomParam(GitOperateHandler.GITURL, setting.getString(GitOperateHandler.GITURL));
            parameter.setCustomParam(GitOperateHandler.GITBRANCH, setting.getString(GitOperateHandler.GITBRANCH));
            plugin.getView().showForm(parameter);
            return true;
        }
        return false;
    }
}
