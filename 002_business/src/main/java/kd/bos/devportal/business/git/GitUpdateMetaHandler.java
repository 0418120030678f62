/*
 * Takes metadata files from a user's local Git working copy and deploys them back into the
 * platform. The context type chooses the target: one form, one script, a whole app, or a set of
 * BOTP rules. Each path reads file text through GITCodeHostingServiceImpl.readFromRepository,
 * using a root path built from the personal repository and the configured git root path. It
 * deploys the text through MetadataDao inside a TX.required transaction and then rebuilds runtime
 * caches. Any path that shows a tip or error notification sets the instance field failed, and
 * handler shows its success message only when no path set it. An app update also walks the
 * repository work tree to redeploy that app's form and script files, each in its own transaction.
 */
package kd.bos.devportal.business.git;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.business.hosting.GITCodeHostingServiceImpl;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCacheUtils;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.deploy.DeployScript;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

import org.eclipse.jgit.api.Git;

/**
 * @see GitHandler
 */
public class GitUpdateMetaHandler implements GitHandler {

    private final static Log log = LogFactory.getLog(GitUpdateMetaHandler.class);
    private static final String UNIT_REF_FORM_NUMBER = "bos_devportal_unitrelform";
    private static final String BIZ_UNIT = "bizunit";
    private static final String NOFILE = "nofile";
    private static final String BOS_DEVPORTAL_BUSINESS = "bos-devportal-business";
    private static final String MASTERID = "masterid";
    private static final String IDE_PLUGINSCRIPT = "ide_pluginscript";
    private static final String BIZAPPID = "bizappid";
    private static final String BIZUNITID = "bizunitid";
    private static final String TXT_SCRIPT_NUMBER = "txt_scriptnumber";
    private static final String SCRIPT_SUFFIX = ".ks";
    private static final String CLASSNAME = "classname";
    private static final String TXT_SCRIPTCONTEXT_TAG = "txt_scriptcontext_tag";
    private static final String BIZ_APP_NUMBER = "bos_devportal_bizapp";
    private static final String PAGE = "page";
    private static final String SCRIPT = "script";
    private static final String APP = "app";
    private static final String BOTP = "botp";
    private static final String BOTP_ConvertRule = "botp_cr";
    private static final String BOTP_WriteBackRule = "botp_wb";
    private static final String BOTP_BalanceUpdateRule = "botp_bur";
    private static final String RULE_IDS = "ruleIds";
    /**
     * Set by every branch that reports a tip or error notification, and read once at the end of
     * handler to decide whether the success notification is shown.
     */
    private boolean failed;

    @Override
    public void handler(GitContext context, AbstractFormPlugin plugin) {

        // Reset on each call because the handler instance keeps this field between calls; a
        // failure left over from an earlier call would otherwise hide this call's success message.
        failed = false;
        String type = context.getType();
        // A type matching no case deploys nothing, but failed stays false, so the success
        // notification is still shown.
        switch (type) {
            case PAGE:
                updatePage(context,plugin);
                break;
            case SCRIPT:
                updateScript(context, plugin);
                break;
            case APP:
                updateApp(context, plugin);
                break;
            // The three BOTP rule kinds share one path; updateBotpRule passes context.getType() on
            // so the right kind of deploy file is chosen.
            case BOTP_ConvertRule:
            case BOTP_WriteBackRule:
            case BOTP_BalanceUpdateRule:
                updateBotpRule(context, plugin);
                break;
            default:
                break;
        }

        if (!failed) {
            plugin.getView().showSuccessNotification(ResManager.loadKDString("从本地仓库更新元数据成功。",
                    "GitUpdateMetaHandler_0", BOS_DEVPORTAL_BUSINESS, new Object[0]));
        }
    }

