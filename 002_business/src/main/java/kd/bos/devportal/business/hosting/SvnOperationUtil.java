package kd.bos.devportal.business.hosting;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.util.ScriptOperationUtil;
import kd.bos.devportal.common.hosting.SVNCommonUtil;
import kd.bos.devportal.common.hosting.SVNUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCacheUtils;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployScript;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNInfo;

/**
 * Holds no per-call state. Every method is static and takes the calling AbstractFormPlugin,
 * through which it reads the page cache and drives the view. The fields are string constants plus
 * the metadata path pattern.
 */
public class SvnOperationUtil {

    private static final Log logger = LogFactory.getLog(SvnOperationUtil.class);

    private static final String SCRIPT = "script";
    private static final String BOS_DEVPORTAL_BUSINESS = "bos-devportal-business";
    /**
     * These operation keys are compared case-sensitively with the key given to svnConfirmOperate,
     * beforeSvnOperate, getOperateMsgByKey and svnOperate. The keys "checkin", "svndiff", "svnlog"
     * and "svnmove" are written as literals at those sites instead.
     */
    private static final String SVN_REVERT = "svnrevert";
    private static final String SVN_DELETE = "svndelete";
    private static final String SVN_LOCK = "svnlock";
    private static final String SVN_UNLOCK = "svnunlock";
    private static final String SVNCLEAN = "svnclean";

    /**
     * Keys shared by the JSON objects passed around here. The result of
     * getBizAppIdAndFileNameByType carries bizappid and filename, and svnMsg objects carry
     * svnpath. username and password name both page-cache entries and fields of the session-stored
     * login JSON.
     */
    private static final String BIZAPPID = "bizappid";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    /**
     * Sentinel returned by getSVNLockUser when the file is not found at its SVN URL.
     * beforeSvnOperate compares against it before it treats the value as a lock owner's name.
     */
    private static final String NOFILE = "nofile";
    private static final String FILENAME = "filename";
    private static final String SVNPATH = "svnpath";

    /**
     * Pattern for a file's SVN URL: the app's repository path, then the file name under a metadata
     * folder. Example: path "repo/app1" and file "demo.dym" give "repo/app1/metadata/demo.dym". It
     * is not final, but no method here reassigns it.
     */
    private static String metadata = "%s/metadata/%s";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    private static final String MASTERID = "masterid";
    private static final String BIZAPP = "bizapp";
    private static final String BOS_FORMMETA = "bos_formmeta";
    /**
     * Second-precision timestamp pattern used for console entries and for the script modify date
     * in svnRevertScript.
     */
    private static final String DATEFM = "yyyy-MM-dd HH:mm:ss";
    private static final String OUTPUT = "output";
    /**
     * Name of the client action that carries outcome lines to the console. Its payload holds
     * "date" (formatted with DATEFM) and "output".
     */
    private static final String CONSOLE_KDEMARK = "CONSOLE_KDEMARK";
    private static final String IDE_PLUGINSCRIPT = "ide_pluginscript";
    private static final String TXT_SCRIPTNUMBER = "txt_scriptnumber";
    /**
     * Substrings looked for in SVN error text, used to tell a credential or write-permission
     * failure apart from other failures.
     */
    private static final String AUTHENTICATIONREQUIRED = "Authentication required";
    private static final String FORBIDDEN = "403 Forbidden";
    private static final String SVNOPERATIONUTIL_40 = "SvnOperationUtil_40";
    /**
     * Lowercase key read from the result of ScriptOperationUtil.deleteScript. Results from SVNUtil
     * are read with the literal "ERROR" instead, and JSON keys are case-sensitive.
     */
    private static final String ERROR = "error";

    /**
     * Does no SVN work. It saves the request and shows a yes/no confirmation whose answer arrives
     * under the callback id "svnOperateCallBack". The resource word is chosen by a
     * case-insensitive match on type (script or page), and the prompt text by an exact match on
     * operateKey. The clean prompt has no placeholder because it concerns the whole working area,
     * not one resource.
     */
    public static void svnConfirmOperate(String id, String type, String operateKey, String sessionId,
        AbstractFormPlugin plugin) {
        JSONObject svnInfo = new JSONObject();
        svnInfo.put("svnoperateid", id);
        svnInfo.put("svnoperatetype", type);
        svnInfo.put("svnoperatekey", operateKey);
        svnInfo.put("svnoperatesessionid", sessionId);
        // The four values are kept together as one JSON string in the page cache. This lets them
        // be read back after the confirmation round trip, when this call's arguments are gone.
        plugin.getPageCache().put("svninfo", svnInfo.toJSONString());
        String resourceMsg = null;
        // Types other than script and page leave resourceMsg null.
        if (SCRIPT.equalsIgnoreCase(type)) {
            resourceMsg = ResManager.loadKDString("脚本", "SvnOperationUtil_0", BOS_DEVPORTAL_BUSINESS);
        } else if ("page".equalsIgnoreCase(type)) {
            resourceMsg = ResManager.loadKDString("页面", "SvnOperationUtil_1", BOS_DEVPORTAL_BUSINESS);
        }
        String showMsg = null;
        // A key outside these five leaves showMsg null when the confirmation is shown.
        if (SVN_REVERT.equals(operateKey)) {
            showMsg = String
                .format(ResManager.loadKDString("确定要将%s恢复到svn最新版本吗?", "SvnOperationUtil_2", BOS_DEVPORTAL_BUSINESS), resourceMsg);
        } else if (SVN_DELETE.equals(operateKey)) {
            showMsg = String.format(ResManager.loadKDString("确定要删除svn上的%s文件吗?", "SvnOperationUtil_4", BOS_DEVPORTAL_BUSINESS), resourceMsg);
        } else if (SVN_LOCK.equals(operateKey)) {
            showMsg = String.format(ResManager.loadKDString("确定要锁定这个%s吗?", "SvnOperationUtil_6", BOS_DEVPORTAL_BUSINESS), resourceMsg);
        } else if (SVN_UNLOCK.equals(operateKey)) {
            showMsg = String.format(ResManager.loadKDString("确定要解锁这个%s吗?", "SvnOperationUtil_8", BOS_DEVPORTAL_BUSINESS), resourceMsg);
        } else if (SVNCLEAN.equals(operateKey)) {
            showMsg = ResManager.loadKDString("确定要清理svn工作区间吗?", "SvnOperationUtil_9", BOS_DEVPORTAL_BUSINESS);
        }

        plugin.getView().showConfirm(showMsg, MessageBoxOptions.YesNo,
            new ConfirmCallBackListener("svnOperateCallBack"));
    }

