/*
 * Wraps JGit to keep local working copies of remote Git repositories in step with the remote: it
 * checks credentials by listing remote refs, clones or re-clones into a local directory, pulls,
 * commits selected files, pushes, reverts files or the whole working copy, and reads file contents
 * from disk or from HEAD. Every method is static, and each one that touches a working copy opens
 * its own Git handle on `<repository>/.git` (path passed through AppUtils.checkFilePath) and
 * closes it in a finally block, so calls share no Git state. Commit, push and revert expect a
 * prior clone; cloneRepository does it, and checkAccount and the temp-repository pull clone first
 * when the directory or its .git folder is missing. Most methods report their outcome as a string
 * ("success", "nochange", "noPermission" or an exception message) rather than throwing. The pull
 * variants and checkRemoteAccount propagate exceptions instead.
 */
package kd.bos.devportal.business.hosting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.api.errors.CheckoutConflictException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRefNameException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.api.errors.RefAlreadyExistsException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.TransportHttp;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.TreeWalk;

public class GITCodeHostingServiceImpl {
    /**
     * Shared by every method. Most failures are logged at info level rather than error level.
     */
    public static final Log logger = LogFactory.getLog(GITCodeHostingServiceImpl.class);
    /**
     * Returned by cloneRepository and revertRepository when a clone is refused for credentials,
     * and compared against by checkAccount.
     */
    private static final String NOPERMISSION = "noPermission";
    /**
     * This constant and NOTAUTHORIZED are substrings searched for in exception messages, which is
     * the only way these methods tell a credential rejection apart from other failures.
     */
    private static final String AUTHFAIL = "Auth fail";
    private static final String NOTAUTHORIZED = "not authorized";
    private static final String SUCCESS = "success";
    private static final String NOFILE = "nofile";
    /**
     * The next three constants are fragments of log lines. Only PUSHSAVEFILE and
     * METADATAGITREPOSITORY are used, both in resolve.
     */
    private static final String CHECKPROJECTURL = ";checkProjectURL:";
    private static final String PUSHSAVEFILE = "push.saveFile{fileName:";
    private static final String METADATAGITREPOSITORY = ";metaDataGitRepository:";
    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String BOS_DEVPORTAL_BUSINESS = "bos-devportal-business";
    private static final String IOEXCEPTION = "IOException";
    private static final String GITAPIEXCEPTION = "GitAPIException";

    /**
     * Throwing here means that even a reflective call cannot produce an instance.
     */
    private GITCodeHostingServiceImpl() {
        throw new IllegalStateException("GITCodeHostingServiceImpl cannot be instantiated");
    }

    /**
     * Formats the localized account error with the user name only. The password argument does not
     * appear in the resulting text.
     */
    private static String buildErrorInfo(String userName, String password) {
        return String.format(ResManager.loadKDString("账号：%s不对或没有权限，请确认当前账号是否正确。", "GITCodeHostingServiceImpl_6", BOS_DEVPORTAL_BUSINESS, new Object[0]), userName);
    }

    /**
     * Verifies URL and credentials by listing the remote's refs with a 30-second timeout. The
     * returned map is discarded, so only whether the call succeeds matters. On a GitAPIException
     * it logs the account message when the text contains "not authorized", or the raw exception
     * otherwise, and rethrows it to the caller.
     */
    public static void checkRemoteAccount(String gitUrl, String userName, String passWord) throws GitAPIException {
        try {
            CredentialsProvider credentialsProvider = new UsernamePasswordCredentialsProvider(userName, passWord);
            Git.lsRemoteRepository()
                    .setRemote(gitUrl).setCredentialsProvider(credentialsProvider)
                    .setTransportConfigCallback(transport -> {
                        // keep certificate verification on for https remotes
                        if (transport instanceof TransportHttp && StringUtils.isNotBlank(gitUrl) && gitUrl.startsWith("https")) {
                            try {
                                Field sslVerify = transport.getClass().getDeclaredField("sslVerify");
                                sslVerify.setAccessible(true);
                                sslVerify.set(transport, true);
                            } catch (Exception e1) {
                                logger.error(e1);
                            }
                        }
                    }).setTimeout(30).callAsMap();
        } catch (GitAPIException e) {
            if (e.getMessage().contains(NOTAUTHORIZED)) {
                logger.error(buildErrorInfo(userName, passWord), e);
            } else {
                logger.error(e);
            }
            throw e;
        }
    }

