/*
 * Lets a user bind a business app to a Git remote (URL, branch, metadata root path and local
 * repository folder) and saves that binding as a "svnmanage" record of manage type "git". On
 * creation the form gets default values, then the stored record of the user decoded from the
 * session id, if one exists. The OK button runs a fixed chain: field checks, a credential lookup
 * that opens the "bos_devp_gitinfo" login form when needed, a remote account and branch check, a
 * switch of the local clone to the branch, then save, refresh of the parent and close. The page
 * cache is the shared state: "gitmsg" holds the session id, "userName"/"passWord" hold the
 * credentials filled by popLoginView, and "checkResult" holds the login form's outcome delivered
 * through closedCallBack.
 */
package kd.bos.devportal.git.pluginnew;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFileChooser;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.devportal.business.git.UserCacheInfo;
import kd.bos.devportal.business.hosting.GITCodeHostingServiceImpl;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;

/**
 * Git插件
 */
public class GITManagePlugin extends AbstractFormPlugin {
    
    public static final Log logger = LogFactory.getLog(GITManagePlugin.class);
    
    /**
     * Action id given to the login form's close callback, so that closedCallBack only handles data
     * returned by that form.
     */
    private static final String LOGINCALLBACK = "LoginCallBack";
    private static final String KEY_GITBRANCH = "gitbranch";
    private static final String KEY_BIZAPPID = "bizappid";
    private static final String KEY_BIZUNITID = "bizunitid";
    /**
     * Custom show-parameter name read first when looking up the session id; "gitmsg" is both the
     * second parameter name and the page-cache key for the session id.
     */
    private static final String KEY_SVNMSG = "svnmsg";
    private static final String GIT_MSG = "gitmsg";
    private static final String KEY_GITURL = "giturl";
    private static final String KEY_GITROOTPATH = "gitrootpath";
    private static final String KEY_MANAGE_TYPE = "managetype";
    private static final String KEY_GITREPOSITORY = "gitrepository";
    private static final String KEY_GITUSERNAME = "gitusername";
    /**
     * Page-cache key that is set to "1" when no session id is available or it can't be decoded.
     */
    private static final String SESSION_ID = "sessionId";
    /**
     * Page-cache key for the login form's result; the value "success" makes checkAccount skip the
     * remote account check.
     */
    private static final String CHECK_RESULT = "checkResult";
    /**
     * Page-cache keys for the plain credentials that popLoginView stores and that validateBranch
     * and checkAccount pass to the remote Git calls.
     */
    private static final String USERNAME = "userName";
    private static final String PASSWORD = "passWord";
    private static final String BTN_OK = "btnok";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    @Override
    public void registerListener(EventObject e) {
        // click lowercases the control key before comparing, so these keys must stay lowercase;
        // the branch field triggers a remote branch check and the repository field opens a folder
        // chooser.
        this.addClickListeners(BTN_OK, "changsvnmanage", KEY_GITBRANCH, KEY_GITREPOSITORY);
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        // The defaults are filled before the stored setting is looked up, so a saved record
        // overwrites the default URL and root path, and without a record the defaults stay.
        String sessionId = getSessionId();
        fillInfo();
        if (!StringUtils.isBlank(sessionId)) {
            String userName = null;
            try {
                userName = Encrypters.decode(sessionId);
            } catch (Exception exception) {
                // A failed decode leaves userName null, so the method returns below with only the
                // defaults filled.
                this.getPageCache().put(SESSION_ID, "1");
                logger.error("userName decode error", exception);
            }
            if (StringUtils.isBlank(userName)) {
                return;
            }
            String gitMsg = this.getPageCache().get(GIT_MSG);
            // The session id is copied into the cache only when the cache has none, so
            // getSessionId can still find it when the show parameters don't carry one.
            if (StringUtils.isBlank(gitMsg)) {
                this.getPageCache().put(GIT_MSG, sessionId);
            }
            DynamicObject setting = getSetting(userName);
            if (null == setting) {
                return;
            }
            fillInfo(setting);
        } else {
            this.getPageCache().put(SESSION_ID, "1");
        }
    }