    /**
     * Gatekeeper that runs before any SVN action. It stops early, with a message or by opening the
     * login form, when the app has no SVN path, when no usable credentials are found, or when the
     * remote lock state forbids the requested key. Otherwise it calls svnOperate with the resolved
     * user name and password.
     */
    public static void beforeSvnOperate(String key, String id, String type, String sessionId, boolean isNeedSaveSvnMsg,
        AbstractFormPlugin plugin) {
        JSONObject result = getBizAppIdAndFileNameByType(type, id);
        String bizAppId = result.getString(BIZAPPID);
        String svnPath = null;
        // Only an exact "app" uses the app-level path lookup; every other type also passes the
        // resource id.
        if (StringUtils.equals("app", type)) {
            svnPath = AppUtils.getSVNPathByAppId(bizAppId);
        } else {
            svnPath = AppUtils.getSVNPathByAppId(bizAppId, id);
        }
        // Checked first, so the login form is not shown when no repository path is configured.
        if (svnPath == null) {
            plugin.getView().showMessage(
                ResManager.loadKDString("svn路径为空，请先到开发平台配置svn路径。", "SvnOperationUtil_10", BOS_DEVPORTAL_BUSINESS));
            return;
        }

        // Credentials already in the page cache take precedence over anything stored in the
        // session.
        String userName = plugin.getPageCache().get(USERNAME);
        String passWord = plugin.getPageCache().get(PASSWORD);
        boolean hasUserInfo = (StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(passWord));
        // A blank session id, or the literal text "undefined", leaves no session to look in, so
        // the login form opens straight away.
        if (!hasUserInfo && (StringUtils.isBlank(sessionId) || "undefined".equals(sessionId))) {
            showSvnLoginPage(key, id, type, plugin, bizAppId, sessionId);
            return;
        }
        if (!hasUserInfo) {
            // The session attribute is keyed by both the SVN path and the session id, so
            // credentials saved for one path are not found for another. The stored value is a JSON
            // object with username and password fields.
            String sessionKey = AppUtils.getSessionKey(svnPath, sessionId);
            SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(sessionId);
            String userInfoString = sessionDao.getAttribute(sessionKey);
            if (userInfoString == null) {
                showSvnLoginPage(key, id, type, plugin, bizAppId, sessionId);
                return;
            }
            JSONObject userInfo = JSONObject.parseObject(userInfoString);
            userName = userInfo.getString(USERNAME);
            passWord = userInfo.getString(PASSWORD);
        }

        // Checked again because the session JSON may exist yet hold blank values.
        hasUserInfo = (StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(passWord));
        if (!hasUserInfo) {
            showSvnLoginPage(key, id, type, plugin, bizAppId, sessionId);
            return;
        }

        // getSVNLockUser returns one of four results. "error_username" means the repository root
        // could not be read, and the login form reopens. NOFILE means the file is absent. An
        // owner's name means the file is locked. null means it is not locked.
        String lockUser = getSVNLockUser(id, type, userName, passWord);
        if (lockUser != null) {
            if ("error_username".equals(lockUser)) {
                showSvnLoginPage(key, id, type, plugin, bizAppId, sessionId);
                return;
            }
            // 检查svn加锁情况
            String showMessage = getOperateMsgByKey(key);
            // A missing remote file blocks every key except svndiff and checkin, which go on to
            // svnOperate.
            if (NOFILE.equals(lockUser) && !"svndiff".equals(key) && !"checkin".equals(key)) {
                plugin.getView().showMessage(String.format(
                    ResManager.loadKDString("svn上没有资源，无法%s!", "SvnOperationUtil_11", BOS_DEVPORTAL_BUSINESS), showMessage));
                return;
            }
            // With a lock present, locking one's own lock is refused as redundant. Delete is
            // refused whoever holds the lock. Lock is refused when someone else holds it, and
            // unlock is refused unless the caller is the owner. Example: owner "userA", caller
            // "userB" and key svnunlock give the locked-by-userA message. Other keys, such as
            // svnrevert and svnlog, pass through.
            if (!NOFILE.equals(lockUser)) {
                if (SVN_LOCK.equals(key) && lockUser.equals(userName)) {
                    plugin.getView().showMessage(
                        ResManager.loadKDString("资源已经锁定，无需再次锁定。", "SvnOperationUtil_12", BOS_DEVPORTAL_BUSINESS));
                    return;
                } else if ("svndelete".equals(key) || SVN_LOCK.equals(key)) {
                    plugin.getView().showMessage(String.format(
                        ResManager.loadKDString("资源已被%1$s锁定，无法%2$s，请优先解锁。", "SvnOperationUtil_13", BOS_DEVPORTAL_BUSINESS),
                        lockUser, showMessage));
                    return;
                } else if ("svnunlock".equals(key) && !lockUser.equals(userName)) {
                    plugin.getView().showMessage(String.format(
                        ResManager.loadKDString("资源已被%1$s锁定，无法%2$s，请优先解锁。", "SvnOperationUtil_13", BOS_DEVPORTAL_BUSINESS),
                        lockUser, showMessage));
                    return;
                }
            }
        } else if ("svnunlock".equals(key)) {
            // With no lock at all, an unlock request is answered with a message instead of an SVN
            // call.
            plugin.getView()
                .showMessage(ResManager.loadKDString("资源没有锁定，无需解锁。", "SvnOperationUtil_16", BOS_DEVPORTAL_BUSINESS));
            return;
        }
        // Reached when the resource is unlocked or its lock does not bar this key. The session id
        // is forwarded for the optional SAVE_JSESSION_ID action and for the log form.
        svnOperate(key, id, type, userName, passWord, isNeedSaveSvnMsg, plugin, sessionId);
    }

    /**
     * Maps an operation key to the verb shown in messages such as "cannot <verb>". Keys not listed
     * here, for example svndiff or svnmove, return null.
     */
    public static String getOperateMsgByKey(String operateKey) {
        String operateMsg = null;
        switch (operateKey) {
            case SVN_REVERT:
                operateMsg = ResManager.loadKDString("更新", "SvnOperationUtil_17", BOS_DEVPORTAL_BUSINESS);
                break;
            case SVN_DELETE:
                operateMsg = ResManager.loadKDString("删除", "SvnOperationUtil_18", BOS_DEVPORTAL_BUSINESS);
                break;
            case SVN_LOCK:
                operateMsg = ResManager.loadKDString("锁定", "SvnOperationUtil_19", BOS_DEVPORTAL_BUSINESS);
                break;
            case SVN_UNLOCK:
                operateMsg = ResManager.loadKDString("解锁", "SvnOperationUtil_20", BOS_DEVPORTAL_BUSINESS);
                break;
            case SVNCLEAN:
                operateMsg = ResManager.loadKDString("清理", "SvnOperationUtil_21", BOS_DEVPORTAL_BUSINESS);
                break;
            case "svnlog":
                operateMsg = ResManager.loadKDString("查看日志", "SvnOperationUtil_22", BOS_DEVPORTAL_BUSINESS);
                break;
            default:
                break;
        }
        return operateMsg;
    }

    /**
     * Opens the modal SVN login form and records the pending operation. A fresh random id is
     * written to the "svnmsg" page-cache entry, and the previous session id is kept under
     * "old_svnmsg". The form receives the app id plus the operation key, id and type, and its
     * close is reported to the plugin under "svnlogincallback".
     */
    private static void showSvnLoginPage(String key, String id, String type, AbstractFormPlugin plugin, String bizAppId,
        String oldSessionId) {
        String svnMsg = UUID.randomUUID().toString();
        plugin.getPageCache().put("old_svnmsg", oldSessionId);
        plugin.getPageCache().put("svnmsg", svnMsg);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setFormId("bos_devp_svnlogin");
        parameter.setCaption(ResManager.loadKDString("登录SVN", "SvnOperationUtil_23", BOS_DEVPORTAL_BUSINESS));
        parameter.setCloseCallBack(new CloseCallBack(plugin, "svnlogincallback"));
        parameter.setCustomParam("svnoperate", Boolean.TRUE);
        parameter.setCustomParam("svnoperatekey", key);
        parameter.setCustomParam("svnoperateid", id);
        parameter.setCustomParam("svnoperatetype", type);
        plugin.getView().showForm(parameter);
    }