    /**
     * Runs three stages: an ls-remote credential check, where any failure returns false; a clone
     * when the local directory or its .git folder is missing; and a pull into the working copy.
     * Only a clone result of NOPERMISSION, or a pull exception whose message contains an auth
     * substring, yields false after the first stage. Other pull failures are caught and the method
     * still returns true.
     */
    public static boolean checkAccount(String gitUrl, String gitRepository, String gitBranch, String gitRootpath, String userName, String passWord) throws GitAPIException {
        try {
            CredentialsProvider credentialsProvider = new UsernamePasswordCredentialsProvider(userName, passWord);
            Git.lsRemoteRepository().setRemote(gitUrl)
                    .setCredentialsProvider(credentialsProvider).callAsMap();
        } catch (InvalidRemoteException e) {
            logger.error(buildErrorInfo(userName, passWord), e);
            return false;
        } catch (GitAPIException e) {
            logger.error(buildErrorInfo(userName, passWord), e);
            return false;
        } catch (Exception e) {
            logger.info(e.getMessage());
            return false;
        }
        String checkGitRepository = AppUtils.checkFilePath(gitRepository);
        File file = new File(checkGitRepository);
        String projectURL = checkGitRepository + File.separator + ".git";
        File gitFile = new File(projectURL);
        // Both the working directory and its .git subfolder must exist. Otherwise the directory is
        // rebuilt by cloneRepository, which clears it first.
        if (!file.exists() || !gitFile.exists()) {
            String ret = cloneRepository(gitUrl, gitRepository, gitBranch, gitRootpath, userName, passWord);
            // Other clone results, including exception messages, fall through to the pull below.
            if (ret != null && NOPERMISSION.equals(ret)) {
                logger.info(buildErrorInfo(userName, passWord));
                return false;
            }
        }
        Git git = null;
        try {
            git = Git.open(gitFile);
            PullCommand pull = git.pull();
            pull.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, passWord));
            PullResult pullResult = pull.call();
            pullResult.isSuccessful();
        } catch (Exception e) {
            // The auth check relies on the message text. For example, a pull rejected with "not
            // authorized" returns false, while a network timeout is swallowed.
            if (e.getMessage().contains(AUTHFAIL) || e.getMessage().contains(NOTAUTHORIZED)) {
                logger.info(buildErrorInfo(userName, passWord));
                return false;
            }
        } finally {
            if (git != null) {
                git.close();
            }
        }
        return true;
    }

    /**
     * Lists only branch heads (setHeads(true)) from the remote and returns their short names, in
     * the map's iteration order. Returns null for an InvalidRemoteException or a non-Git
     * exception, and rethrows any other GitAPIException after logging the account message.
     */
    public static List<String> getBranchs(String gitUrl, String userName, String passWord) throws GitAPIException {
        try {
            List<String> result = new ArrayList<>();
            CredentialsProvider credentialsProvider = new UsernamePasswordCredentialsProvider(userName, passWord);
            Map<String, Ref> asMap = Git.lsRemoteRepository()
                    .setRemote(gitUrl).setHeads(true).setTransportConfigCallback(new TransportConfigCallback() {
                        @Override
                        public void configure(Transport transport) {
                            // keep certificate verification on for https remotes
                            if (transport instanceof TransportHttp && StringUtils.isNotBlank(gitUrl) && gitUrl.startsWith("https")) {
                                try {
                                    Field sslVerify = transport.getClass().getDeclaredField("sslVerify");
                                    sslVerify.setAccessible(true);
                                    sslVerify.set(transport, true);
                                } catch (Exception e) {
                                    logger.error(e);
                                }
                            }
                        }
                    }).setCredentialsProvider(credentialsProvider).callAsMap();
            for (Map.Entry<String, Ref> entry : asMap.entrySet()) {
                String key = entry.getKey();
                // Skips the symbolic HEAD entry and anything outside refs/heads/, such as tags.
                // For example, "refs/heads/feature/x" becomes "feature/x", and a name that is
                // blank after stripping is dropped.
                if (!"HEAD".equals(key) && key.startsWith("refs/heads/")) {
                    String branch = key.replace("refs/heads/", "");
                    if (!StringUtils.isBlank(branch)) {
                        result.add(branch);
                    }
                }
            }
            return result;
        } catch (InvalidRemoteException e) {
            logger.error(buildErrorInfo(userName, passWord), e);
            return null;
        } catch (GitAPIException e) {
            logger.error(buildErrorInfo(userName, passWord), e);
            throw e;
        } catch (Exception e) {
            logger.info(e.getMessage());
            return null;
        }
    }

    /**
     * Clones gitUrl into the local directory. When gitBranch is blank, all branches are cloned;
     * otherwise only that branch is checked out. Returns "success", NOPERMISSION on an
     * auth-related message, or the raw exception message. gitRootpath is not used here.
     */
    public static String cloneRepository(String gitUrl, String repository, String gitBranch, String gitRootpath, String userName, String passWord) {
        Git git = null;
        try {
            String checkRepository = AppUtils.checkFilePath(repository);
            File rootPath = new File(checkRepository);
            // The target directory is handed to AppUtils.deleteKd and then recreated with mkdir
            // before cloning. JGit refuses to clone into a non-empty directory (compare the
            // "already exists" handling in revertRepository).
            AppUtils.deleteKd(rootPath);
            rootPath.mkdir();
            CloneCommand cloneCommand = Git.cloneRepository();
            cloneCommand.setURI(gitUrl);
            cloneCommand.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, passWord));
            cloneCommand.setDirectory(new File(checkRepository));
            if (!StringUtils.isBlank(gitBranch)) {
                cloneCommand.setBranch(gitBranch);
            } else {
                cloneCommand.setCloneAllBranches(true);
            }
            git = cloneCommand.call();
        } catch (Exception e) {
            if (e.getMessage().contains(AUTHFAIL) || e.getMessage().contains(NOTAUTHORIZED)) {
                logger.info(buildErrorInfo(userName, passWord));
                return NOPERMISSION;
            }
            return e.getMessage();
        } finally {
            if (git != null) {
                git.close();
            }
        }
        return "success";
    }

    /**
     * Commits only those changed files whose base name appears in fileNames. It diffs the working
     * tree against the index and sorts each entry by change type. Matching new files are staged
     * with add. Matching modified, deleted, copied or renamed files are committed with setOnly.
     * Returns "nochange" when there is no diff or nothing matches, "success" after a commit, or
     * the exception message.
     */
    public static String commit(String personalGitRepository, String annotation, List<String> fileNames, String userName) {
        String projectURL = personalGitRepository + File.separator + ".git";
        String checkProjectURL = AppUtils.checkFilePath(projectURL);
        Git git = null;
        try {
            logger.info("commit{projectURL:" + projectURL + ";checkProjectURL:" + checkProjectURL + "}");
            git = Git.open(new File(checkProjectURL));
            List<DiffEntry> diffEntries = git.diff().call();
            if (diffEntries == null || diffEntries.size() == 0) {
                return "nochange";
            }
            List<String> addFiles = new ArrayList<>();
            List<String> diffFiles = new ArrayList<>();
            boolean needCommit = false;
            for (DiffEntry diffEntry : diffEntries) {
                DiffEntry.ChangeType changeType = diffEntry.getChangeType();
                // DELETE and MODIFY use the old path because a deleted entry has no real new path.
                // COPY and RENAME use the destination path. ADD entries are kept apart because
                // they must be staged before they can be committed.
                switch (changeType) {
                    case ADD:
                        addFiles.add(diffEntry.getNewPath());
                        break;
                    case DELETE:
                    case MODIFY:
                        diffFiles.add(diffEntry.getOldPath());
                        break;
                    case COPY:
                    case RENAME:
                        diffFiles.add(diffEntry.getNewPath());
                        break;
                }
            }
            // With an empty fileNames list nothing is staged, and the setOnly loop below cannot
            // match either, so the method ends with "nochange".
            if (!fileNames.isEmpty()) {
                boolean isAdded = false;
                AddCommand addCmd = git.add();
                for (String addfileName : addFiles) {
                    // Backslashes are normalized and only the last segment is compared. For
                    // example, "app\\meta\\form1.dym" becomes "form1.dym". Files with the same
                    // name in different folders all match.
                    String[] splitFileNames = addfileName.replaceAll("\\\\", "/").split("/");
                    String fileName = splitFileNames[splitFileNames.length - 1];
                    if (fileNames.contains(fileName)) {
                        addCmd.addFilepattern(addfileName);
                        isAdded = true;
                    }
                }
                if (isAdded) {
                    needCommit = true;
                    addCmd.call();
                }
            }
            // setOnly limits the commit to the listed paths, so other staged changes in the index
            // stay uncommitted.
            CommitCommand commitCmd = git.commit();
            boolean isSetOnly = false;
            for (String diffFileName : diffFiles) {
                String[] splitFileNames = diffFileName.replaceAll("\\\\", "/").split("/");
                String fileName = splitFileNames[splitFileNames.length - 1];
                if (fileNames.contains(fileName)) {
                    commitCmd.setOnly(diffFileName);
                    isSetOnly = true;
                }
            }
            // Once any setOnly path is set, the matching newly added files must also be listed.
            // Otherwise the restricted commit would leave out the files just staged. Without
            // setOnly, the commit takes the whole index, including those added files.
            if (isSetOnly) {
                needCommit = true;
                for (String addfileName : addFiles) {
                    String[] splitFileNames = addfileName.replaceAll("\\\\", "/").split("/");
                    String fileName = splitFileNames[splitFileNames.length - 1];
                    if (fileNames.contains(fileName)) {
                        commitCmd.setOnly(addfileName);
                    }
                }
            }
            if (needCommit) {
                // The author email is derived from the user name.
                commitCmd.setMessage(annotation).setAuthor(userName, userName + "@devportal.example").call();
            } else {
                return "nochange";
            }
        } catch (Exception e) {
            logger.info("git提交失败:" + e.getMessage());
            return e.getMessage();
        } finally {
            if (git != null) {
                git.close();
            }
        }
        return "success";
    }

    /**
     * Regenerates conflicting files from the platform's stored metadata and commits them. Base
     * names ending in "ks" are treated as script numbers and looked up in ide_pluginscript. Names
     * containing "dym" are treated as form numbers and looked up in bos_formmeta. Their deploy
     * files from MetadataDao are written through saveFile into the metadata directory, then staged
     * by their original paths and committed with a localized message. Returns "success" or the
     * exception message.
     */
    public static String resolve(String bizAppId, String personalGitRepository, String gitBranch, String gitRootpath, List<String> resolveFile) {
        String projectURL = personalGitRepository + File.separator + ".git";
        Map<String, String> filePathMap = new HashMap<>();
        Git git = null;
        Repository repository = null;
        try {
            String checkProjectURL = AppUtils.checkFilePath(projectURL);
            logger.info("push{projectURL:" + projectURL + ";checkProjectURL:" + checkProjectURL + "}");
            git = Git.open(new File(checkProjectURL));
            Set<String> scriptSet = new HashSet<>();
            Set<String> pageSet = new HashSet<>();
            for (String filePath : resolveFile) {
                // Keyed by base name, so when two paths share a base name the later one wins. For
                // example, "app/meta/order.ks" maps "order.ks" to that full path.
                String[] spl = filePath.split("/");
                String fileName = spl[spl.length - 1];
                filePathMap.put(fileName, filePath);
                // The "ks" test runs first, so a name matching both tests counts as a script. The
                // number is the text before the first dot: "order.form.dym" gives "order".
                if (fileName.endsWith("ks")) {
                    String scriptName = fileName.split("\\.")[0];
                    scriptSet.add(scriptName);
                } else if (fileName.contains("dym")) {
                    String pageName = fileName.split("\\.")[0];
                    pageSet.add(pageName);
                }
            }
            QFilter qFilter = new QFilter("txt_scriptnumber", "in", scriptSet);
            DynamicObject[] dym = BusinessDataServiceHelper.load("ide_pluginscript", "id", new QFilter[]{qFilter});
            String[] scriptIds = new String[dym.length];
            for (int i = 0; i < dym.length; i++) {
                scriptIds[i] = dym[i].getString("id");
            }
            List<DeployFile> deployFileList = MetadataDao.getScriptDeployFile(scriptIds);
            List<String> fileNames = new ArrayList<>(deployFileList.size());
            for (DeployFile df : deployFileList) {
                String fileName = df.getFileName();
                String fileContent = df.getFileContent();
                // The target directory is derived per file by GitOperationUtil from the personal
                // repository, the app id and the root path.
                String metaDataGitRepository = GitOperationUtil.getMetadataGitRepository(personalGitRepository, bizAppId, gitRootpath);
                saveFile(fileName, fileContent, metaDataGitRepository);
                fileNames.add(fileName);
                logger.info(PUSHSAVEFILE + fileName + METADATAGITREPOSITORY + metaDataGitRepository + "}");
            }
            qFilter = new QFilter("number", "in", pageSet);
            dym = BusinessDataServiceHelper.load("bos_formmeta", "ID,bizappid", new QFilter[]{qFilter});
            String[] pageIds = new String[dym.length];
            for (int i = 0; i < dym.length; i++) {
                pageIds[i] = dym[i].getString("id");
            }
            for (String pageId : pageIds) {
                List<DeployFile> list = MetadataDao.getFormDeployFile(pageId);
                for (int i = 0; i < list.size(); i++) {
                    String fileName = list.get(i).getFileName();
                    // Files that GitOperationUtil reports as ignored are neither written nor
                    // committed.
                    if (!GitOperationUtil.isIgnoreFile(fileName)) {
                        String fileContent = list.get(i).getFileContent();
                        String metaDataGitRepository = GitOperationUtil.getMetadataGitRepository(personalGitRepository, bizAppId, gitRootpath);
                        saveFile(fileName, fileContent, metaDataGitRepository);
                        fileNames.add(fileName);
                        logger.info(PUSHSAVEFILE + fileName + METADATAGITREPOSITORY + metaDataGitRepository + "}");
                    }
                }
            }
            if (!fileNames.isEmpty()) {
                AddCommand addCmd = git.add();
                CommitCommand commitCmd = git.commit();
                for (String addfileName : fileNames) {
                    // The stage pattern is the original conflict path looked up by the deploy
                    // file's name, so regenerated file names must equal the base names passed in
                    // resolveFile.
                    String filePath = filePathMap.get(addfileName);
                    addCmd.addFilepattern(filePath);
                }
                addCmd.call();
                commitCmd.setMessage(ResManager.loadKDString("以文件比较结果自动处理文件冲突", "GITCodeHostingServiceImpl_3", BOS_DEVPORTAL_BUSINESS, new Object[0])).call();
            }
        } catch (Exception e) {
            logger.info("提交失败:" + e.getMessage());
            return e.getMessage();
        } finally {
            if (git != null) {
                git.close();
            }
            if (repository != null) {
                repository.close();
            }
        }
        return "success";
    }

    /**
     * Pushes with the repository's configured remote and refspecs. The first ref update whose
     * status is neither OK nor UP_TO_DATE is returned, as "STATUS: message" or just the status
     * name when there is no message. Otherwise the result is "success", or the exception message
     * if the push throws.
     */
    public static String push(String bizAppId, String personalGitRepository, String gitBranch, String gitRootpath, String userName, String passWord, Set<String> pushFile) {
        String projectURL = personalGitRepository + File.separator + ".git";
        Git git = null;
        Repository repository = null;
        try {
            String checkProjectURL = AppUtils.checkFilePath(projectURL);
            logger.info("push{projectURL:" + projectURL + ";checkProjectURL:" + checkProjectURL + "}");
            git = Git.open(new File(checkProjectURL));
            PushCommand push = git.push();
            push.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, passWord));
            for (PushResult pushResult : push.call()) {
                for (RemoteRefUpdate update : pushResult.getRemoteUpdates()) {
                    if (update.getStatus() != RemoteRefUpdate.Status.OK && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
                        return update.getMessage() == null ? update.getStatus().name() : update.getStatus() + ": " + update.getMessage();
                    }
                }
            }
        } catch (Exception e) {
            logger.info("推送失败:" + e.getMessage());
            return e.getMessage();
        } finally {
            if (git != null) {
                git.close();
            }
            if (repository != null) {
                repository.close();
            }
        }
        return "success";
    }

    /**
     * Pulls first, so the commit and push sit on top of the remote state, then delegates to
     * commit, which opens its own handle on the same directory. Any commit result other than
     * "success", including "nochange", is returned without pushing. A full success returns
     * "success_commitandpush", which differs from push's "success".
     */
    public static String commitAndPush(String personalGitRepository, String userName, String passWord, String annotation, List<String> fileNames) {
        String projectURL = personalGitRepository + File.separator + ".git";
        Git git = null;
        try {
            String checkProjectURL = AppUtils.checkFilePath(projectURL);
            git = Git.open(new File(checkProjectURL));
            PullCommand pull = git.pull();
            pull.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, passWord));
            pull.call();
            String commitResult = commit(personalGitRepository, annotation, fileNames, userName);
            if (!SUCCESS.equals(commitResult)) {
                return commitResult;
            }
            PushCommand push = git.push();
            push.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, passWord));
            for (PushResult pushResult : push.call()) {
                for (RemoteRefUpdate update : pushResult.getRemoteUpdates()) {
                    if (update.getStatus() != RemoteRefUpdate.Status.OK && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
                        return update.getMessage() == null ? update.getStatus().name() : update.getStatus() + ": " + update.getMessage();
                    }
                }
            }
        } catch (Exception e) {
            logger.info("提交并推送失败:" + e.getMessage());
            return e.getMessage();
        } finally {
            if (git != null) {
                git.close();
            }
        }
        return "success_commitandpush";
    }

    /**
     * Discards the local copy through AppUtils.deleteKd and re-clones every branch into the same
     * path. Result strings: "success", NOPERMISSION on auth failure, "deletefilefail" when
     * leftover files block the clone, or a localized failure message carrying the exception text.
     */
    public static String revertRepository(String gitUrl, String gitRepository, String userName, String passWord) {
        String checkGitRepository = AppUtils.checkFilePath(gitRepository);
        try {
            logger.info("revertRepository{gitUrl:" + gitUrl + ";gitRepository:" + gitRepository + ";checkGitRepository:" + checkGitRepository + "}");
            AppUtils.deleteKd(new File(checkGitRepository));
            CloneCommand cloneCommand = Git.cloneRepository();
            cloneCommand.setURI(gitUrl);
            cloneCommand.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, passWord));
            cloneCommand.setDirectory(new File(checkGitRepository)).setCloneAllBranches(true).call();
            return "success";
        } catch (Exception e) {
            if (e.getMessage().contains(AUTHFAIL) || e.getMessage().contains(NOTAUTHORIZED)) {
                logger.info(buildErrorInfo(userName, passWord));
                return NOPERMISSION;
            } else if (e.getMessage().contains("already exists and is not an empty directory")) {
                logger.info("文件没有删除成功，请手工删除这个文件夹再试：" + checkGitRepository);
                return "deletefilefail";
            }
            logger.info("还原git本地仓库失败：" + e.getMessage());
            return String.format(ResManager.loadKDString("还原git本地仓库失败：%s", "GITCodeHostingServiceImpl_7", BOS_DEVPORTAL_BUSINESS, new Object[0]), e.getMessage());
        }
    }

    /**
     * Reads a file from the working tree on disk, not from Git history, and decodes it as UTF-8.
     * Returns "nofile" when the file cannot be opened as missing, or the exception message on any
     * other failure.
     */
    public static String readFromRepository(String metadataGitRepository, String fileName) {
        byte[] filecontent = null;
        String filePath = metadataGitRepository + File.separator + fileName;
        logger.info("filePath is :" + filePath);
        File file = new File(filePath);
        try (FileInputStream in = new FileInputStream(file)) {
            // The buffer is sized from file.length() cast to int, so the whole file is read into a
            // single array.
            filecontent = new byte[(int) file.length()];
            String content = "";
            // The first pass fills the buffer and decodes it. The next call returns 0 at end of
            // file and ends the loop. An empty file gives a zero-length buffer, so the loop never
            // runs and "" is returned.
            while (in.readNBytes(filecontent, 0, filecontent.length) > 0) {
                content = new String(filecontent, StandardCharsets.UTF_8);
            }
            return content;
        } catch (FileNotFoundException e) {
            return "nofile";
        } catch (Exception e) {
            return e.getMessage();
        }
    }


    /**
     * Ensures a temporary working copy exists, cloning it when the directory or its .git folder is
     * missing, then pulls into it. A clone result other than "success" is thrown as
     * KDBizException. Pull and open exceptions propagate to the caller.
     */
    public static void pull(String gitUrl, String tempGitRepository, String gitBranch, String gitRootpath, String userName, String passWord) throws IOException, GitAPIException {
        String checkTempGitRepository = AppUtils.checkFilePath(tempGitRepository);
        File file = new File(checkTempGitRepository);
        String projectURL = checkTempGitRepository + File.separator + ".git";
        File gitFile = new File(projectURL);
        if (!file.exists() || !gitFile.exists()) {
            String cloneResult = cloneRepository(gitUrl, checkTempGitRepository, gitBranch, gitRootpath, userName, passWord);
            if (!SUCCESS.equals(cloneResult)) {
                throw new KDBizException(cloneResult);
            }
        }
        logger.info("pull{gitUrl:" + gitUrl + ";tempGirRepository:" + tempGitRepository + ";checkTempGirRepository:" + checkTempGitRepository + ";projectURL:" + projectURL + ";gitFile:" + gitFile + "}");
        Git git = null;
        try {
            git = Git.open(gitFile);
            PullCommand pull = git.pull();
            pull.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, passWord));
            pull.call();
        } finally {
            if (git != null) {
                git.close();
            }
        }
    }

    /**
     * Reads the committed version of fileName from the HEAD commit's tree, so uncommitted edits
     * are ignored. fileName is a path relative to the repository root. Returns "nofile" when the
     * path is absent from that tree, or a localized error message carrying the exception text on
     * other failures.
     */
    public static String readFormGitUrl1(String gitRepository, String userName, String passWord, String fileName) {
        String fileContent = null;
        Repository repository = null;
        Git git = null;
        RevWalk walk = null;
        try {
            String checkGitRepository = AppUtils.checkFilePath(gitRepository);
            git = Git.open(new File(checkGitRepository));
            repository = git.getRepository();
            walk = new RevWalk(repository);
            ObjectId objId = repository.resolve("HEAD");
            RevCommit revCommit = walk.parseCommit(objId);
            if (revCommit == null) {
                return "nofile";
            }
            RevTree revTree = revCommit.getTree();
            TreeWalk treeWalk = TreeWalk.forPath(repository, fileName, revTree);
            if (treeWalk == null) {
                return "nofile";
            }
            // TreeWalk.forPath positions the walk on the requested entry, and index 0 is the
            // single tree it walks.
            ObjectId blobId = treeWalk.getObjectId(0);
            ObjectLoader loader = repository.open(blobId);
            byte[] bytes = loader.getBytes();
            if (bytes != null) {
                fileContent = new String(bytes, StandardCharsets.UTF_8);
            }
        } catch (FileNotFoundException e) {
            return NOFILE;
        } catch (Exception e) {
            logger.info("读取git远程文件出错：" + e.getMessage());
            return String.format(ResManager.loadKDString("读取git远程文件出错：%s", "GITCodeHostingServiceImpl_8", BOS_DEVPORTAL_BUSINESS, new Object[0]), e.getMessage());
        } finally {
            if (repository != null) {
                repository.close();
            }
            if (git != null) {
                git.close();
            }
            if (walk != null) {
                walk.close();
            }
        }
        return fileContent;
    }

    /**
     * Despite its name, this delegates to the on-disk reader and does not look at Git history.
     */
    public static String readFormGitUrl(String metadataGitRepository, String fileName) {
        return readFromRepository(metadataGitRepository, fileName);
    }

    /**
     * Checks out the path from the index, which overwrites uncommitted working-tree edits to that
     * file. Errors are logged and not rethrown, so callers cannot tell whether the revert
     * happened.
     */
    public static void revertFile(String personalGitRepository, String filePath) {
        String projectURL = personalGitRepository + File.separator + ".git";
        Git git = null;
        try {
            String checkProjectURL = AppUtils.checkFilePath(projectURL);
            git = Git.open(new File(checkProjectURL));
            git.checkout().addPath(filePath).call();
        } catch (IOException e) {
            logger.info(IOEXCEPTION + e.getMessage());
        } catch (RefAlreadyExistsException e) {
            logger.info("RefAlreadyExistsException" + e.getMessage());
        } catch (RefNotFoundException e) {
            logger.info("RefNotFoundException" + e.getMessage());
        } catch (InvalidRefNameException e) {
            logger.info("InvalidRefNameException" + e.getMessage());
        } catch (CheckoutConflictException e) {
            logger.info("CheckoutConflictException" + e.getMessage());
        } catch (GitAPIException e) {
            logger.info(GITAPIEXCEPTION + e.getMessage());
        } finally {
            if (git != null) {
                git.close();
            }
        }
    }

    /**
     * Same behavior as the single-path overload, applied to every listed path in one checkout.
     */
    public static void revertFile(String personalGitRepository, List<String> filePath) {
        String projectURL = personalGitRepository + File.separator + ".git";
        Git git = null;
        try {
            String checkProjectURL = AppUtils.checkFilePath(projectURL);
            git = Git.open(new File(checkProjectURL));
            git.checkout().addPaths(filePath).call();
        } catch (IOException e) {
            logger.info(IOEXCEPTION + e.getMessage());
        } catch (RefAlreadyExistsException e) {
            logger.info("RefAlreadyExistsException" + e.getMessage());
        } catch (RefNotFoundException e) {
            logger.info("RefNotFoundException" + e.getMessage());
        } catch (InvalidRefNameException e) {
            logger.info("InvalidRefNameException" + e.getMessage());
        } catch (CheckoutConflictException e) {
            logger.info("CheckoutConflictException" + e.getMessage());
        } catch (GitAPIException e) {
            logger.info(GITAPIEXCEPTION + e.getMessage());
        } finally {
            if (git != null) {
                git.close();
            }
        }
    }

    /**
     * Hard-resets the index and working tree to the newest commit reachable from HEAD, which
     * discards every uncommitted change in the repository. A repository with no commits raises
     * NoHeadException, which is only logged.
     */
    public static void revertPersonalRepository(String personalGitRepository) {
        String projectURL = personalGitRepository + File.separator + ".git";
        Git git = null;
        Repository repository = null;
        RevWalk walk = null;
        try {
            String checkProjectURL = AppUtils.checkFilePath(projectURL);
            git = Git.open(new File(checkProjectURL));
            repository = git.getRepository();
            Iterable<RevCommit> logResult = git.log().setMaxCount(1).call();
            RevCommit commit = logResult.iterator().next();
            String commitId = commit.getName();
            walk = new RevWalk(repository);
            // Re-resolving and parsing the commit gives back the same id that the log returned.
            // The reset then targets that id.
            ObjectId objId = repository.resolve(commitId);
            RevCommit revCommit = walk.parseCommit(objId);
            git.reset().setMode(ResetCommand.ResetType.HARD).setRef(revCommit.getName()).call();
        } catch (NoHeadException e) {
            logger.info("NoHeadException" + e.getMessage());
        } catch (GitAPIException e) {
            logger.info(GITAPIEXCEPTION + e.getMessage());
        } catch (IOException e) {
            logger.info(IOEXCEPTION + e.getMessage());
        } finally {
            if (git != null) {
                git.close();
            }
            if (repository != null) {
                repository.close();
            }
            if (walk != null) {
                walk.close();
            }
        }
    }

    /**
     * Pulls into an existing personal working copy with no clone fallback. A missing repository or
     * a failed pull propagates as an exception.
     */
    public static void pull(String personalGitRepository, String gitBranch, String gitRootpath, String userName, String passWord) throws IOException, GitAPIException {
        String projectURL = personalGitRepository + File.separator + ".git";
        Git git = null;
        try {
            String checkProjectURL = AppUtils.checkFilePath(projectURL);
            git = Git.open(new File(checkProjectURL));
            PullCommand pull = git.pull();
            pull.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, passWord));
            pull.call();
        } finally {
            if (git != null) {
                git.close();
            }
        }
    }

    /**
     * Writes content as UTF-8 to exportPath/fileName, creating missing parent directories. Any
     * existing file is deleted and recreated first. If that step fails, the IOException is
     * recorded through AppUtils.addLog and rethrown as KDBizException.
     */
    public static void saveFile(String fileName, String content, String exportPath) {
        String checkGitRepository = AppUtils.checkFilePath(exportPath + File.separator + fileName);
        try {
            String checkExportPath = AppUtils.checkFilePath(exportPath);
            File fileAbovePath = new File(checkExportPath);
            if (!fileAbovePath.exists()) {
                fileAbovePath.mkdirs();
            }
            File jsFile = new File(checkGitRepository);
            boolean isSuccess = false;
            // createNewFile returns false for an existing file, hence the delete first. If the
            // delete fails, isSuccess stays false and the "cannot overwrite" exception below is
            // thrown.
            if (jsFile.exists()) {
                boolean isDelete = jsFile.delete();
                if (isDelete) {
                    isSuccess = jsFile.createNewFile();
                }
            } else {
                isSuccess = jsFile.createNewFile();
            }
            if (isSuccess) {
                Path path = Paths.get(checkGitRepository);
                try (OutputStream outputStream = Files.newOutputStream(path);
                        OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
                    writer.write(content);
                }
            } else {
                throw new IOException(String.format(ResManager.loadKDString("文件无法覆盖：%s", "GITCodeHostingServiceImpl_10", BOS_DEVPORTAL_BUSINESS, new Object[0]), checkGitRepository));
            }
        } catch (IOException e) {
            AppUtils.addLog("git", "saveFile", String.format(ResManager.loadKDString("生成文件失败：%1$s %2$s", "GITCodeHostingServiceImpl_9", BOS_DEVPORTAL_BUSINESS, new Object[0]), exportPath, e.getMessage()));
            throw new KDBizException(e.getMessage());
        }
    }
}
