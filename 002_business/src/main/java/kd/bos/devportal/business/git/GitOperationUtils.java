/*
 * Wraps the JGit calls the git handlers need: pulling into a local repository, cloning through the
 * hosting service, and reading HEAD of the personal repository. Pull and clone report back in
 * string-keyed maps with a localized info line instead of throwing, and the HEAD readers return
 * null on any IO failure. openPersonal turns a working-directory path into its .git folder, so
 * both getCommitId and getLastCommitFile expect a clone made there.
 */
package kd.bos.devportal.business.git;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.hosting.GITCodeHostingServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.TrackingRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.TreeWalk;

public class GitOperationUtils {
    private static final Log log = LogFactory.getLog(GitOperationUtils.class);
    private static final String BOS_DEVPORTAL_BUSINESS = "bos-devportal-business";

    private GitOperationUtils() {
    }

    /**
     * Pulls the remote "origin" into the local repository with the context's git login. The result holds
     * "pullResult" (null when the pull failed), "errMsg" (blank on success) and "pullInfo".
     */
    public static Map<String, Object> pull(GitContext context, String gitDirPath) {
        Map<String, Object> result = new HashMap<>();
        // gitDirPath names the repository folder that is opened, not a working directory.
        try (Git git = new Git(GitRepositoryHelper.openRepository(new File(gitDirPath)))) {
            // The remote is fixed to origin; which branch merges is left to the repository's own
            // configuration.
            PullResult pullResult = git.pull().setRemote("origin")
                    .setCredentialsProvider(new UsernamePasswordCredentialsProvider(context.getUserName(), context.getPassWord()))
                    .call();
            result.put("pullResult", pullResult);
            result.put("errMsg", "");
            // pullInfo names the pull URL from the context and the branch that is checked out
            // locally.
            result.put("pullInfo", String.format(ResManager.loadKDString("从 %1$s 拉取分支 %2$s。", "GitOperationUtils_0",
                    BOS_DEVPORTAL_BUSINESS, new Object[0]), context.getGitPullUrl(), git.getRepository().getBranch()));
        } catch (GitAPIException | IOException e) {
            log.error(e);
            // String.valueOf turns a null message into "null", so the contains checks below cannot
            // throw.
            String message = String.valueOf(e.getMessage());
            // Messages containing "Auth fail" or "not authorized" become the localized
            // no-permission text; any other message is passed on as it is.
            result.put("errMsg", message.contains("Auth fail") || message.contains("not authorized")
                    ? ResManager.loadKDString("没有远程仓库的权限，请确认后重试。", "GitOperateHandler_1", BOS_DEVPORTAL_BUSINESS, new Object[0])
                    : message);
        }
        // After a failure, pullResult and pullInfo are absent, so reading pullResult gives null.
        return result;
    }

    /** Clones the remote into the personal repository: "status" ("success", "noPermission" or a message), "cloneInfo". */
    public static Map<String, Object> cloneRepository(GitContext context) {
        Map<String, Object> result = new HashMap<>();
        String status = GITCodeHostingServiceImpl.cloneRepository(context.getGitPullUrl(), context.getPersonalGitRepository(),
                context.getGitBranch(), context.getGitRootPath(), context.getUserName(), context.getPassWord());
        result.put("status", status);
        // cloneInfo is set whatever the status, so callers must check status before showing it.
        result.put("cloneInfo", String.format(ResManager.loadKDString("已将 %1$s 克隆到 %2$s。", "GitOperationUtils_1",
                BOS_DEVPORTAL_BUSINESS, new Object[0]), context.getGitPullUrl(), context.getPersonalGitRepository()));
        return result;
    }

    /** The refs that the pull updated and how it merged, one a line; "" for no pull. */
    public static String getPullResult(PullResult pullResult) {
        if (pullResult == null) {
            return "";
        }
        StringBuilder detail = new StringBuilder();
        if (pullResult.getFetchResult() != null) {
            for (TrackingRefUpdate update : pullResult.getFetchResult().getTrackingRefUpdates()) {
                // Each fetched ref becomes one line, for example "refs/remotes/origin/master:
                // FAST_FORWARD"; the merge status follows as the last line.
                detail.append(update.getLocalName()).append(": ").append(update.getResult()).append('\n');
            }
        }
        MergeResult mergeResult = pullResult.getMergeResult();
        if (mergeResult != null) {
            detail.append(mergeResult.getMergeStatus());
        }
        // trim removes the last newline when there was no merge result, so a pull with neither
        // part gives "".
        return detail.toString().trim();
    }

    /** The id of the commit at HEAD of the personal repository, or null. */
    public static String getCommitId(String personalGitRepository) {
        try (Repository repository = openPersonal(personalGitRepository)) {
            ObjectId head = repository.resolve(Constants.HEAD);
            // resolve gives null when HEAD points at nothing, as in a repository with no commit
            // yet.
            return head == null ? null : head.getName();
        } catch (IOException e) {
            log.error(e);
            return null;
        }
    }

    /** The text of the file as last committed (at HEAD) under the metadata root path, or null. */
    public static String getLastCommitFile(String personalGitRepository, String metadataRootPath, String fileName) {
        // Git tree paths use forward slashes and no leading slash. For example, "\meta\bos"
        // becomes "/meta/bos", then "meta/bos", so the path is "meta/bos/" plus the file name.
        String root = StringUtils.isBlank(metadataRootPath) ? "" : metadataRootPath.replace('\\', '/').replaceAll("^/+", "");
        String path = root.isEmpty() ? fileName : root + "/" + fileName;
        try (Repository repository = openPersonal(personalGitRepository); RevWalk walk = new RevWalk(repository)) {
            ObjectId head = repository.resolve(Constants.HEAD);
            if (head == null) {
                return null;
            }
            // forPath gives null when the path is not in HEAD's tree, so a file never committed
            // reads as null.
            try (TreeWalk treeWalk = TreeWalk.forPath(repository, path, walk.parseCommit(head).getTree())) {
                // The blob is decoded as UTF-8 and compared as text with the deploy file's
                // content; null always counts as a difference there.
                return treeWalk == null ? null
                        : new String(repository.open(treeWalk.getObjectId(0)).getBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            log.error(e);
            return null;
        }
    }

    private static Repository openPersonal(String personalGitRepository) throws IOException {
        // The path is the working directory, so .git is added to reach the repository folder.
        return GitRepositoryHelper.openRepository(new File(personalGitRepository + File.separator + ".git"));
    }
}