    /**
     * Reports who holds the SVN lock on the resource's file, and doubles as a credential and
     * existence check. The still-encoded password first goes into svnMsg for the repository
     * connection, and reading the repository root serves as the login test. Only then is the
     * password decoded for the direct URL calls: existence is tested, and the lock owner is read
     * from the file's SVNInfo.
     */
    public static String getSVNLockUser(String id, String type, String userName, String passWord) {
        JSONObject result = getBizAppIdAndFileNameByType(type, id);
        String bizAppId = result.getString(BIZAPPID);
        String fileName = result.getString(FILENAME);
        JSONObject svnMsg = null;
        if (StringUtils.equals("app", type)) {
            svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId);
        } else {
            svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, id);
        }
        // The credentials are added to the app's SVN settings so that getRepositoryAndCommitClient
        // connects as this user.
        svnMsg.put(USERNAME, userName);
        svnMsg.put(PASSWORD, passWord);
        String svnPath = svnMsg.getString(SVNPATH);
        // 得到文件svn路径
        String svnFilePath = String.format(metadata, svnPath, fileName);

        // 获取svn仓库及提交客户端
        Map<String, Object> repositoryAndClient = SVNUtil.getRepositoryAndCommitClient(svnMsg);
        // root stays null only when getRepositoryRoot throws, which the caller treats as a login
        // failure.
        SVNRepository repository = (SVNRepository)repositoryAndClient.get("repository");
        String root = null;
        try {
            root = String.valueOf(repository.getRepositoryRoot(true));
        } catch (SVNException e) {
            logger.error(e.getMessage());
        }
        if (root == null) {
            return "error_username";
        }
        // If decoding fails, the error is logged and the password is used as passed.
        try {
            passWord = Encrypters.decode(passWord);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        // Tested before the lock query, so a missing file yields NOFILE and doInfo is not called
        // for it.
        boolean fileIsExist = isExitsFile(svnFilePath, userName, passWord);
        if (!fileIsExist) {
            return NOFILE;
        }

        SVNClientManager clientManager = SVNCommonUtil.authSvn(svnFilePath, userName, passWord);
        SVNURL svnurl = null;
        try {
            svnurl = SVNURL.parseURIEncoded(svnFilePath);
        } catch (SVNException e) {
            logger.error(e.getMessage());
        }

        String lockUser = null;
        SVNInfo doInfo = SVNCommonUtil.doInfo(clientManager, svnurl);
        // No info and no lock both give null, which beforeSvnOperate reads as unlocked.
        if (doInfo != null && doInfo.getLock() != null) {
            lockUser = doInfo.getLock().getOwner();
        }
        return lockUser;
    }

    /**
     * Any exception, whether from parsing the URL string or from isURLExist, is logged and
     * reported as false. Callers therefore get the same answer for an absent file and for a failed
     * check.
     */
    public static boolean isExitsFile(String svnFile, String userName, String password) {
        try {
            SVNURL svnUrl = SVNURL.parseURIEncoded(svnFile);
            return SVNCommonUtil.isURLExist(svnUrl, userName, password);
        } catch (Exception e) {
            logger.error("SvnOperationUtil : file does not exits", e);
        }
        return false;

    }

    /**
     * Dispatches an approved operation by key; unknown keys do nothing. Cleanup, diff, checkin and
     * move receive no credentials. Log, revert, delete, lock and unlock receive the password
     * exactly as it was passed in.
     */
    public static void svnOperate(String key, String id, String type, String userName, String passWord,
        Boolean isNeedSaveSvnMsg, AbstractFormPlugin plugin, String sessionId) {
        // When requested, the session id is first sent to the client in a SAVE_JSESSION_ID action
        // under "svnmsg", before the operation runs. The flag is a Boolean object unboxed here.
        if (isNeedSaveSvnMsg) {
            JSONObject saveSvnMsg = new JSONObject();
            saveSvnMsg.put("svnmsg", sessionId);
            plugin.getView().getService(IClientViewProxy.class).addAction("SAVE_JSESSION_ID",
                saveSvnMsg);
        }
        switch (key) {
            case SVNCLEAN:
                svnCleanUp(id, type, plugin);
                break;
            case "checkin":
                checkIn(id, type, plugin);
                break;
            case "svndiff":
                svnDiff(id, type, plugin);
                break;
            case "svnlog":
                svnLog(id, type, userName, passWord, plugin, sessionId);
                break;
            case SVN_REVERT:
                svnRevert(id, type, userName, passWord, plugin);
                break;
            case SVN_DELETE:
                svnDelete(id, type, userName, passWord, plugin);
                break;
            case "svnmove":
                svnMove(id, type, plugin);
                break;
            case SVN_LOCK:
                svnLock(id, type, userName, passWord, plugin);
                break;
            case SVN_UNLOCK:
                svnUnlock(id, type, userName, passWord, plugin);
                break;
            default:
                break;
        }

    }

    public static void checkIn(String id, String type, AbstractFormPlugin plugin) {

        plugin.getView().showMessage(ResManager.loadKDString("开发中。。。。", "SvnOperationUtil_24", BOS_DEVPORTAL_BUSINESS));

    }

    /**
     * Opens the diff form comparing the "locale" version with "head" for the resource. An ERROR
     * entry in the SVN settings is shown instead and stops the call before any form opens.
     */
    public static void svnDiff(String id, String type, AbstractFormPlugin plugin) {

        JSONObject result = getBizAppIdAndFileNameByType(type, id);
        String bizAppId = result.getString(BIZAPPID);
        String fileNumber = result.getString(FILENAME);

        // The two-argument settings lookup is used for every type here, unlike the "app" special
        // case in beforeSvnOperate.
        JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, id);
        if (StringUtils.isNotBlank(svnMsg.get("ERROR"))) {
            plugin.getView().showMessage(svnMsg.get("ERROR").toString());
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_svndiff");
        parameter.setPageId(UUID.randomUUID().toString());
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam("type", type);
        parameter.setCustomParam("id", id);
        if ("page".equals(type)) {
            // Removes the four-character ".dym" suffix added by getBizAppIdAndFileNameByType, so
            // "demo.dym" is captioned "demo". Script captions keep their ".ks".
            fileNumber = fileNumber.substring(0, fileNumber.length() - 4);
        }
        parameter.setCaption(String.format(
            ResManager.loadKDString("svn差异比较(%s)", "SvnOperationUtil_25", BOS_DEVPORTAL_BUSINESS), fileNumber));
        parameter.setCustomParam(SVNPATH, svnMsg.getString(SVNPATH));
        parameter.setCustomParam("oldversion", "locale");
        parameter.setCustomParam("newversion", "head");
        OpenStyle style = new OpenStyle();
        StyleCss cssStyle = new StyleCss();
        // The modal is given a fixed inline size of 1200 by 760.
        cssStyle.setHeight("760");
        cssStyle.setWidth("1200");
        style.setInlineStyleCss(cssStyle);
        style.setShowType(ShowType.Modal);
        parameter.setOpenStyle(style);
        plugin.getView().showForm(parameter);

    }

    /**
     * Scripts and cards share the generic log form, while pages get their own. Any other type
     * opens nothing.
     */
    public static void svnLog(String id, String type, String userName, String passWord, AbstractFormPlugin plugin,
        String sessionId) {
        if (SCRIPT.equalsIgnoreCase(type)) {
            showSvnLog(id, type, userName, passWord, "bos_devp_svnlog", plugin, sessionId);
        } else if ("page".equalsIgnoreCase(type)) {
            showSvnLog(id, type, userName, passWord, "bos_devp_pagesvnlog", plugin, sessionId);
        } else if ("card".equalsIgnoreCase(type)) {
            showSvnLog(id, type, userName, passWord, "bos_devp_svnlog", plugin, sessionId);
        }

    }

    /**
     * Opens the chosen log form with what it needs to query SVN itself: the path, the user name,
     * the password as received and the session id. Its close is reported to the plugin under
     * "svnlogcallback".
     */
    private static void showSvnLog(String id, String type, String userName, String passWord, String svnLogFormId,
        AbstractFormPlugin plugin, String sessionId) {
        JSONObject result = getBizAppIdAndFileNameByType(type, id);
        String bizAppId = result.getString(BIZAPPID);
        String fileNumber = result.getString(FILENAME);

        // An error reported by the SVN settings lookup is shown as-is and no form opens.
        JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, id);
        if (StringUtils.isNotBlank(svnMsg.get("ERROR"))) {
            plugin.getView().showMessage(svnMsg.get("ERROR").toString());
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(svnLogFormId);
        parameter.setCaption(String.format(
            ResManager.loadKDString("svn日志(%s)", "SvnOperationUtil_26", BOS_DEVPORTAL_BUSINESS), fileNumber));
        parameter.setCustomParam("type", type);
        parameter.setCustomParam("id", id);
        // The caption uses the file name with its extension, unlike the diff caption for pages.
        parameter.setCustomParam(SVNPATH, svnMsg.get(SVNPATH).toString());
        parameter.setCustomParam(USERNAME, userName);
        parameter.setCustomParam(PASSWORD, passWord);
        parameter.setCustomParam("sessionid", sessionId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "svnlogcallback"));
        plugin.getView().showForm(parameter);
    }

    /**
     * Decodes the password once, then restores the resource from SVN HEAD according to its type;
     * for "app" the id is the app id. Other types do nothing.
     */
    public static void svnRevert(String id, String type, String userName, String passWord,
        AbstractFormPlugin plugin) {
        try {
            passWord = Encrypters.decode(passWord);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        if (SCRIPT.equalsIgnoreCase(type)) {
            svnRevertScript(id, userName, passWord, plugin);
        } else if ("page".equalsIgnoreCase(type)) {
            svnRevertPage(id, userName, passWord, plugin);
        } else if ("app".equalsIgnoreCase(type)) {
            svnRevertAppMetadata(id, userName, passWord, plugin);
        }

    }

    /**
     * For each deploy file of the app, fetches the HEAD content from SVN and deploys it under the
     * app's cloud. A file that cannot be fetched is skipped; when none is fetched the failure is
     * shown.
     */
    private static void svnRevertAppMetadata(String bizAppId, String userName, String passWord,
        AbstractFormPlugin plugin) {

        // The cached app record supplies the cloud id under which each restored file is deployed.
        DynamicObject bizApp = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, BOS_DEVPORTAL_BIZAPP);
        String bizCloudId = bizApp.getString("bizcloud_id");

        // The app-level settings lookup is used because the resource here is the app itself.
        JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId);
        String svnPath = svnMsg.getString(SVNPATH);

        // With no deploy files, the loop and the runtime rebuild are both skipped, and the failure
        // notification is shown.
        List<DeployFile> list = MetadataDao.getAppDeployFile(bizAppId);
        ILocaleString name = null;
        boolean restored = false;
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                String fileName = list.get(i).getFileName();
                String svnFilePath = String.format(metadata, svnPath, fileName);

                // SVN服务端指定文件的输出流
                OutputStream output = new ByteArrayOutputStream();
                // A fresh in-memory stream and client per file keep one file's bytes from mixing
                // with the next file's.
                SVNClientManager clientManager = SVNCommonUtil.authSvn(svnFilePath, userName, passWord);
                try {
                    SVNCommonUtil.doGetFileContent(clientManager, null, svnFilePath, output);
                } catch (Exception e) {
                    // A failed fetch skips this file without logging and leaves restored
                    // unchanged.
                    continue;
                }
                byte[] byteArr = ((ByteArrayOutputStream)output).toByteArray();
                // The fetched bytes are decoded as UTF-8 before deployment.
                String svnFilecontent = new String(byteArr, StandardCharsets.UTF_8);
                MetadataDao.deployAppMetadata(svnFilecontent, bizCloudId);
                restored = true;
            }
            // Loaded after the loop, without the cache, for the name, type and masterid fields.
            DynamicObject appObj =
                BusinessDataServiceHelper.loadSingle(bizAppId, BOS_DEVPORTAL_BIZAPP, "id,type,name,masterid");
            name = appObj.getLocaleString("name");
            // For an app of type "2" with a master id, the runtime rebuild targets the master
            // instead. The master id itself is read from the cached bizApp record loaded at the
            // start.
            if (appObj.getString("type").equals("2") && StringUtils.isNotBlank(appObj.getString(MASTERID))) {
                bizAppId = bizApp.getString(MASTERID);
            }
            // The rebuild runs whenever deploy files were listed, even if none of them was
            // restored.
            MetadataDao.rebuildRuntimeAppMetaById(bizAppId);
        }
        // Success is shown only when at least one file was fetched and deployed.
        if (name != null && restored) {
            plugin.getView().showSuccessNotification(ResManager
                .loadKDString("已成功将应用信息（菜单、功能分组）恢复到svn最新版本!", "SvnOperationUtil_27", BOS_DEVPORTAL_BUSINESS));
        } else {
            plugin.getView().showErrorNotification(ResManager
                .loadKDString("应用信息（菜单、功能分组）恢复到svn最新版本失败!", "SvnOperationUtil_28", BOS_DEVPORTAL_BUSINESS));
        }

    }

    /**
     * Restores a page's deploy files from SVN HEAD and deploys each under the page's unit and app.
     * It then rebuilds the runtime metadata and reports the outcome through a notification and a
     * console line.
     */
    private static void svnRevertPage(String formId, String userName, String passWord, AbstractFormPlugin plugin) {
        QFilter qFormId = new QFilter("form", "=", formId);
        // The unit relation row for the form supplies both the unit and app ids used for
        // deployment, and the app id for the settings lookup.
        DynamicObject pageRelInfo =
            QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizunit,bizapp", new QFilter[] {qFormId});
        String bizUnitId = pageRelInfo.getString("bizunit");
        String bizAppId = pageRelInfo.getString(BIZAPP);

        JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, formId);
        String svnPath = svnMsg.getString(SVNPATH);

        // Deploy files of the form; each is fetched under its own file name.
        List<DeployFile> list = MetadataDao.getFormDeployFile(formId);
        ILocaleString name = null;
        boolean restored = false;
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                String fileName = list.get(i).getFileName();
                String svnFilePath = String.format(metadata, svnPath, fileName);

                // SVN服务端指定文件的输出流
                OutputStream output = new ByteArrayOutputStream();
                SVNClientManager clientManager = SVNCommonUtil.authSvn(svnFilePath, userName, passWord);
                try {
                    SVNCommonUtil.doGetFileContent(clientManager, null, svnFilePath, output);
                } catch (Exception e) {
                    // As for apps, a fetch failure skips the file silently.
                    continue;
                }
                byte[] byteArr = ((ByteArrayOutputStream)output).toByteArray();
                String svnFilecontent = new String(byteArr, StandardCharsets.UTF_8);
                // Each file is deployed under the unit and app from the relation row.
                MetadataDao.deployMetadata(svnFilecontent, bizUnitId, bizAppId);
                restored = true;
            }
            DynamicObject formMeta = BusinessDataServiceHelper.loadSingle(formId, BOS_FORMMETA, "id,type,name,masterid");
            name = formMeta.getLocaleString("name");
            // Same master rule as for apps: a type "2" form with a master id is rebuilt under the
            // master id, here read from the same fresh record.
            if (formMeta.getString("type").equals("2") && StringUtils.isNotBlank(formMeta.getString(MASTERID))) {
                formId = formMeta.getString(MASTERID);
            }
            MetadataDao.rebuildRuntimeMetaById(formId);
        }
        // Success needs a non-empty deploy list and at least one restored file. The console line
        // then names the page in the current locale.
        String consoleString = null;
        if (name != null && restored) {
            plugin.getView().showSuccessNotification(
                ResManager.loadKDString("已成功将页面恢复到svn最新版本!", "SvnOperationUtil_29", BOS_DEVPORTAL_BUSINESS));
            consoleString = String.format(
                ResManager.loadKDString("成功将页面【%s】恢复到svn最新版本", "SvnOperationUtil_30", BOS_DEVPORTAL_BUSINESS),
                name.getLocaleValue());
        } else {
            plugin.getView().showErrorNotification(
                ResManager.loadKDString("页面恢复到svn最新版本失败!", "SvnOperationUtil_32", BOS_DEVPORTAL_BUSINESS));
            consoleString =
                ResManager.loadKDString("页面恢复到svn最新版本失败", "SvnOperationUtil_33", BOS_DEVPORTAL_BUSINESS);
        }
        // The console entry is posted in both outcomes, after the notification.
        JSONObject consoleData = new JSONObject();
        consoleData.put("date", new SimpleDateFormat(DATEFM).format(new Date()));
        consoleData.put(OUTPUT, consoleString);
        plugin.getView().getService(IClientViewProxy.class).addAction(CONSOLE_KDEMARK,
            consoleData);
    }

    /**
     * Restores one script record from its "<number>.ks" file at SVN HEAD and saves it. Unlike the
     * page and app paths, the fetch is not wrapped in a try. A fetch or parse failure therefore
     * propagates to the caller before anything is saved.
     */
    private static void svnRevertScript(String id, String userName, String passWord, AbstractFormPlugin plugin) {
        DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingle(id, IDE_PLUGINSCRIPT);
        String scriptNumber = scriptInfo.getString(TXT_SCRIPTNUMBER);
        String bizAppId = scriptInfo.getString(BIZAPPID);

        JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, id);
        String svnPath = svnMsg.getString(SVNPATH);
        // Script files sit directly under metadata; for example, number "S1" gives
        // "<svnpath>/metadata/S1.ks".
        String svnFilePath = String.format("%s/metadata/%s.ks", svnPath, scriptNumber);

        // SVN服务端指定文件的输出流
        OutputStream output = new ByteArrayOutputStream();
        SVNClientManager clientManager = SVNCommonUtil.authSvn(svnFilePath, userName, passWord);
        SVNCommonUtil.doGetFileContent(clientManager, null, svnFilePath, output);

        byte[] byteArr = ((ByteArrayOutputStream)output).toByteArray();
        String svnFilecontent = new String(byteArr, StandardCharsets.UTF_8);
        // The file holds a serialized DeployScript, which is read back with DeployScript's own
        // data binder.
        DcxmlSerializer serializer = new DcxmlSerializer(DeployScript.getDCBinder());
        serializer.setColloctionIgnorePKValue(true);
        DeployScript deployNew = (DeployScript)serializer.deserializeFromString(svnFilecontent, null);
        List<DynamicObject> dynamicObjects = deployNew.getScripts();

        // Only the context of the first script in the file is copied. An empty script list would
        // throw IndexOutOfBoundsException.
        scriptInfo.set("txt_scriptcontext_tag", dynamicObjects.get(0).get("context"));
        scriptInfo.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
        // The current time is formatted with DATEFM and parsed back. This matches the "yyyy-mm-dd
        // hh:mm:ss" form that Timestamp.valueOf requires and drops milliseconds: 10:15:30.742
        // becomes 10:15:30.
        scriptInfo.set("modifydate", Timestamp.valueOf(new SimpleDateFormat(DATEFM).format(new Date())));
        SaveServiceHelper.save(new DynamicObject[] {scriptInfo});
        // After the save, the distributed cache entry keyed by the script's classname is removed.
        MetaCacheUtils.removeDistributeCache(new String[] {scriptInfo.getString("classname")});

        plugin.getView()
            .showMessage(ResManager.loadKDString("已成功将脚本恢复到svn最新版本!", "SvnOperationUtil_34", BOS_DEVPORTAL_BUSINESS));
        JSONObject consoleData = new JSONObject();
        consoleData.put("date", new SimpleDateFormat(DATEFM).format(new Date()));
        consoleData.put(OUTPUT,
            String.format(ResManager.loadKDString("成功将脚本【%s.ks】恢复到svn最新版本", "SvnOperationUtil_35",
                BOS_DEVPORTAL_BUSINESS), scriptNumber));
        plugin.getView().getService(IClientViewProxy.class).addAction(CONSOLE_KDEMARK,
            consoleData);

    }

    /**
     * Only scripts and pages can be deleted. The password is passed through without decoding,
     * inside the settings object given to the delete helper.
     */
    public static void svnDelete(String id, String type, String userName, String passWord, AbstractFormPlugin plugin) {
        if (SCRIPT.equalsIgnoreCase(type)) {
            svnDeleteScript(id, userName, passWord, plugin);
        } else if ("page".equalsIgnoreCase(type)) {
            svnDeletePage(id, userName, passWord, plugin);
        }

    }

    /**
     * Deletes a page's metadata from SVN through SVNUtil.deleteSVN. The credentials and a commit
     * annotation go in svnMsg, and a single {formid, formnumber} entry goes in forms. The outcome
     * is shown as a message and written to the console.
     */
    private static void svnDeletePage(String formId, String userName, String passWord, AbstractFormPlugin plugin) {
        String bizAppId = MetadataDao.getAppIdByFormId(formId);

        String formNumber = MetadataDao.getNumberById(formId);
        JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, formId);
        svnMsg.put(USERNAME, userName);
        svnMsg.put(PASSWORD, passWord);
        svnMsg.put("annotation", ResManager.loadKDString("svn 操作-删除", "SvnOperationUtil_37", BOS_DEVPORTAL_BUSINESS));
        JSONArray forms = new JSONArray();
        JSONObject form = new JSONObject();
        form.put("formid", formId);
        form.put("formnumber", formNumber);
        forms.add(form);
        // The returned JSON signals failure with a non-null ERROR value; otherwise the delete is
        // reported as done.
        JSONObject checkInMsg = SVNUtil.deleteSVN(svnMsg, forms);
        JSONObject consoleData = new JSONObject();
        consoleData.put("date", new SimpleDateFormat(DATEFM).format(new Date()));
        String consoleString = "";
        // Error text is classified in order: "Locked" first, then authentication or 403, and
        // anything else is reported as the page not existing in SVN. Example: an error containing
        // both "Locked" and "403 Forbidden" is reported as locked.
        if (checkInMsg.get("ERROR") != null) {

            if (checkInMsg.get("ERROR") != null && checkInMsg.get("ERROR").toString().indexOf("Locked") != -1) {
                plugin.getView()
                    .showMessage(ResManager.loadKDString("svn上页面元数据被锁定，无法删除，请找锁定人先解锁。", "SvnOperationUtil_38",
                        BOS_DEVPORTAL_BUSINESS));
                consoleString =
                    ResManager.loadKDString("svn删除失败,原因:svn上页面元数据被锁定，无法删除，请找锁定人先解锁", "SvnOperationUtil_39",
                        BOS_DEVPORTAL_BUSINESS);
            } else if (checkInMsg.get("ERROR") != null
                && (checkInMsg.get("ERROR").toString().indexOf(AUTHENTICATIONREQUIRED) != -1
                    || checkInMsg.get("ERROR").toString().indexOf(FORBIDDEN) != -1)) {
                String msg =
                    ResManager.loadKDString("svn用户名密码错误或没有写权限，请检查后再试。", SVNOPERATIONUTIL_40, BOS_DEVPORTAL_BUSINESS);
                plugin.getView().showMessage(msg);
                consoleString =
                    ResManager.loadKDString("svn删除失败,原因:svn用户名密码错误或没有写权限，请检查后再试", "SvnOperationUtil_41",
                        BOS_DEVPORTAL_BUSINESS);
            } else {
                plugin.getView()
                    .showMessage(ResManager.loadKDString("svn上页面元数据不存在，无法删除。", "SvnOperationUtil_42",
                        BOS_DEVPORTAL_BUSINESS));
                consoleString =
                    ResManager.loadKDString("svn删除失败,原因:svn上页面元数据不存在，无法删除", "SvnOperationUtil_43", BOS_DEVPORTAL_BUSINESS);
            }
        } else {
            plugin.getView()
                .showMessage(
                    ResManager.loadKDString("已成功删除svn上的页面文件。", "SvnOperationUtil_44", BOS_DEVPORTAL_BUSINESS));
            consoleString =
                ResManager.loadKDString("成功删除svn上的页面文件", "SvnOperationUtil_45", BOS_DEVPORTAL_BUSINESS);
        }

        consoleData.put(OUTPUT, consoleString);
        plugin.getView().getService(IClientViewProxy.class).addAction(CONSOLE_KDEMARK,
            consoleData);

    }

    /**
     * Deletes one script from SVN through ScriptOperationUtil.deleteScript, using a single-id
     * array. Error handling follows svnDeletePage, except that the result is read under the
     * lowercase key and unclassified errors are shown with their raw text.
     */
    private static void svnDeleteScript(String id, String userName, String passWord, AbstractFormPlugin plugin) {
        DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingle(id, IDE_PLUGINSCRIPT);
        String bizAppId = scriptInfo.getString(BIZAPPID);
        JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, id);
        svnMsg.put(USERNAME, userName);
        svnMsg.put(PASSWORD, passWord);
        svnMsg.put("annotation", ResManager.loadKDString("svn 操作-删除", "SvnOperationUtil_37", BOS_DEVPORTAL_BUSINESS));
        JSONArray scriptIds = new JSONArray();
        scriptIds.add(id);
        JSONObject checkInMsg = ScriptOperationUtil.deleteScript(svnMsg, scriptIds);
        JSONObject consoleData = new JSONObject();
        consoleData.put("date", new SimpleDateFormat(DATEFM).format(new Date()));
        String consoleString = "";
        if (checkInMsg.get(ERROR) != null) {
            if (checkInMsg.get(ERROR) != null && checkInMsg.get(ERROR).toString().indexOf("Locked") != -1) {
                plugin.getView()
                    .showMessage(ResManager.loadKDString("svn上页面元数据被锁定，无法删除，请找锁定人先解锁。", "SvnOperationUtil_38",
                        BOS_DEVPORTAL_BUSINESS));
                consoleString =
                    ResManager.loadKDString("svn删除失败,原因:svn上页面元数据被锁定，无法删除，请找锁定人先解锁", "SvnOperationUtil_39",
                        BOS_DEVPORTAL_BUSINESS);
            } else if (checkInMsg.get(ERROR) != null
                && (checkInMsg.get(ERROR).toString().indexOf(AUTHENTICATIONREQUIRED) != -1
                    || checkInMsg.get(ERROR).toString().indexOf(FORBIDDEN) != -1)) {
                String msg =
                    ResManager.loadKDString("svn用户名密码错误或没有写权限，请检查后再试。", SVNOPERATIONUTIL_40, BOS_DEVPORTAL_BUSINESS);
                plugin.getView().showMessage(msg);
                consoleString =
                    ResManager.loadKDString("svn删除失败,原因:svn用户名密码错误或没有写权限，请检查后再试", "SvnOperationUtil_41",
                        BOS_DEVPORTAL_BUSINESS);
            } else {
                // Unclassified errors put the raw error value into both the message and the
                // console line.
                plugin.getView()
                    .showMessage(String.format(
                        ResManager.loadKDString("删除失败：%s", "SvnOperationUtil_46", BOS_DEVPORTAL_BUSINESS),
                        checkInMsg.get(ERROR)));
                consoleString =
                    String.format(ResManager.loadKDString("svn删除失败,原因:%s", "SvnOperationUtil_47", BOS_DEVPORTAL_BUSINESS),
                        checkInMsg.get(ERROR));
            }
        } else {
            plugin.getView()
                .showMessage(
                    ResManager.loadKDString("已成功删除svn上的脚本文件!", "SvnOperationUtil_48", BOS_DEVPORTAL_BUSINESS));
            consoleString = ResManager.loadKDString("成功删除svn上的脚本文件", "SvnOperationUtil_49", BOS_DEVPORTAL_BUSINESS);

        }

        consoleData.put(OUTPUT, consoleString);
        plugin.getView().getService(IClientViewProxy.class).addAction(CONSOLE_KDEMARK,
            consoleData);
    }

    public static void svnMove(String id, String type, AbstractFormPlugin plugin) {
        plugin.getView().showMessage(ResManager.loadKDString("开发中。。。", "SvnOperationUtil_50", BOS_DEVPORTAL_BUSINESS));

    }

    /**
     * Decodes the password, then locks a script or a page. Other types do nothing.
     */
    public static void svnLock(String id, String type, String userName, String passWord, AbstractFormPlugin plugin) {
        try {
            passWord = Encrypters.decode(passWord);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        if (SCRIPT.equalsIgnoreCase(type)) {
            svnLockScript(id, userName, passWord, plugin);

        } else if ("page".equalsIgnoreCase(type)) {
            svnLockPage(id, userName, passWord, plugin);
        }

    }

    /**
     * Locks every deploy file of a page in one lockSvn call. A credential or 403 failure shows the
     * standard credential message, and any other failure shows the raw exception text. In either
     * case a console line is posted and the method returns before the success path.
     */
    private static void svnLockPage(String formId, String userName, String passWord, AbstractFormPlugin plugin) {
        String bizAppId = MetadataDao.getAppIdByFormId(formId);
        JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, formId);
        String svnPath = svnMsg.getString(SVNPATH);
        List<DeployFile> list = MetadataDao.getFormDeployFile(formId);
        // Array index i matches deploy file i; a URL that fails to parse is logged and leaves its
        // slot null.
        SVNURL[] lockUrls = new SVNURL[list.size()];
        for (int i = 0; i < list.size(); i++) {
            String fileName = list.get(i).getFileName();
            String svnFilePath = String.format(metadata, svnPath, fileName);

            try {
                lockUrls[i] = SVNURL.parseURIEncoded(svnFilePath);
            } catch (SVNException e) {
                logger.error(e);
            }

        }

        // The client authenticates against the app's base path, because several file URLs go into
        // one request.
        SVNClientManager clientManager = SVNCommonUtil.authSvn(svnPath, userName, passWord);

        JSONObject consoleData = new JSONObject();
        consoleData.put("date", new SimpleDateFormat(DATEFM).format(new Date()));
        String consoleString = "";
        try {
            SVNCommonUtil.lockSvn(clientManager, lockUrls, true,
                ResManager.loadKDString("svn 操作-锁定", "SvnOperationUtil_51", BOS_DEVPORTAL_BUSINESS));
        } catch (Exception e) {
            // The null check keeps indexOf from being called on a missing exception message.
            if (e.getMessage() != null && (e.getMessage().indexOf(AUTHENTICATIONREQUIRED) != -1
                || e.getMessage().indexOf(FORBIDDEN) != -1)) {
                String msg =
                    ResManager.loadKDString("svn用户名密码错误或没有写权限，请检查后再试。", SVNOPERATIONUTIL_40, BOS_DEVPORTAL_BUSINESS);
                plugin.getView().showMessage(msg);
                consoleString =
                    ResManager.loadKDString("svn锁定失败,原因:svn用户名密码错误或没有写权限，请检查后再试", "SvnOperationUtil_52",
                        BOS_DEVPORTAL_BUSINESS);
            } else {
                plugin.getView().showMessage(e.getMessage());
                consoleString = String.format(
                    ResManager.loadKDString("svn锁定失败,原因:%s", "SvnOperationUtil_53", BOS_DEVPORTAL_BUSINESS), e.getMessage());

            }
            consoleData.put(OUTPUT, consoleString);
            plugin.getView().getService(IClientViewProxy.class).addAction(CONSOLE_KDEMARK,
                consoleData);
            // Returning here keeps the success message and console line from following a failure.
            return;
        }
        plugin.getView().showMessage(ResManager.loadKDString("已成功锁定该页面!", "SvnOperationUtil_54", BOS_DEVPORTAL_BUSINESS));
        // 成功锁定页面信息。
        DynamicObject formMeta = BusinessDataServiceHelper.loadSingle(formId, BOS_FORMMETA, "name");
        // On success, the form's localized name is loaded only for the console line.
        ILocaleString name = formMeta.getLocaleString("name");
        consoleString = String.format(
            ResManager.loadKDString("成功锁定页面【%s】", "SvnOperationUtil_55", BOS_DEVPORTAL_BUSINESS), name.getLocaleValue());
        consoleData.put(OUTPUT, consoleString);
        plugin.getView().getService(IClientViewProxy.class).addAction(CONSOLE_KDEMARK,
            consoleData);

    }

    /**
     * Locks the single "<number>.ks" file of a script, read from the cached script record. Failure
     * handling matches svnLockPage, and the console line names the file, not the script title.
     */
    private static void svnLockScript(String id, String userName, String passWord, AbstractFormPlugin plugin) {
        DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingleFromCache(id, IDE_PLUGINSCRIPT);
        String scriptNumber = scriptInfo.getString(TXT_SCRIPTNUMBER);
        String fileName = String.format("%s.ks", scriptNumber);
        String bizAppId = scriptInfo.getString(BIZAPPID);
        JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, id);
        String svnPath = svnMsg.getString(SVNPATH);
        SVNURL[] lockUrls = new SVNURL[1];
        String svnFilePath = String.format(metadata, svnPath, fileName);
        try {
            lockUrls[0] = SVNURL.parseURIEncoded(svnFilePath);
        } catch (SVNException e) {
            logger.error(e);
        }

        // As with pages, the client authenticates against the base path while the lock targets the
        // file URL.
        SVNClientManager clientManager = SVNCommonUtil.authSvn(svnPath, userName, passWord);

        JSONObject consoleData = new JSONObject();
        consoleData.put("date", new SimpleDateFormat(DATEFM).format(new Date()));
        String consoleString = "";
        try {
            SVNCommonUtil.lockSvn(clientManager, lockUrls, true,
                ResManager.loadKDString("svn 操作-锁定", "SvnOperationUtil_51", BOS_DEVPORTAL_BUSINESS));
        } catch (Exception e) {
            if (e.getMessage() != null && (e.getMessage().indexOf(AUTHENTICATIONREQUIRED) != -1
                || e.getMessage().indexOf(FORBIDDEN) != -1)) {
                String msg =
                    ResManager.loadKDString("svn用户名密码错误或没有写权限，请检查后再试。", SVNOPERATIONUTIL_40, BOS_DEVPORTAL_BUSINESS);
                plugin.getView().showMessage(msg);
                consoleString =
                    ResManager.loadKDString("svn锁定失败,原因:svn用户名密码错误或没有写权限，请检查后再试", "SvnOperationUtil_52",
                        BOS_DEVPORTAL_BUSINESS);
            } else {
                plugin.getView().showMessage(e.getMessage());
                consoleString = String.format(
                    ResManager.loadKDString("svn锁定失败,原因:%s", "SvnOperationUtil_53", BOS_DEVPORTAL_BUSINESS), e.getMessage());

            }
            consoleData.put(OUTPUT, consoleString);
            plugin.getView().getService(IClientViewProxy.class).addAction(CONSOLE_KDEMARK,
                consoleData);
            return;
        }
        plugin.getView().showMessage(ResManager.loadKDString("已成功锁定该脚本!", "SvnOperationUtil_56", BOS_DEVPORTAL_BUSINESS));
        consoleString = String.format(
            ResManager.loadKDString("成功锁定脚本【%s】", "SvnOperationUtil_57", BOS_DEVPORTAL_BUSINESS), fileName);
        consoleData.put(OUTPUT, consoleString);
        plugin.getView().getService(IClientViewProxy.class).addAction(CONSOLE_KDEMARK,
            consoleData);

    }

    /**
     * Decodes the password, then unlocks a script or a page. Other types do nothing.
     */
    public static void svnUnlock(String id, String type, String userName, String passWord, AbstractFormPlugin plugin) {
        try {
            passWord = Encrypters.decode(passWord);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        if (SCRIPT.equalsIgnoreCase(type)) {
            svnUnlockScript(id, userName, passWord, plugin);

        } else if ("page".equalsIgnoreCase(type)) {
            svnUnlockPage(id, userName, passWord, plugin);
        }

    }

    /**
     * Unlocks a page's deploy files, but unlike svnLockPage it first keeps only the URLs that
     * exist in SVN. Example: three deploy files, two of them present, give a two-element array.
     * Only "Authentication required" gets the credential message here; a 403 falls to the raw-text
     * branch.
     */
    private static void svnUnlockPage(String formId, String userName, String passWord, AbstractFormPlugin plugin) {
        String bizAppId = MetadataDao.getAppIdByFormId(formId);
        JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, formId);
        String svnPath = svnMsg.getString(SVNPATH);
        List<DeployFile> list = MetadataDao.getFormDeployFile(formId);
        // A JSONArray serves as a growable list; it is then copied into the SVNURL[] that doUnLock
        // takes.
        JSONArray lockUrls = new JSONArray();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                String fileName = list.get(i).getFileName();
                String svnFilePath = String.format(metadata, svnPath, fileName);
                SVNURL url = null;
                try {
                    url = SVNURL.parseURIEncoded(svnFilePath);
                } catch (SVNException e1) {
                    logger.error(e1);
                }
                // Existence is checked with the decoded password passed in by svnUnlock.
                boolean urlExist = SVNCommonUtil.isURLExist(url, userName, passWord);
                if (urlExist) {
                    lockUrls.add(url);
                }
            }
        }
        SVNURL[] fileUrls = new SVNURL[lockUrls.size()];
        for (int i = 0; i < lockUrls.size(); i++) {
            fileUrls[i] = (SVNURL)lockUrls.get(i);
        }
        SVNClientManager clientManager = SVNCommonUtil.authSvn(svnPath, userName, passWord);
        JSONObject consoleData = new JSONObject();
        consoleData.put("date", new SimpleDateFormat(DATEFM).format(new Date()));
        String consoleString = "";
        try {
            // When no deploy file exists in SVN, an empty array reaches doUnLock.
            SVNCommonUtil.doUnLock(clientManager, fileUrls, true);
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().indexOf(AUTHENTICATIONREQUIRED) != -1) {
                String msg =
                    ResManager.loadKDString("svn用户名密码错误或没有写权限，请检查后再试。", SVNOPERATIONUTIL_40, BOS_DEVPORTAL_BUSINESS);
                plugin.getView().showMessage(msg);
                consoleString =
                    ResManager.loadKDString("svn解锁失败,原因:svn用户名密码错误或没有写权限，请检查后再试", "SvnOperationUtil_58",
                        BOS_DEVPORTAL_BUSINESS);
            } else {
                plugin.getView().showMessage(e.getMessage());
                consoleString = String.format(
                    ResManager.loadKDString("svn解锁失败,原因:%s", "SvnOperationUtil_59", BOS_DEVPORTAL_BUSINESS), e.getMessage());
            }
            // The failure path posts its console line and returns, so the success message is not
            // shown.
            consoleData.put(OUTPUT, consoleString);
            plugin.getView().getService(IClientViewProxy.class).addAction(CONSOLE_KDEMARK,
                consoleData);
            return;
        }
        plugin.getView().showMessage(ResManager.loadKDString("已成功解锁该页面!", "SvnOperationUtil_60", BOS_DEVPORTAL_BUSINESS));
        // 成功解锁页面信息。
        DynamicObject formMeta = BusinessDataServiceHelper.loadSingle(formId, BOS_FORMMETA, "name");
        ILocaleString name = formMeta.getLocaleString("name");
        consoleString = String.format(ResManager.loadKDString("成功解锁页面【%s】", "SvnOperationUtil_61", BOS_DEVPORTAL_BUSINESS),
            name.getLocaleValue());
        consoleData.put(OUTPUT, consoleString);
        plugin.getView().getService(IClientViewProxy.class).addAction(CONSOLE_KDEMARK,
            consoleData);
    }

    /**
     * Unlocks the single "<number>.ks" file of a script, with no existence filter. Error handling
     * matches svnUnlockPage, including the authentication-only check.
     */
    private static void svnUnlockScript(String id, String userName, String passWord, AbstractFormPlugin plugin) {
        DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingleFromCache(id, IDE_PLUGINSCRIPT);
        String scriptNumber = scriptInfo.getString(TXT_SCRIPTNUMBER);
        String fileName = String.format("%s.ks", scriptNumber);
        String bizAppId = scriptInfo.getString(BIZAPPID);
        JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, id);
        String svnPath = svnMsg.getString(SVNPATH);
        SVNURL[] lockUrls = new SVNURL[1];
        String svnFilePath = String.format(metadata, svnPath, fileName);
        try {
            lockUrls[0] = SVNURL.parseURIEncoded(svnFilePath);
        } catch (SVNException e) {
            logger.error(e);
        }

        SVNClientManager clientManager = SVNCommonUtil.authSvn(svnPath, userName, passWord);
        JSONObject consoleData = new JSONObject();
        String consoleString = "";
        consoleData.put("date", new SimpleDateFormat(DATEFM).format(new Date()));
        try {
            SVNCommonUtil.doUnLock(clientManager, lockUrls, true);
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().indexOf(AUTHENTICATIONREQUIRED) != -1) {
                String msg =
                    ResManager.loadKDString("svn用户名密码错误或没有写权限，请检查后再试。", SVNOPERATIONUTIL_40, BOS_DEVPORTAL_BUSINESS);
                plugin.getView().showMessage(msg);
                consoleString = ResManager.loadKDString("svn解锁失败,原因:svn用户名密码错误或没有写权限，请检查后再试", "SvnOperationUtil_58",
                    BOS_DEVPORTAL_BUSINESS);
            } else {
                plugin.getView().showMessage(e.getMessage());
                consoleString = String.format(
                    ResManager.loadKDString("svn解锁失败,原因:%s", "SvnOperationUtil_59", BOS_DEVPORTAL_BUSINESS), e.getMessage());

            }
            consoleData.put(OUTPUT, consoleString);
            plugin.getView().getService(IClientViewProxy.class).addAction(CONSOLE_KDEMARK,
                consoleData);
            return;
        }

        plugin.getView().showMessage(ResManager.loadKDString("已成功解锁该脚本!", "SvnOperationUtil_62", BOS_DEVPORTAL_BUSINESS));
        consoleString = String.format(
            ResManager.loadKDString("成功解锁脚本【%s】", "SvnOperationUtil_63", BOS_DEVPORTAL_BUSINESS), fileName);
        consoleData.put(OUTPUT, consoleString);
        plugin.getView().getService(IClientViewProxy.class).addAction(CONSOLE_KDEMARK,
            consoleData);

    }

    /**
     * Clears the local SVN working area for the resource's app. The "localpath" setting is passed
     * through AppUtils.checkFilePath before deleteKd runs on it. Success is reported once deleteKd
     * returns, since nothing it produces is inspected.
     */
    public static void svnCleanUp(String id, String type, AbstractFormPlugin plugin) {
        JSONObject result = getBizAppIdAndFileNameByType(type, id);
        String bizAppId = result.getString(BIZAPPID);

        JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, id);
        // The local working-copy path comes from the same SVN settings object used elsewhere.
        String localPath = svnMsg.getString("localpath");
        String checkLocalPath = AppUtils.checkFilePath(localPath);

        File file = new File(checkLocalPath);
        AppUtils.deleteKd(file);
        plugin.getView().showMessage(ResManager.loadKDString("已成功清理svn工作区间。", "SvnOperationUtil_64", BOS_DEVPORTAL_BUSINESS));
        JSONObject consoleData = new JSONObject();
        consoleData.put("date", new SimpleDateFormat(DATEFM).format(new Date()));
        consoleData.put(OUTPUT,
            ResManager.loadKDString("已成功清理svn工作区间。", "SvnOperationUtil_65", BOS_DEVPORTAL_BUSINESS));
        plugin.getView().getService(IClientViewProxy.class).addAction(CONSOLE_KDEMARK,
            consoleData);
    }

    /**
     * Resolves the app id, the SVN file name and, for pages, the unit id of a resource, matching
     * the type case-insensitively. Scripts give "<number>.ks" and pages "<number>.dym". Apps give
     * "<number>.app", with the id itself taken as the app id. An unknown type leaves all three
     * values null.
     */
    public static JSONObject getBizAppIdAndFileNameByType(String type, String id) {
        JSONObject result = new JSONObject();
        String bizAppId = null;
        String fileNumber = null;
        String bizUnitId = null;
        if (SCRIPT.equalsIgnoreCase(type)) {
            // Only the script number and app id are loaded, from the cache.
            DynamicObject scriptObject =
                BusinessDataServiceHelper.loadSingleFromCache(id, IDE_PLUGINSCRIPT, "txt_scriptnumber,bizappid");
            bizAppId = scriptObject.getString(BIZAPPID);
            fileNumber = scriptObject.getString(TXT_SCRIPTNUMBER) + ".ks";
        } else if ("page".equalsIgnoreCase(type)) {
            // For pages the file name comes from the form number; for example, number "demo" gives
            // "demo.dym".
            fileNumber = MetadataDao.getNumberById(id) + ".dym";
            bizAppId = MetadataDao.getAppIdByFormId(id);
            bizUnitId = MetadataDao.getUnitIdFromUnitrel(id);
            // When MetadataDao has no app id for the form, the unit relation row supplies both the
            // app and the unit, overriding the unit found above.
            if (StringUtils.isEmpty(bizAppId)) {
                QFilter qFormId = new QFilter("form", "=", id);
                DynamicObject pageRelInfo = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizapp,bizunit",
                    new QFilter[] {qFormId});
                bizAppId = pageRelInfo.getString(BIZAPP);
                bizUnitId = pageRelInfo.getString("bizunit");
            }
        } else if ("app".equalsIgnoreCase(type)) {
            // 方法传来的id为bizAppId
            bizAppId = id;
            // 获取到其应用编码
            fileNumber =
                BusinessDataServiceHelper.loadSingle(bizAppId, BOS_DEVPORTAL_BIZAPP, "number").getString("number")
                    + ".app";
        }
        // bizunitid is set only for pages. Reading it, or any key left unset, with getString
        // yields null.
        result.put(BIZAPPID, bizAppId);
        result.put(FILENAME, fileNumber);
        result.put("bizunitid", bizUnitId);
        return result;
    }

}