    /**
     * Looks in this order: custom param "svnmsg", then "gitmsg", then "gitSessionId" (only when
     * the param "type" starts with "botp", e.g. "botpxyz"), and last the cached "gitmsg". The
     * cached value is where closedCallBack writes the session id after a successful login.
     */
    private String getSessionId(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String sessionId = (String)formShowParameter.getCustomParam(KEY_SVNMSG);
        if (StringUtils.isBlank(sessionId)) {
            sessionId = (String)formShowParameter.getCustomParam(GIT_MSG);
            if (StringUtils.isBlank(sessionId)) {
                String type = (String)formShowParameter.getCustomParam("type");
                if(type != null && type.startsWith("botp")) {
                    sessionId = (String)formShowParameter.getCustomParam("gitSessionId");
                }
            }
        }
        if (StringUtils.isBlank(sessionId)){
            sessionId = this.getPageCache().get(GIT_MSG);
        }
        return  sessionId;
    }
    
    @Override
    public void click(EventObject e) {
        // Every field value is read and trimmed on each click, whichever control was clicked; the
        // repository path also loses one trailing separator through checkPath.
        Control control = (Control)e.getSource();
        String key = control.getKey().toLowerCase();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String bizAppId = (String)formShowParameter.getCustomParam(KEY_BIZAPPID);
        String bizunitid = (String)formShowParameter.getCustomParam(KEY_BIZUNITID);
        
        String gitUrl = (String)this.getModel().getValue(KEY_GITURL);
        if (StringUtils.isNotBlank(gitUrl)) {
            gitUrl = gitUrl.trim();
        }
        String gitBranch = (String)this.getModel().getValue(KEY_GITBRANCH);
        if (StringUtils.isNotBlank(gitBranch)){
            gitBranch = gitBranch.trim();
        }
        String gitRootPath = (String)this.getModel().getValue(KEY_GITROOTPATH);
        if (StringUtils.isNotBlank(gitRootPath)){
            gitRootPath = gitRootPath.trim();
        }
        String gitRepository = (String)this.getModel().getValue(KEY_GITREPOSITORY);
        if (StringUtils.isNotBlank(gitRepository)){
            gitRepository = gitRepository.trim();
        }
        if (StringUtils.isNotBlank(gitRepository)) {
            gitRepository = checkPath(gitRepository);
        }
        // The order matters: popLoginView fills the cached credentials that checkAccount reads,
        // and the local branch switch runs only after the remote account and branch were accepted.
        if (BTN_OK.equals(key)) {
            if (!checkParameter(gitUrl, gitBranch, gitRootPath, gitRepository)){
                return;
            }
            // Without usable credentials the login form is opened and the save stops; the user has
            // to press OK again after logging in.
            if (popLoginView()) {
                showGitLoginPage(gitUrl, gitBranch, bizAppId);
                return;
            }
            if (!checkAccount(gitUrl, gitBranch)) {
                return;
            }
            if (!checkBranch(gitRepository, gitBranch)) {
                // checkAccount shows a loading mask; on success it is still up, so it is hidden
                // here when switching the local branch fails.
                this.getView().hideLoading();
                return;
            }
            doSave(bizAppId, bizunitid, gitUrl, gitRepository, gitBranch, gitRootPath);
            
            // The parent form is notified and gets "gitmanage" back so it can refresh its list
            // before this form closes.
            this.getView().sendFormAction(this.getView().getParentView());
            //刷新列表
            this.getView().returnDataToParent("gitmanage");
            this.getView().close();
        } else if (KEY_GITREPOSITORY.equals(key)) {
            getFilePath();
        } else if (KEY_GITBRANCH.equals(key)) {
            if (!checkParameter(gitUrl, gitBranch, gitRootPath, gitRepository)){
                return;
            }
            validateBranch(gitUrl, gitBranch, bizAppId);
        }
    }