    /**
     * Finds the form's app and unit through its unit-relation row and returns silently when none
     * exists, which leaves failed false. It then deploys every deploy file of the form in one
     * transaction, so a missing file rolls back the files already deployed in the same loop.
     */
    private void updatePage(GitContext context, AbstractFormPlugin plugin) {
        String id = context.getId();
        // 获取该表单所属的业务单元和应用
        QFilter qfilter = new QFilter("form", "=", id);
        QFilter[] filters = {qfilter};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(UNIT_REF_FORM_NUMBER,
                "bizunit,form,bizapp", filters);
        if (dynamicObject == null) {
            return;
        }
        String bizAppId = dynamicObject.getString("bizapp_id");
        String bizUnitId = dynamicObject.getString(BIZ_UNIT);
        // 过滤该表单对应的实体
        List<DeployFile> list = GitOperationUtil.filterPageDeployFiles(id);
        // 表单版本号对应的表单元数据名称
        String name = list.get(0).getFileName();

        // markRollback on any failure below makes the whole batch of files revert together when
        // the handle is closed.
        try (TXHandle h = TX.required()){
            try {
                //从本地仓库获取该表单的元数据
                for (DeployFile deployFile : list) {
                    String fileName = deployFile.getFileName();
                    // The path depends only on the context, so it is the same for every file in
                    // the loop.
                    String metadataGitRepository = getMetadataRootPath(context);
                    String fileContent = GITCodeHostingServiceImpl.readFromRepository(metadataGitRepository, fileName);
                    // readFromRepository reports a missing file by returning the literal "nofile"
                    // rather than throwing, so the check must be made here.
                    if (NOFILE.equals(fileContent)) {
                        h.markRollback();
                        failed = true;
                        plugin.getView().showTipNotification(ResManager.loadKDString("本地仓库没有文件该文件资源，无法更新", "GitOperationUtil_36",
                                BOS_DEVPORTAL_BUSINESS, new Object[0]));
                        return;
                    }
                    //更新元数据
                    MetadataDao.deployMetadata(fileContent, bizUnitId, bizAppId);
                }
                DynamicObject formMeta = BusinessDataServiceHelper.loadSingle(id, "bos_formmeta", MASTERID);
                // The runtime cache is rebuilt under the master id when the form has one, and
                // under the form's own id when masterid is blank.
                String masterId = StringUtils.isBlank(formMeta.getString(MASTERID)) ? id : formMeta.getString(MASTERID);
                //更新缓存
                MetadataDao.rebuildRuntimeMetaById(masterId);
            } catch (Exception e) {
                h.markRollback();
                failed = true;
                plugin.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("更新表单元数据 %1$s 失败：%2$s", "GitUpdateMetaHandler_1",
                                BOS_DEVPORTAL_BUSINESS, new Object[0]), name, e.getMessage()));
            }
        }
    }

    /**
     * Loads the script record to get its number, unit, app and class name; the repository file is
     * the script number plus ".ks", e.g. number "demo_plugin" reads "demo_plugin.ks".
     */
    private void updateScript(GitContext context, AbstractFormPlugin plugin) {
        String id = context.getId();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, IDE_PLUGINSCRIPT,
                TXT_SCRIPT_NUMBER + "," + BIZUNITID + "," + BIZAPPID + "," + CLASSNAME);
        //脚本所属的应用id
        String bizAppId = dynamicObject.getString(BIZAPPID);

        String bizUnitId = dynamicObject.getString(BIZUNITID);
        //脚本文件名
        String fileName = dynamicObject.getString(TXT_SCRIPT_NUMBER) + SCRIPT_SUFFIX;
        try (TXHandle h = TX.required()) {
            try {
                String metadataGitRepository = getMetadataRootPath(context);
                //开始读取文件
                String fileContent = GITCodeHostingServiceImpl.readFromRepository(metadataGitRepository, fileName);
                // A missing file sets failed and shows a tip, but it does not mark rollback;
                // nothing has been deployed at that point.
                if (!NOFILE.equals(fileContent)) {
                    MetadataDao.deployScript(fileContent, bizUnitId, bizAppId);
                    // The distributed cache entry keyed by the script's class name is dropped so
                    // that the newly deployed script is used at runtime.
                    MetaCacheUtils.removeDistributeCache(new String[]{dynamicObject.getString(CLASSNAME)});
                    //是否为KDE插件
                    if ("kd.bos.devportal.script.plugin.KDEPlugin".equals(plugin.getPluginName())) {
                        String scriptContent = BusinessDataServiceHelper.loadSingle(id, IDE_PLUGINSCRIPT, TXT_SCRIPTCONTEXT_TAG)
                                .getString(TXT_SCRIPTCONTEXT_TAG);
                        JSONObject scriptInfo = new JSONObject();
                        scriptInfo.put("id", id);
                        scriptInfo.put("content", scriptContent);
                        plugin.getView().getService(IClientViewProxy.class).addAction("REFRESHSCRIPTCONTENT_KDEMARK", scriptInfo);
                    }
                } else {
                    failed = true;
                    plugin.getView().showTipNotification(ResManager.loadKDString("本地仓库没有该文件资源，无法更新", "GitOperationUtil_34",
                            BOS_DEVPORTAL_BUSINESS, new Object[0]));
                }
            } catch (Exception e) {
                h.markRollback();
                failed = true;
                plugin.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("更新脚本元数据 %1$s 失败：%2$s", "GitUpdateMetaHandler_2",
                                BOS_DEVPORTAL_BUSINESS, new Object[0]), fileName, e.getMessage()));
            }
        }
    }

    /**
     * Deploys the app's own deploy files and skips missing files, unlike updatePage. After the
     * transaction closes it always goes on to redeploy the app's forms and scripts, even when the
     * app deploy failed.
     */
    private void updateApp(GitContext context, AbstractFormPlugin plugin) {
        String bizAppId = context.getBizAppId();
        log.info("updateApp: personalGitRepository: " + context.getPersonalGitRepository() + " gitRootpath: " + context.getGitRootPath() + " bizAppId: "+ bizAppId);
        try (TXHandle h = TX.required()) {
            try {
                // Stays null when the app has no deploy files, and the check below then reports
                // that as a failure.
                ILocaleString name = null;
                List<DeployFile> list = GitOperationUtil.filterAppDeployFiles(bizAppId);
                if (list != null && !list.isEmpty()) {
                    //获取业务云id
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, BIZ_APP_NUMBER);
                    //从本地仓库获取该应用的元数据
                    for (DeployFile deployFile : list) {
                        String fileName = deployFile.getFileName();
                        String metadataGitRepository = getMetadataRootPath(context);
                        String fileContent = GITCodeHostingServiceImpl.readFromRepository(metadataGitRepository, fileName);
                        if (NOFILE.equals(fileContent)) {
                            continue;
                        }
                        //更新元数据
                        String bizCloudId = dynamicObject.getString("bizcloud_id");
                        MetadataDao.deployAppMetadata(fileContent, bizCloudId);
                    }
                    DynamicObject appObj = BusinessDataServiceHelper.loadSingle(bizAppId, BIZ_APP_NUMBER, "id,type,name,masterid");
                    name = appObj.getLocaleString("name");
                    // For an app of type "2" whose fresh record has a non-blank masterid, the
                    // cache is rebuilt for the masterid read from the cached record instead of the
                    // app's own id.
                    if (appObj.getString("type").equals("2") && StringUtils.isNotBlank(appObj.getString(MASTERID)))
                        bizAppId = dynamicObject.getString(MASTERID);
                    // bizAppId may have been replaced just above, so an error raised here names
                    // the master id in the message below.
                    MetadataDao.rebuildRuntimeAppMetaById(bizAppId);
                }

                if (name == null) {
                    failed = true;
                    plugin.getView().showTipNotification(ResManager.loadKDString("更新失败：应用信息（菜单、功能分组）",
                            "GitOperationUtil_21", BOS_DEVPORTAL_BUSINESS, new Object[0]));
                }

            } catch (Exception e) {
                h.markRollback();
                failed = true;
                plugin.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("更新应用元数据 %1$s 失败：%2$s", "GitUpdateMetaHandler_3",
                                BOS_DEVPORTAL_BUSINESS, new Object[0]), bizAppId, e.getMessage()));
            }
        }

        // Both run outside the app transaction; each form and each script is deployed in its own
        // transaction, so one failure does not undo the others.
        updatePageWithApp(context, plugin);
        updateScriptWithApp(context, plugin);
    }

    /**
     * 更新了应用，关联的表单必须更新
     */
    private void updatePageWithApp(GitContext context, AbstractFormPlugin plugin) {
        // The app number filters files by path. For example, with work tree "/w" and app number
        // "fi", "/w/meta/fi/a.dym" is cut to "/meta/fi/a.dym", which contains "/fi/" and so
        // belongs to the app.
        String appNumber = BizAppServiceHelp.getAppNumByAppId(context.getBizAppId());
        // JGit opens the repository through its ".git" directory under the personal repository,
        // using the path returned by AppUtils.checkFilePath.
        String projectURL = context.getPersonalGitRepository() + File.separator + ".git";
        String checkProjectURL = AppUtils.checkFilePath(projectURL);
        String name = null;
        log.info("updatePageWithApp: projectURL: " + projectURL + " checkProjectURL: " + checkProjectURL);
        File gitFile = new File(checkProjectURL);
        try (Git git = Git.open(gitFile)) {
            File workTree = git.getRepository().getWorkTree();
            if (workTree.isDirectory()) {
                // The static overload returns the relative root with forward slashes and a leading
                // "/", e.g. "meta\app" becomes "/meta/app"; its first segment is compared with the
                // top-level entries of the work tree.
                String metadataRootPath = getMetadataRootPath(context.getGitRootPath()).trim();
                String[] metaPathSplit = StringUtils.split(metadataRootPath, "/");
                //遍历本地仓库workTree下面的元数据文件夹
                for (File file : Objects.requireNonNull(workTree.listFiles())) {
                    // This is a suffix test on the absolute path, so any top-level entry whose
                    // path ends with that segment is searched.
                    if (file.getAbsolutePath().endsWith(metaPathSplit[0])) {
                        List<File> files = new ArrayList<>();
                        // GitOperationUtil.getMetaFiles fills files with the metadata files found
                        // under this top-level folder, using the root path as a guide.
                        GitOperationUtil.getMetaFiles(file, files, metadataRootPath);
                        for (File metaFile : files) {
                            String path = metaFile.getPath();
                            name = metaFile.getName();
                            if (path.substring(workTree.getPath().length()).contains(File.separator + appNumber + File.separator)) {
                                // A fresh map for each file means only this file's deploy errors
                                // are reported. readAndDeployFormMetadata records a failure here
                                // instead of throwing, so one bad form does not stop the walk.
                                Map<String, String> errorMap = new HashMap<>();
                                if (path.endsWith(".dym") || path.endsWith(".dymx")) {
                                    readAndDeployFormMetadata(path, metaFile.getName(), errorMap);
                                }
                                if (errorMap.containsKey(name)) {
                                    failed = true;
                                    plugin.getView().showErrorNotification(
                                            String.format(ResManager.loadKDString("更新表单元数据 %1$s 失败：%2$s", "GitUpdateMetaHandler_1",
                                                    BOS_DEVPORTAL_BUSINESS, new Object[0]), name, errorMap.get(name)));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // name holds the last file visited, so the message names the file being handled when
            // the exception escaped, or null if opening the repository failed.
            failed = true;
            plugin.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("更新表单元数据 %1$s 失败：%2$s", "GitUpdateMetaHandler_1",
                            BOS_DEVPORTAL_BUSINESS, new Object[0]), name, e.getMessage()));
        }
    }

    /**
     * 更新了应用，关联的脚本必须更新
     */
    private void updateScriptWithApp(GitContext context, AbstractFormPlugin plugin) {
        // Walks the work tree the same way as updatePageWithApp but deploys ".ks" files.
        // readAndDeployKsMetadata throws on failure, so the first failing script ends the walk and
        // is reported through the catch below.
        String appNumber = BizAppServiceHelp.getAppNumByAppId(context.getBizAppId());
        String projectURL = context.getPersonalGitRepository() + File.separator + ".git";
        String checkProjectURL = AppUtils.checkFilePath(projectURL);
        String name = null;
        log.info("updateScriptWithApp: projectURL: " + projectURL + " checkProjectURL: " + checkProjectURL);
        File gitFile = new File(checkProjectURL);
        try (Git git = Git.open(gitFile)) {
            File workTree = git.getRepository().getWorkTree();
            if (workTree.isDirectory()) {
                String metadataRootPath = getMetadataRootPath(context.getGitRootPath()).trim();
                String[] metaPathSplit = StringUtils.split(metadataRootPath, "/");
                //遍历本地仓库workTree下面的元数据文件夹
                for (File file : Objects.requireNonNull(workTree.listFiles())) {
                    if (file.getAbsolutePath().endsWith(metaPathSplit[0])) {
                        List<File> files = new ArrayList<>();
                        GitOperationUtil.getMetaFiles(file, files, metadataRootPath);
                        for (File metaFile : files) {
                            String path = metaFile.getPath();
                            name = metaFile.getName();
                            if (path.substring(workTree.getPath().length()).contains(File.separator + appNumber + File.separator)) {
                                if (path.endsWith(SCRIPT_SUFFIX)) {
                                    readAndDeployKsMetadata(path);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            failed = true;
            plugin.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("更新脚本元数据 %1$s 失败：%2$s", "GitUpdateMetaHandler_2",
                            BOS_DEVPORTAL_BUSINESS, new Object[0]), name, e.getMessage()));
        }
    }

    /**
     * The rule ids must already be in the page cache under "ruleIds" as a JSON array. Ignored
     * files are filtered out first. A missing file is reported and skipped without rollback, so
     * the other rules still deploy in the same transaction.
     */
    private void updateBotpRule(GitContext context, AbstractFormPlugin plugin){
        String ruleIds = plugin.getPageCache().get(RULE_IDS);
        JSONArray idsArray = (JSONArray) JSONArray.parse(ruleIds);
        List<DeployFile> ruleDeployFiles = GitOperationUtil.getBotpDeployFiles(context.getType(), idsArray);
        ruleDeployFiles = ruleDeployFiles.stream().filter(f -> !GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());
        String metadataGitRepository = getMetadataRootPath(context);
        String name = null;
        // 事务范围
        try (TXHandle h = TX.required()) {
            try {
                for (DeployFile deployFile : ruleDeployFiles) {
                    String fileName = deployFile.getFileName();
                    name = deployFile.getFileName();
                    log.info("fileName is :" + fileName);
                    String fileContent = GITCodeHostingServiceImpl.readFromRepository(metadataGitRepository, fileName);
                    if (NOFILE.equals(fileContent)) {
                        failed = true;
                        plugin.getView().showTipNotification(ResManager.loadKDString("本地仓库没有文件该文件资源，无法更新", "GitOperationUtil_36",
                                BOS_DEVPORTAL_BUSINESS, new Object[0]));
                        continue;
                    }
                    //更新元数据
                    DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
                    serializer.setColloctionIgnorePKValue(true);
                    // Each rule file is deserialized into DeployMetadata and deployed with null
                    // unit and app ids, unlike form files, which are deployed as raw text with
                    // their unit and app.
                    DeployMetadata deployNew = (DeployMetadata)serializer.deserializeFromString(fileContent, null);
                    MetadataDao.deployMetadata(deployNew, null, null);
                }
            } catch (Exception e) {
                h.markRollback();
                failed = true;
                plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("更新botp元数据 %1$s 失败：%2$s", "GitUpdateMetaHandler_4",
                    BOS_DEVPORTAL_BUSINESS, new Object[0]), name, e.getMessage()));
            }
        }
    }

    /**
     * Reads the whole file into a buffer sized from file.length(), decodes it as UTF-8, deploys
     * it, and rebuilds the runtime cache for every id the deploy returns. Failures are rolled back
     * and recorded in errorMap under the file name.
     */
    private void readAndDeployFormMetadata(String filePath, String fileName, Map<String, String> errorMap) {
        try (TXHandle h = TX.required()) {
            File file = new File(filePath);
            Path checkedPath = Paths.get(AppUtils.checkFilePath(filePath));
            try (InputStream in = Files.newInputStream(checkedPath)) {
                long length = file.length();
                int size = (int) length;
                byte[] fileByte = new byte[size];
                int count = 0;
                String fileXml = "";
                // The loop ends when readNBytes returns 0 at end of file. For example, a 1200-byte
                // file fills the buffer on the first call and returns 0 on the second. An empty
                // file gives a zero-length buffer, so the loop never runs and the empty text is
                // deployed.
                while ((count = in.readNBytes(fileByte, 0, size)) > 0) {
                    fileXml = new String(fileByte, StandardCharsets.UTF_8);
                }
                //元数据部署
                List<String> ids = MetadataDao.deployMetadata(fileXml);
                //更新缓存
                ids.forEach(MetadataDao::rebuildRuntimeMetaById);
            } catch (Exception e) {
                h.markRollback();
                // Several failures for the same file name are joined with a newline instead of
                // overwriting each other.
                String errorInfo = errorMap.get(fileName);
                if (errorInfo != null) {
                    String message = errorInfo +"\n"+e.getMessage();
                    errorMap.put(fileName, message);
                } else {
                    errorMap.put(fileName, e.getMessage());
                }
            }
        }
    }

    /**
     * Deserializes the .ks text only to read the app and unit ids of its first script, then
     * deploys the raw text with them. Any failure, including an empty script list, is rolled back,
     * logged and rethrown as KDBizException.
     */
    private void readAndDeployKsMetadata(String path) {
        try (TXHandle h = TX.required()) {
            try {
                File file = new File(path);
                String content = GitOperationUtil.getContent(file);
                DcxmlSerializer serializer = new DcxmlSerializer(DeployScript.getDCBinder());
                serializer.setColloctionIgnorePKValue(true);
                DeployScript deployNew = (DeployScript) serializer.deserializeFromString(content, null);
                List<DynamicObject> scripts = deployNew.getScripts();
                String bizappId = scripts.get(0).getString(BIZAPPID);
                String bizunitId = scripts.get(0).getString(BIZUNITID);
                MetadataDao.deployScript(content, bizunitId, bizappId);
            } catch (Exception e) {
                h.markRollback();
                log.error(e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Joins the personal repository and the git root path using the platform separator. For
     * example, on a "/" system, repository "/home/u/repo" and root "meta\app" give
     * "/home/u/repo/meta/app". A blank root path returns the repository path unchanged.
     */
    private String getMetadataRootPath(GitContext context) {
        String gitRootPath = context.getGitRootPath();
        String personalGitRepository = context.getPersonalGitRepository();
        String result = "";

        // Quoting is needed because on a "\" system a bare separator in a replaceAll replacement
        // string would be read as an escape character.
        String separator = Matcher.quoteReplacement(File.separator);

        if (!StringUtils.isBlank(gitRootPath)) {
            // The regex "\\\\" matches a single backslash; both slash styles are turned into the
            // platform separator.
            gitRootPath = gitRootPath.replaceAll("\\\\", separator).replaceAll("/", separator);

            result = !gitRootPath.startsWith(File.separator) ? File.separator + gitRootPath : gitRootPath;
        }
        return personalGitRepository + result;
    }

    /**
     * Returns only the relative root with "/" separators and a leading "/", or "" when the input
     * is blank; it is used for matching folders rather than for reading files.
     */
    private static String getMetadataRootPath(String gitRootpath) {
        String result = "";

        if (!StringUtils.isBlank(gitRootpath)) {
            gitRootpath = gitRootpath.replace("\\", "/");

            result = !gitRootpath.startsWith("/") ? "/" + gitRootpath : gitRootpath;
        }

        return result;
    }
}
