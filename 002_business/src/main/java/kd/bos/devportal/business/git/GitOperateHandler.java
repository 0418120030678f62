/*
 * Runs one developer-portal Git operation (commit, push, revert, log, pull or delete) for an app,
 * page, script, cloud or botp rule on the user's personal local repository. handler first fills in
 * a missing app id and checks login through GitLoginHandler. beforeGitOperate then writes the
 * repository settings and decoded credentials into the shared GitContext. After that,
 * gitRepositoryOperate opens the local repository, aligns its branch and hands off to gitOperate,
 * which routes on the operate key. Most operations end by opening a modal form that receives the
 * context as JSON, plus a close-callback name for the calling plugin to handle.
 */
package kd.bos.devportal.business.git;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.CheckoutConflictException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;

/**
 * Holds no per-call state; every step reads and writes the GitContext passed through the calls, so
 * the order of calls within handler matters.
 */
public class GitOperateHandler implements GitHandler {
    private static final Log log = LogFactory.getLog(GitOperateHandler.class);
    /**
     * These keys name fields of the Git setting record and also the custom parameters that
     * showForm passes to the opened forms.
     */
    public static final String GITURL = "giturl";
    public static final String GITREPOSITORY = "gitrepository";
    public static final String GITBRANCH = "gitbranch";
    public static final String GITROOTPATH = "gitrootpath";
    public static final String BIZAPPID = "bizappid";
    public static final String BIZUNITID = "bizunitid";
    public static final String PERSONALGITREPOSITORY = "personalgitrepository";
    public static final String PROJECTURL = "projecturl";
    public static final String USERNAME = "username";
    /**
     * Key for the password, both in the session user cache and in the form parameters.
     */
    public static final String PSD = "password";
    public static final String METADATA = "metadata";
    private static final String ID = "id";
    private static final String TYPE = "type";
    private static final String DETAIL = "detail";
    public static final String IDE_PLUGINSCRIPT = "ide_pluginscript";
    public static final String TXT_SCRIPTCONTEXT_TAG = "txt_scriptcontext_tag";
    public static final String MASTERID = "masterid";
    public static final String GITOPERATEID = "gitoperateid";
    public static final String GITOPERATETYPE = "gitoperatetype";
    /**
     * Status strings compared against the "status" entry of the map returned by
     * GitOperationUtils.cloneRepository.
     */
    private static final String NOPERMISSION = "noPermission";
    private static final String SUCCESS = "success";
    /**
     * Close-callback names; the calling plugin receives them when the commit or push form closes.
     */
    private static final String GIT_COMMIT_NEW_CALLBACK = "gitCommitNewCallBack";
    private static final String GIT_PUSH_NEW_CALLBACK = "gitPushNewCallBack";
    /**
     * getBizAppIdAndFileNameByType matches any type that starts with this prefix. The three rule
     * types below also make commit and showForm forward the ruleIds page-cache entry.
     */
    public static final String BOTP = "botp";
    public static final String BOTP_ConvertRule = "botp_cr";
    public static final String BOTP_WriteBackRule = "botp_wb";
    public static final String BOTP_BalanceUpdateRule = "botp_bur";
    private static final String RULE_IDS = "ruleIds";
    private static final String BIZ_APP_NUMBER = "bos_devportal_bizapp";
    private static final String UNIT_REF_FORM_NUMBER = "bos_devportal_unitrelform";
    private static final String BIZ_UNIT = "bizunit";
    private static final String BIZAPP = "bizapp";
    private static final String FILENAME = "filename";
    private static final String TXT_SCRIPT_NUMBER = "txt_scriptnumber";
    private static final String SCRIPT_SUFFIX = ".ks";
    private static final String BOS_DEVPORTAL_BUSINESS = "bos-devportal-business";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    @Override
    public void handler(GitContext context, AbstractFormPlugin plugin) {
        // 应用id为空时，先根据类型获取应用id
        if (StringUtils.isBlank(context.getBizAppId())) {
            // Only the app id is used here; the file name and unit id from the lookup are
            // discarded.
            JSONObject jsonObject = getBizAppIdAndFileNameByType(context.getType(), context.getId());
            String appId = jsonObject.getString(BIZAPPID);
            context.setBizAppId(appId);
        }
        // When GitLoginHandler.hasLogin reports true, handling stops at this point and the delete
        // result is marked false.
        boolean hasLogin = GitLoginHandler.hasLogin(context, plugin);
        if (hasLogin) {
            context.setDeleteResult(false);
            return;
        }
        // Must run before gitRepositoryOperate, which reads the branch, URL and personal
        // repository path that this call stores.
        beforeGitOperate(context, plugin);
        gitRepositoryOperate(context, plugin);
    }