    /**
     * Removes exactly one trailing platform separator: on Windows "D:\repo\" becomes "D:\repo",
     * while "D:\repo\\" keeps one backslash. Callers pass it only non-blank strings, so charAt is
     * never called on an empty string.
     */
    private String checkPath(String gitRepositoryPath) {
        if (File.separatorChar == gitRepositoryPath.charAt(gitRepositoryPath.length() - 1)) {
            return gitRepositoryPath.substring(0, gitRepositoryPath.length() - 1);
        }
        return gitRepositoryPath;
    }

    /**
     * 保存前参数校验
     */
    private boolean checkParameter(String gitUrl, String gitBranch, String gitRootPath, String gitRepository){
        // Checks stop at the first failure and show only that tip, in the order URL, branch, root
        // path, leftover placeholder, repository.
        if (StringUtils.isBlank(gitUrl)) {
            //Git远程地址不能为空。
            this.getView().showTipNotification(ResManager.loadKDString("Git远程地址不能为空。",
                    "GITManagePlugin_9", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return false;
        }
        if (StringUtils.isBlank(gitBranch)) {
            //Git远程分支不能为空。
            this.getView().showTipNotification(ResManager.loadKDString("Git远程分支不能为空。",
                    "GITManagePlugin_10", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return false;
        }
        if (StringUtils.isBlank(gitRootPath)) {
            //元数据目录不能为空。
            this.getView().showTipNotification(ResManager.loadKDString("元数据目录不能为空。",
                    "GITManagePlugin_11", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return false;
        }
        // fillInfo puts the localized version-number placeholder into the default root path; a
        // path that still contains it is rejected, so the user must replace it with a real
        // version.
        if (gitRootPath.contains(ResManager.loadKDString("版本号", "GITManagePlugin_8", BOS_DEVPORTAL_PLUGIN, new Object[0]))) {
            //元数据目录中，版本号需要指定。
            this.getView().showTipNotification(ResManager.loadKDString("元数据目录中，版本号需要指定。",
                    "GITManagePlugin_7", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return false;
        }
        if (StringUtils.isBlank(gitRepository)) {
            //本地仓库地址不能为空。
            this.getView().showTipNotification(ResManager.loadKDString("本地仓库地址不能为空。",
                    "GITManagePlugin_12", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 选择文件路径
     */
    private void getFilePath() {
        // The Swing directory chooser opens only when the JVM running this code reports a Windows
        // OS name; on other systems the click does nothing.
        String operateName = System.getProperty("os.name");
        if (operateName != null && operateName.startsWith("Windows")) {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            int returnVal = chooser.showSaveDialog(null);
            // A cancel leaves the field unchanged.
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                String selectPath = chooser.getSelectedFile().getPath();
                this.getModel().setValue(KEY_GITREPOSITORY, selectPath);
            }
        }
    }

    /**
     * Answers the branch-field click: it needs cached credentials (otherwise it opens the login
     * form) and matches the branch exactly, case included, against the names returned for the
     * remote.
     */
    private void validateBranch(String gitUrl, String gitBranch,String bizAppId) {
        if (popLoginView()) {
            showGitLoginPage(gitUrl, gitBranch,bizAppId);
            return;
        }
        try {
            String userName = this.getPageCache().get(USERNAME);
            String passWord = this.getPageCache().get(PASSWORD);
            List<String> branchs = GitOperationUtil.getBranchs(gitUrl, userName, passWord);
            boolean existBranch = branchs.stream().anyMatch(b -> b.equals(gitBranch));
            // A missing branch may mean missing rights, so it is only logged and the login form is
            // opened again for other credentials.
            if (!existBranch) {
                //Git远程分支不存在或没有权限查看。
                logger.info(ResManager.loadKDString("Git远程分支不存在或没有权限查看。",
                        "GITManagePlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                showGitLoginPage(gitUrl, gitBranch,bizAppId);
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("Git远程分支验证成功。",
                        "GITManagePlugin_6", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            }
        } catch (GitAPIException e) {
            String msg = String.format(ResManager.loadKDString("Git远程分支验证失败: %s",
                    "GITManagePlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]), e.getMessage());
            this.getView().showTipNotification(msg);
        }
    }

    /**
     * Uses the per-user clone "<personal repository>/.git", derived from the repository path and
     * the decoded user name. When that folder doesn't exist, or its current branch equals the
     * wanted one ignoring case, nothing is switched and true is returned.
     */
    private boolean checkBranch(String gitRepository, String branch) {
        String sessionId = getSessionId();
        String userName = Encrypters.decode(sessionId);
        String personalGitRepository = GitOperationUtil.getPersonalGitRepository(gitRepository, userName);
        String projectURL = personalGitRepository + File.separator + ".git";
        String checkProjectURL = AppUtils.checkFilePath(projectURL);
        File gitFile = new File(checkProjectURL);
        if (gitFile.exists()){
            try (Git git = Git.open(gitFile);) {
                Repository repository = git.getRepository();
                String currentBranchName = repository.getBranch();
                if (StringUtils.isBlank(branch) || branch.equalsIgnoreCase(currentBranchName)) {
                    return true;
                }
                // Before switching, untracked files and directories are deleted from the working
                // tree (dry run off), and their names are logged.
                Set<String> cleanedFiles = git.clean().setCleanDirectories(true).setDryRun(false).call();
                logger.info("clean file {}", cleanedFiles);
                // Only the local branch "refs/heads/<branch>" counts as present; then the plain
                // checkout below is used.
                if (!branchLocalExist(git, branch)) {
                    try {
                        // The branch isn't local yet, so a local branch of the same name is
                        // created from "remotes/origin/<branch>" and checked out; e.g. "dev"
                        // starts at remotes/origin/dev.
                        git.checkout().setCreateBranch(true).setName(branch).setStartPoint("remotes/origin/" + branch).call();
                        return true;
                    } catch (GitAPIException e1) {
                        logger.error(e1);
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("本地仓库分支为%1$s，切换为分支%2$s失败，请检查后重试。", "GITManagePlugin_18", BOS_DEVPORTAL_PLUGIN, new Object[0]), currentBranchName, branch));
                        this.getView().showTipNotification(e1.getMessage());
                        return false;
                    }
                }
                try {
                    git.checkout().setCreateBranch(false).setName(branch).call();
                    return true;
                } catch (GitAPIException e1) {
                    logger.error(e1);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("本地仓库分支为%1$s，切换为分支%2$s失败，请检查后重试。", "GITManagePlugin_18", BOS_DEVPORTAL_PLUGIN, new Object[0]), currentBranchName, branch));
                    this.getView().showTipNotification(e1.getMessage());
                    return false;
                }
            } catch (GitAPIException | IOException e) {
                logger.error(e);
                return true;
            }
        }
        return true;
    }

    /**
     * branchList without options lists local branches, whose full names start with "refs/heads/";
     * for "dev" a match needs "refs/heads/dev" exactly.
     */
    private boolean branchLocalExist(Git git, String branchName) throws GitAPIException {
        List<Ref> refs = git.branchList().call();
        for (Ref ref : refs) {
            if (ref.getName().equals("refs/heads/" + branchName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates or creates one record keyed by app id, decoded user name, unit id (only when given)
     * and manage type "git". A new record gets its id from DB.genStringId for "t_meta_svnmanage".
     * Both paths then write an operation log entry for this form.
     */
    private void doSave(String bizAppId, String bizUnitId, String gitUrl,
                        String repository, String gitBranch, String gitRootPath) {
        String sessionId = getSessionId();
        String userName = Encrypters.decode(sessionId);
        QFilter filter = new QFilter(KEY_BIZAPPID, "=", bizAppId);
        QFilter userFilter = new QFilter(KEY_GITUSERNAME, "=", userName);
        filter.and(userFilter);
        if (StringUtils.isNotBlank(bizUnitId)) {
            QFilter unitFilter = new QFilter(KEY_BIZUNITID, "=", bizUnitId);
            filter.and(unitFilter);
        }
        QFilter typeFilter = new QFilter(KEY_MANAGE_TYPE, "=", "git");
        filter.and(typeFilter);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("svnmanage", filters);
        if (object != null) {
            object.set(KEY_GITURL, gitUrl.trim());
            object.set(KEY_GITREPOSITORY, repository.trim());
            object.set(KEY_GITBRANCH, gitBranch.trim());
            object.set(KEY_GITROOTPATH, gitRootPath.trim());

            object.set(KEY_BIZUNITID, bizUnitId);
            object.set(KEY_GITUSERNAME, userName);
            SaveServiceHelper.update(new DynamicObject[]{object});
        } else {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("svnmanage");
            dynamicObject.set("id", DB.genStringId("t_meta_svnmanage"));
            dynamicObject.set(KEY_BIZAPPID, bizAppId);
            dynamicObject.set(KEY_GITURL, gitUrl.trim());
            dynamicObject.set(KEY_GITREPOSITORY, repository.trim());
            dynamicObject.set(KEY_GITBRANCH, gitBranch.trim());
            dynamicObject.set(KEY_GITROOTPATH, gitRootPath.trim());
            dynamicObject.set(KEY_MANAGE_TYPE, "git");
            dynamicObject.set(KEY_BIZUNITID, bizUnitId);
            dynamicObject.set(KEY_GITUSERNAME, userName);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
        AppUtils.addLog("bos_devp_gitmanager_new",
                //确定
                ResManager.loadKDString("确定", "GITManagePlugin_16", BOS_DEVPORTAL_PLUGIN, new Object[0]),
                //配置Git信息
                ResManager.loadKDString("配置Git信息", "GITManagePlugin_17", BOS_DEVPORTAL_PLUGIN, new Object[0]));
    }

    /**
     * Returns true when the login form is needed: no session id, no cached user info with a
     * "password", or a decode error. Returning false always comes with the decoded user name and
     * password stored in the page cache, which later remote calls depend on.
     */
    private boolean popLoginView() {
        String sessionId = getSessionId();
        if (StringUtils.isBlank(sessionId)) {
            return true;
        }
        UserCacheInfo cacheInfo = new UserCacheInfo();
        JSONObject userInfo = cacheInfo.getUserInfo(sessionId);
        if (userInfo != null && userInfo.get("password") != null) {
            try {
                String userName = Encrypters.decode(sessionId);
                String encodedPassword = (String)userInfo.get("password");
                String passWord = Encrypters.decode(encodedPassword);
                this.getPageCache().put(USERNAME, userName);
                this.getPageCache().put(PASSWORD, passWord);
                return false;
            } catch (Exception e) {
                logger.error("decode error: " + e.getMessage());
                return true;
            }
        }
        return true;
    }
    
    /**
     * Returns true right away when the login form reported "success". Otherwise the remote check
     * runs; on failure the mask is hidden and, only when the failure is about login ("checkLogin"
     * is "true"), the login form opens again.
     */
    private boolean checkAccount(String gitUrl, String gitBranch) {
        this.getView().showLoading(new LocaleString(""));
        String isLogin = this.getPageCache().get(CHECK_RESULT);
        if ((isLogin != null) && StringUtils.equals("success", isLogin)) {
            return true;
        }
        String userName = this.getPageCache().get(USERNAME);
        String passWord = this.getPageCache().get(PASSWORD);
        String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam(KEY_BIZAPPID);
        Map<String, String> res = checkAccount(gitUrl, gitBranch, userName, passWord);
        String result = res.get("result");
        if (StringUtils.equals("false", result)) {
            this.getView().hideLoading();
            String checkLogin = res.get("checkLogin");
            if (StringUtils.equals("true", checkLogin)) {
                showGitLoginPage(gitUrl, gitBranch,bizAppId);
                return false;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * checkResult is cached whatever it is, so a failed login clears an earlier "success"; the new
     * session id is cached only on success.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        if (e.getReturnData() != null && LOGINCALLBACK.equals(e.getActionId())) {
            JSONObject res = JSONObject.parseObject((String)e.getReturnData());
            String checkResult = res.getString(CHECK_RESULT);
            this.getPageCache().put(CHECK_RESULT, checkResult);
            if (StringUtils.equals("success", checkResult)) {
                String sessionId = res.getString(GIT_MSG);
                this.getPageCache().put(GIT_MSG, sessionId);
            }
        }
    }

    /**
     * Opens the login form modally with URL, branch and app id. Its result comes back only through
     * closedCallBack, and the interrupted action does not resume by itself.
     */
    private void showGitLoginPage(String gitUrl, String gitBranch,String bizAppId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_gitinfo");
        parameter.setCustomParam(KEY_GITURL, gitUrl);
        parameter.setCustomParam(KEY_GITBRANCH, gitBranch);
        parameter.setCustomParam(KEY_BIZAPPID,bizAppId);
        parameter.setCloseCallBack(new CloseCallBack(this, LOGINCALLBACK));
        this.getView().showForm(parameter);
    }

    /**
     * Filters by app id, by unit id when given, and by Git user name, with a single space when the
     * name is blank. The first loaded record is returned, or null when none match.
     */
    private DynamicObject getSetting(String gitUserName) {
    
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String bizAppId = (String)formShowParameter.getCustomParam(KEY_BIZAPPID);
        String bizunitid = (String)formShowParameter.getCustomParam(KEY_BIZUNITID);
        QFilter filter = new QFilter(KEY_BIZAPPID, "=", bizAppId);
        QFilter[] filters = new QFilter[]{filter};
        if (!StringUtils.isBlank(bizunitid)) {
            QFilter unitFilter = new QFilter(KEY_BIZUNITID, "=", bizunitid);
            filters = ArrayUtils.add(filters, unitFilter);
        }
    
        if (!StringUtils.isBlank(gitUserName)) {
            QFilter userFilter = new QFilter(KEY_GITUSERNAME, "=", gitUserName);
            filters = ArrayUtils.add(filters, userFilter);
        } else {
            QFilter userFilter = new QFilter(KEY_GITUSERNAME, "=", ' ');
            filters = ArrayUtils.add(filters, userFilter);
        }
        String selectFields = "id,giturl,gitrepository,gitbranch,gitrootpath,bizunitid,managetype,gitusername";
        DynamicObject[] gitSettings = BusinessDataServiceHelper.load("svnmanage", selectFields, filters);
        if (gitSettings.length > 0) {
            return gitSettings[0];
        }
        return null;
    }
    
    /**
     * Copies the four stored Git fields into the form, replacing the defaults set by fillInfo().
     */
    private void fillInfo(DynamicObject setting) {
        if (StringUtils.isBlank(setting)) {
            return;
        }
        this.getModel().setValue(KEY_GITURL, setting.getString(KEY_GITURL));
        this.getModel().setValue(KEY_GITREPOSITORY, setting.getString(KEY_GITREPOSITORY));
        this.getModel().setValue(KEY_GITBRANCH, setting.getString(KEY_GITBRANCH));
        this.getModel().setValue(KEY_GITROOTPATH, setting.getString(KEY_GITROOTPATH));
    }

    /**
     * 填充默认的Git远程地址和元数据目录
     */
    private void fillInfo() {
        // The URL default comes from the common remote URL only when it is set. The root path is
        // built from the cloud and app numbers around the version placeholder: cloud "c1" and app
        // "a1" give "datamodel/c1/<placeholder>/main/a1/metadata".
        String gitCommonRemoteUrl = DevportalCommonUtil.getGitCommonRemoteUrl();
        if (StringUtils.isNotBlank(gitCommonRemoteUrl)) {
            this.getModel().setValue(KEY_GITURL, gitCommonRemoteUrl);
        }
        String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam(KEY_BIZAPPID);
        if (StringUtils.isBlank(bizAppId)) {
            return;
        }
        DynamicObject bizCloud = BizCloudServiceHelp.getBizCloudByAppID(bizAppId);
        String bizCloudNumber = bizCloud.getString("number");
        String bizAppNumber = MetadataDao.getAppNumberByAppId(bizAppId);
        String gitRootPath = String.format("datamodel/%s/%s/main/%s/metadata", bizCloudNumber, 
                ResManager.loadKDString("版本号","GITManagePlugin_8", BOS_DEVPORTAL_PLUGIN, new Object[0]), bizAppNumber);
        this.getModel().setValue(KEY_GITROOTPATH, gitRootPath);
    }
    
    /**
     * Inserts the user name into the localized "wrong account or no permission" message.
     */
    private String buildErrorInfo(String userName) {
        //账号：%s不对或没有权限，请确认当前账号是否正确。
        return String.format(ResManager.loadKDString("账号：%s不对或没有权限，请确认当前账号是否正确。",
                "GITManagePlugin_19", BOS_DEVPORTAL_PLUGIN, new Object[0]), userName);
    }
    
    /**
     * Returns "result" ("true"/"false") and, on failure, "checkLogin", which tells the caller
     * whether to reopen the login form. The account is checked first, then the branch must appear
     * exactly among the remote branches; a null branch is compared as "". Each failure also shows
     * its own tip.
     */
    private Map<String, String> checkAccount(String gitUrl, String gitBranch, String userName, String passWord) {
        Map<String, String> res = new HashMap<>(2);
        res.put("result", "true");
        try {
            GITCodeHostingServiceImpl.checkRemoteAccount(gitUrl, userName, passWord);
            List<String> branchs = GitOperationUtil.getBranchs(gitUrl, userName, passWord);
            String branch = (gitBranch == null) ? "" : gitBranch;
            boolean existBranch = branchs.stream().anyMatch(b -> b.equals(branch));
            if (!existBranch) {
                //Git远程分支不存在或没有权限查看。
                this.getView().showTipNotification(ResManager.loadKDString("Git远程分支不存在或没有权限查看。",
                        "GITManagePlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                res.put("result", "false");
                res.put("checkLogin", "false");
            }
            return res;
        } catch (GitAPIException e) {
            // Failures are classified by message text: "not authorized" and "timed out" count as
            // login problems (checkLogin "true"); any other Git error shows its message and
            // doesn't reopen the login form.
            if (e.getMessage().contains("not authorized")) {
                res.put("result", "false");
                res.put("checkLogin", "true");
                this.getView().showTipNotification(buildErrorInfo(userName));
            } else if (e.getMessage().contains("timed out")) {
                // 连接超时，请检查账号是否正确或者网络是否正常后重试。
                res.put("result", "false");
                res.put("checkLogin", "true");
                this.getView().showTipNotification(ResManager.loadKDString("连接超时，请检查账号是否正确或者网络是否正常后重试。",
                        "GITManagePlugin_15", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            } else {
                res.put("result", "false");
                res.put("checkLogin", "false");
                String msg = e.getMessage();
                this.getView().showTipNotification(String.format(ResManager.loadKDString("远程仓库连接异常: %s",
                        "GITLoginPlugin_9", BOS_DEVPORTAL_PLUGIN, new Object[0]), msg));
            }
            return res;
        }
    }
}