    /**
     * 所有git操作前，需要传递的参数的获取
     */
    private void beforeGitOperate(GitContext context, AbstractFormPlugin plugin) {
        GitSettingDao dao = new GitSettingDao();
        // The setting lookup, and the personal repository path below, use the context's user name
        // as it stands on entry; the context's user name is replaced with the decoded Git user
        // name further down.
        DynamicObject setting = dao.getSetting(context.getBizAppId(), context.getBizUnitId(), context.getUserName());
        String gitBranch = setting.getString(GitOperateHandler.GITBRANCH);
        String gitUrl = setting.getString(GitOperateHandler.GITURL);
        String gitRepository = setting.getString(GitOperateHandler.GITREPOSITORY);
        String gitRootPath = setting.getString(GitOperateHandler.GITROOTPATH);
        String personalGitRepository = GitOperationUtil.getPersonalGitRepository(gitRepository,
                context.getUserName());
        UserCacheInfo userCacheInfo = new UserCacheInfo();
        // Git credentials come from a cache keyed by the session id and are stored encoded, so
        // both are decoded before use.
        JSONObject userInfo = userCacheInfo.getUserInfo(context.getSessionId());
        String passWord = Encrypters.decode((String) userInfo.get(GitOperateHandler.PSD));
        String userName = Encrypters.decode((String) userInfo.get(GitOperateHandler.USERNAME));
        context.setGitBranch(gitBranch);
        context.setGitUrl(gitUrl);
        context.setGitRootPath(gitRootPath);
        context.setPersonalGitRepository(personalGitRepository);
        context.setPassWord(passWord);
        context.setUserName(userName);
        context.setGitRepository(gitRepository);
    }

    /**
     * 对仓库进行操作
     *
     * @param context
     * @param plugin
     */
    private void gitRepositoryOperate(GitContext context, AbstractFormPlugin plugin) {
        String gitBranch = context.getGitBranch();
        // Builds the path to the .git directory of the personal repository; the existence of that
        // directory decides whether a local repository is present.
        String projectURL = context.getPersonalGitRepository() + File.separator + ".git";
        String checkProjectURL = AppUtils.checkFilePath(projectURL);
        File gitFile = new File(checkProjectURL);
        Git git = null;
        try {
            // 若无仓库，则直接拉取
            if (!gitFile.exists()) {
                if (StringUtils.equals("pull", context.getOperateKey())) {
                    context.setGitPullUrl(context.getGitUrl());
                    pull(context, plugin, true);
                    return;
                }
                context.setDeleteResult(false);
                plugin.getView()
                        .showTipNotification(ResManager.loadKDString("本地仓库不存在，请先点击拉取将远程仓库拉取至本地。",
                                "GitOperateHandler_3", BOS_DEVPORTAL_BUSINESS, new Object[0]));
                return;
            }
            git = Git.open(gitFile);
            // Removes any repository-level http.sslVerify entry before anything else happens, so
            // later network calls use the default SSL check.
            useDefaultSslVerify(git);
            Repository repository = git.getRepository();
            // Pull and push URLs come from the origin remote in the repository config. Each one
            // falls back to the configured Git URL when blank, so a pushurl-less repository pushes
            // to the configured URL.
            String gitPullUrl = repository.getConfig().getString("remote", "origin", "url");
            String gitPushUrl = repository.getConfig().getString("remote", "origin", "pushurl");
            gitPullUrl = StringUtils.isBlank(gitPullUrl) ? context.getGitUrl() : gitPullUrl;
            gitPushUrl = StringUtils.isBlank(gitPushUrl) ? context.getGitUrl() : gitPushUrl;
            context.setGitPullUrl(gitPullUrl);
            context.setGitPushUrl(gitPushUrl);
            String currentBranchName = repository.getBranch();
            // A switch happens only when a branch is configured and differs from the current one
            // ignoring case; e.g. "Dev" against current "dev" causes no checkout.
            if (!StringUtils.isBlank(gitBranch) && !gitBranch.equalsIgnoreCase(currentBranchName)) {
                // For a branch missing locally, "pull" goes straight to gitOperate, where the pull
                // is followed by checkBranch creating the branch from origin. Other keys only show
                // a tip.
                if (!branchNameExist(git, gitBranch)) {
                    if (StringUtils.equals("pull", context.getOperateKey())) {
                        gitOperate(context, plugin);
                        return;
                    }
                    plugin.getView().showTipNotification(String.format(
                            ResManager.loadKDString("分支%s在本地仓库不存在，请先点击拉取将远程仓库拉取至本地。",
                                    "GitOperateHandler_5", BOS_DEVPORTAL_BUSINESS, new Object[0]),
                            gitBranch));
                    return;
                }
                try {
                    // Checks out an existing local branch; a checkout conflict shows its message
                    // and stops without running the operation.
                    git.checkout().setCreateBranch(false).setName(gitBranch).call();
                } catch (CheckoutConflictException e) {
                    log.error(e);
                    plugin.getView().showTipNotification(e.getMessage());
                    return;
                }
            }
        } catch (Exception e) {
            // Any other failure while opening or switching shows an error, marks the delete result
            // false and skips the operation.
            log.error(e);
            plugin.getView().showErrorNotification(e.getMessage());
            context.setDeleteResult(false);
            return;
        } finally {
            if (git != null) {
                git.close();
            }
        }
        // Runs only when the try block neither returned nor failed. The Git handle is already
        // closed here, so each operation opens its own.
        gitOperate(context, plugin);
    }

    /**
     * git 仓库操作
     *
     * @param context     上下文参数
     * @param plugin      form表单
     */
    private void gitOperate(GitContext context, AbstractFormPlugin plugin) {
        String operateKey = context.getOperateKey();
        // Switching on a null String key throws NullPointerException; an unrecognised key falls to
        // default and does nothing.
        switch (operateKey) {
            case "commit":
                commit(context, plugin);
                break;
            case "push":
                push(context, plugin);
                break;
            case "revert":
                revert(context, plugin);
                break;
            case "log":
                showLog(context, plugin);
                break;
            case "pull":
                pull(context, plugin, false);
                break;
            case "delete":
                delete(context, plugin);
                break;
            default:
        }
    }

    /**
     * 检查分支，不存在则使用远程分支创建
     *
     * @param git
     * @param plugin
     */
    private void checkBranch(GitContext context, Git git, AbstractFormPlugin plugin) {
        // Called only after a successful pull. It creates the configured branch locally from
        // remotes/origin/<branch> and checks it out; failures only show a tip, with nothing
        // logged.
        try {
            Repository repository = git.getRepository();
            String currentBranchName = repository.getBranch();
            String gitBranch = context.getGitBranch();
            // Nothing to do when no branch is configured or the current branch already matches
            // ignoring case.
            if (StringUtils.isBlank(gitBranch) || gitBranch.equalsIgnoreCase(currentBranchName)) {
                return;
            }
            git.checkout().setCreateBranch(true).setName(gitBranch).setStartPoint("remotes/origin/" + gitBranch).call();
        } catch (Exception e) {
            plugin.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * 提交
     *
     * @param context
     * @param plugin
     */
    private void commit(GitContext context, AbstractFormPlugin plugin) {
        // The validator decides through the context whether anything changed; the commit form
        // opens only when isNeedCommit is true.
        GitCommitValidatorHandler commitValidatorHandler = new GitCommitValidatorHandler();
        commitValidatorHandler.handler(context, plugin);
        if (!context.isNeedCommit()) {
            plugin.getView()
                    .showTipNotification(ResManager.loadKDString("内容没有变化,无需提交。",
                            "BizPageListPlugin_17", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_gitcommit_new");
        parameter.setCloseCallBack(new CloseCallBack(plugin, GIT_COMMIT_NEW_CALLBACK));
        // The commit form receives the whole context as JSON and reports back through
        // gitCommitNewCallBack.
        parameter.setCustomParam("gitContext", SerializationUtils.toJsonString(context));
        // App commits also forward the page-cached commitParams; the three botp rule types forward
        // the cached rule ids instead.
        if ("app".equals(context.getType())) {
            parameter.setCustomParam("commitParams",
                    plugin.getPageCache().get("commitParams"));
        } else if (BOTP_ConvertRule.equals(context.getType()) || BOTP_WriteBackRule.equals(context.getType())
                || BOTP_BalanceUpdateRule.equals(context.getType())) {
            parameter.setCustomParam(RULE_IDS, plugin.getPageCache().get(RULE_IDS));
        }
        plugin.getView().showForm(parameter);
    }

    /**
     * 拉取远程仓库
     *
     * @param context
     * @param plugin
     * @param isClone
     */
    private void pull(GitContext context, AbstractFormPlugin plugin, boolean isClone) {
        String personalGitRepository = context.getPersonalGitRepository();
        // Cloning replaces the pull entirely and needs no open repository.
        if (isClone) {
            cloneRepository(context, plugin);
            return;
        }
        String path = personalGitRepository + File.separator + ".git";
        File file = new File(path);
        Git git = null;
        try {
            // The repository is opened directly here and wrapped in a new Git, so the finally
            // block closes the repository itself.
            Repository repository = GitRepositoryHelper.openRepository(file);
            git = new Git(repository);
            // 拉之前提前检查是否有冲突，若有则提示
            Status status = git.status().call();
            Set<String> conflictSet = status.getConflicting();
            // Unresolved conflicts already in the working tree are shown in the conflict form
            // before any pull, and no pull runs.
            if (!conflictSet.isEmpty()) {
                plugin.getView()
                        .showTipNotification(ResManager.loadKDString("拉取成功，存在以下冲突，请解决。",
                                "GitOperateHandler_2", BOS_DEVPORTAL_BUSINESS, new Object[0]));
                showConflict(conflictSet, plugin, context);
                return;
            }
            // The returned map carries "pullResult", "errMsg" and "pullInfo"; each is checked
            // below.
            Map<String, Object> result = GitOperationUtils.pull(context, path);
            PullResult pullResult = (PullResult) result.get("pullResult");
            // A failed pull that has a merge result shows the merge status name and stops. A
            // failed pull without one carries on to the checks below.
            if (null != pullResult && !pullResult.isSuccessful()) {
                MergeResult mergeResult = pullResult.getMergeResult();
                if (null != mergeResult) {
                    String errorTip = mergeResult.getMergeStatus().toString();
                    plugin.getView().showErrorNotification(errorTip);
                    return;
                }
            }
            if ("app".equals(context.getType())) {
                GitSaveFileHandler saveFileHandler = new GitSaveFileHandler();
                // For app-type pulls, the clone flag is set to the opposite of the app file status
                // reported by GitSaveFileHandler.
                boolean appFileStatus = saveFileHandler.getAppFileStatus(context);
                context.setCloneRepository(!appFileStatus);
            }
            // A non-blank error message from the pull shows as a tip and ends the pull before
            // conflicts are checked.
            if (StringUtils.isNotBlank(result.get("errMsg"))) {
                plugin.getView().showTipNotification((String) result.get("errMsg"));
                return;
            }
            String pullInfo = result.get("pullInfo").toString();
            // Status is read again because the pull itself may have left conflicting files.
            status = git.status().call();
            conflictSet = status.getConflicting();
            if (!conflictSet.isEmpty()) {
                plugin.getView()
                        .showTipNotification(ResManager.loadKDString("拉取成功，存在以下冲突，请解决。",
                                "GitOperateHandler_2", BOS_DEVPORTAL_BUSINESS, new Object[0]));
                showConflict(conflictSet, plugin, context);
                return;
            }
            // The detail form opens before the branch check, so a branch-check tip can appear
            // while that form is showing.
            showPullDetail(context, pullInfo, pullResult, plugin);
            checkBranch(context, git, plugin);
        } catch (GitAPIException | IOException e) {
            plugin.getView().showErrorNotification(e.getMessage());
            log.error(e);
        } finally {
            if (git != null) {
                git.getRepository().close();
            }
        }
    }

    /**
     * 删除
     *
     * @param context
     * @param plugin
     */
    private void delete(GitContext context, AbstractFormPlugin plugin) {
        GitDeleteHandler deleteHandler = new GitDeleteHandler();
        deleteHandler.handler(context, plugin);
    }

    private void cloneRepository(GitContext context, AbstractFormPlugin plugin) {
        // Set before cloning so that the context serialized into the detail form carries the clone
        // flag.
        context.setCloneRepository(true);
        Map<String, Object> result = GitOperationUtils.cloneRepository(context);
        String status = (String) result.get("status");
        // "noPermission" maps to a localised tip, while any other non-success status string is
        // shown to the user as is.
        if (!SUCCESS.equals(status)) {
            if (NOPERMISSION.equals(status)) {
                plugin.getView().showTipNotification(ResManager.loadKDString("没有远程仓库的权限，请确认后重试。", "GitOperateHandler_1",
                        BOS_DEVPORTAL_BUSINESS, new Object[0]));
                return;
            }
            plugin.getView().showTipNotification(status);
            return;
        }
        String cloneInfo = (String) result.get("cloneInfo");
        // Passes null as the pull result, so only the clone information and whatever getPullResult
        // returns for null make up the detail.
        showPullDetail(context, cloneInfo, null, plugin);
    }

    /**
     * 显示拉取预览
     *
     * @param context
     * @param pullInfo
     * @param pullResult
     * @param plugin
     */
    private void showPullDetail(GitContext context, String pullInfo, PullResult pullResult, AbstractFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_gitmessage");
        parameter.setCustomParam("gitContext", SerializationUtils.toJsonString(context));
        // The result detail is appended after a newline; e.g. pullInfo "Fetched" and detail "2
        // files" give "Fetched\n2 files". A blank detail leaves pullInfo alone.
        String detail = GitOperationUtils.getPullResult(pullResult);
        if (StringUtils.isBlank(detail)) {
            parameter.setCustomParam(DETAIL, pullInfo);
        } else {
            parameter.setCustomParam(DETAIL, pullInfo + "\n" + detail);
        }
        // After this modal closes, the plugin receives gitPullUpdateMetaCallBack.
        parameter.setCloseCallBack(new CloseCallBack(plugin, "gitPullUpdateMetaCallBack"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(parameter);
    }

    /**
     * 显示拉取时冲突文件，并在视图展示
     *
     * @param fileList
     * @param plugin
     */
    private void showConflict(Set<String> fileList, AbstractFormPlugin plugin, GitContext context) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_gitconflict");
        // The conflicting paths go to the conflict form as a JSON array alongside the serialized
        // context; the close callback is gitPullConflictCallBack.
        parameter.setCustomParam("fileList", SerializationUtils.toJsonString(fileList));
        parameter.setCustomParam("gitContext", SerializationUtils.toJsonString(context));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "gitPullConflictCallBack"));
        plugin.getView().showForm(parameter);
    }

    /**
     * 判断分支在本地代码库是否存在
     *
     * @param git
     * @param branchName
     * @return
     * @throws GitAPIException
     */
    private boolean branchNameExist(Git git, String branchName) throws GitAPIException {
        // Unlike the ignore-case comparison in the callers, the name match here is exact and
        // case-sensitive.
        List<Ref> refs = git.branchList().call();
        // 判断在本地仓库是否存在该分支
        for (Ref ref : refs) {
            // A ref matches when its full name is "refs/heads/" and the branch name. For example,
            // "dev" matches "refs/heads/dev" but not "refs/heads/dev2".
            if (ref.getName().equals(Constants.R_HEADS + branchName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 移除仓库中的ssl验证设置，使用默认的ssl验证
     */
    private synchronized void useDefaultSslVerify(Git git) throws IOException {
        if (git == null || git.getRepository() == null) {
            return;
        }
        StoredConfig config = git.getRepository().getConfig();
        if (config.getString("http", null, "sslVerify") != null) {
            config.unset("http", null, "sslVerify");
            config.save();
        }
    }

    /**
     * Returns a JSON object with bizappid, filename and bizunitid. Any field not resolved for the
     * type stays null, and an unrecognised type leaves all three null.
     */
    public static JSONObject getBizAppIdAndFileNameByType(String type, String id) {
        JSONObject result = new JSONObject();
        String bizAppId = null;
        String fileName = null;
        String bizUnitId = null;
        if ("script".equalsIgnoreCase(type)) {
            // Loads the script record through the cache with only its number and app id. The file
            // name is the number plus ".ks", e.g. "calc" becomes "calc.ks".
            DynamicObject scriptObject = BusinessDataServiceHelper.loadSingleFromCache(id, IDE_PLUGINSCRIPT,
                    TXT_SCRIPT_NUMBER + "," + BIZAPPID);
            bizAppId = scriptObject.getString(BIZAPPID);
            fileName = scriptObject.getString(TXT_SCRIPT_NUMBER) + SCRIPT_SUFFIX;
        } else if ("page".equalsIgnoreCase(type)) {
            // 在meta中获取，如果没有，就在交换表中获取（兼容老数据）
            fileName = MetadataDao.getNumberById(id) + ".dym";
            bizAppId = MetadataDao.getAppIdByFormId(id);
            bizUnitId = MetadataDao.getUnitIdFromUnitrel(id);
            // 未在元数据获取到应用id，需要从交换表获取应用id
            if (StringUtils.isEmpty(bizAppId)) {
                // When metadata has no app id, the app and unit are read from the unit-form
                // relation row for this form id.
                QFilter qFormId = new QFilter("form", "=", id);
                DynamicObject pageRelInfo = QueryServiceHelper.queryOne(UNIT_REF_FORM_NUMBER,
                        "bizapp,bizunit", new QFilter[]{qFormId});
                bizAppId = pageRelInfo.getString(BIZAPP);
                bizUnitId = pageRelInfo.getString(BIZ_UNIT);
            }
        } else if ("app".equalsIgnoreCase(type)) {
            // For apps the id itself is the app id, and the file name is the app number plus
            // ".app".
            bizAppId = id;
            fileName = BusinessDataServiceHelper.loadSingle(bizAppId, BIZ_APP_NUMBER, "number")
                    .getString("number") + ".app";
        } else if ("cloud".equalsIgnoreCase(type)) {
            DynamicObject cloudObject = BusinessDataServiceHelper.loadSingle(id, "bos_devportal_bizcloud", "baseapp");
            // A cloud's app id is read from the id column of its baseapp reference.
            bizAppId = cloudObject.getString("baseapp_id");
        } else if (type.startsWith(BOTP)) {
            bizAppId = id;
        }
        result.put(BIZAPPID, bizAppId);
        result.put(FILENAME, fileName);
        result.put(BIZUNITID, bizUnitId);
        return result;
    }

    private void push(GitContext context, AbstractFormPlugin plugin) {
        // Push opens the full-screen push form, which reports back through gitPushNewCallBack.
        showForm(context, plugin, "bos_devp_gitpush_new", new CloseCallBack(plugin, GIT_PUSH_NEW_CALLBACK));
    }

    private void revert(GitContext context, AbstractFormPlugin plugin) {
        // Passes no callback; showForm attaches gitRestoreCallBack for this form id.
        showForm(context, plugin, "bos_devp_gitrestore");
    }

    private void showLog(GitContext context, AbstractFormPlugin plugin) {
        showForm(context, plugin, "bos_devp_gitlog");
    }

    /**
     * 打开页面并传递git参数
     *
     * @param formId 表单id
     */
    private void showForm(GitContext context, AbstractFormPlugin plugin, String formId) {
        showForm(context, plugin, formId, null);
    }

    /**
     * Opens a full-screen modal form. It passes each Git value as its own parameter, including the
     * decoded user name and password, and adds the serialized context.
     */
    private void showForm(GitContext context, AbstractFormPlugin plugin, String formId, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setShowFullScreen(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(formId);
        parameter.setCustomParam(GITURL, context.getGitUrl());
        parameter.setCustomParam(GITREPOSITORY, context.getGitRepository());
        parameter.setCustomParam(GITBRANCH, context.getGitBranch());
        parameter.setCustomParam(GITROOTPATH, context.getGitRootPath());
        parameter.setCustomParam(BIZAPPID, context.getBizAppId());
        parameter.setCustomParam(PERSONALGITREPOSITORY, context.getPersonalGitRepository());
        // projecturl is derived the same way as in gitRepositoryOperate: personal repository path
        // plus the separator and ".git".
        String projectUrl = context.getPersonalGitRepository() + File.separator + ".git";
        parameter.setCustomParam(PROJECTURL, projectUrl);
        parameter.setCustomParam(USERNAME, context.getUserName());
        parameter.setCustomParam(PSD, context.getPassWord());
        parameter.setCustomParam(GITOPERATEID, context.getId());
        parameter.setCustomParam(GITOPERATETYPE, context.getType());
        parameter.setCustomParam("gitContext", SerializationUtils.toJsonString(context));
        if ("bos_devp_gitrestore".equals(formId)) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, "gitRestoreCallBack"));
        }
        if (BOTP_ConvertRule.equals(context.getType()) || BOTP_WriteBackRule.equals(context.getType())
                || BOTP_BalanceUpdateRule.equals(context.getType())) {
            parameter.setCustomParam(RULE_IDS, plugin.getPageCache().get(RULE_IDS));
        }
        // An explicit callback is applied last and would replace the restore callback; revert and
        // log pass none.
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        plugin.getView().showForm(parameter);
    }


}
