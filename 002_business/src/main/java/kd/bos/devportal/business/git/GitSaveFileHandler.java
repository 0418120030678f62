/*
 * Copies a resource's current deploy files out of the metadata store into the app's metadata
 * folder inside the user's personal repository. getMetadataGitRepository turns the context's
 * personal repository, app id and root path into that folder. getDeployFiles picks the files by
 * the context's type and drops nameless ones; handler then saves each file into the folder.
 * getAppFileStatus looks in the same folder, so both methods agree on where files live.
 */
package kd.bos.devportal.business.git;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * Writes the current deploy files of the resource into the metadata folder of the personal repository (no commit).
 */
public class GitSaveFileHandler implements GitHandler {

    @Override
    public void handler(GitContext context, AbstractFormPlugin plugin) {
        // Resolved once before the loop, so every file of the resource lands in the same folder.
        String metadataGitRepository = getMetadataGitRepository(context);
        for (DeployFile file : getDeployFiles(context, plugin)) {
            // Only the folder is passed, and the file keeps its own name; recording the change
            // still needs a separate commit, as GitHandlerTest does after calling handler.
            GitOperationUtil.saveFile(file.getFileName(), file.getFileContent(), metadataGitRepository);
        }
    }

    /** Whether the app's own file ("<app number>.app") is in the metadata folder of the personal repository. */
    public boolean getAppFileStatus(GitContext context) {
        String appNumber = BizAppServiceHelp.getAppNumByAppId(context.getBizAppId());
        // The name is the app number plus ".app": for number demo this checks "<folder>/demo.app".
        return new File(getMetadataGitRepository(context), appNumber + ".app").exists();
    }

    /**
     * Package-private. Both methods here resolve the folder through it, so a change to the
     * root-path rule reaches both.
     */
    static String getMetadataGitRepository(GitContext context) {
        return GitOperationUtil.getMetadataGitRepository(context.getPersonalGitRepository(), context.getBizAppId(),
                context.getGitRootPath());
    }

    /** The deploy files that the repository keeps of the resource; an app's include its pages and scripts. */
    static List<DeployFile> getDeployFiles(GitContext context, AbstractFormPlugin plugin) {
        String id = context.getId();
        List<DeployFile> files = new ArrayList<>();
        // A type not listed falls to default and yields an empty list, so handler then writes
        // nothing.
        switch (context.getType()) {
            case "page":
                files.addAll(MetadataDao.getFormDeployFile(id));
                break;
            case "script":
                files.addAll(MetadataDao.getScriptDeployFile(new String[]{id}));
                break;
            case "cloud":
                files.addAll(MetadataDao.getCloudDeployFile(id));
                break;
            case "app":
                files.addAll(MetadataDao.getAppDeployFile(id));
                break;
            case GitOperateHandler.BOTP_ConvertRule:
            case GitOperateHandler.BOTP_WriteBackRule:
            case GitOperateHandler.BOTP_BalanceUpdateRule:
                // The rule ids come from the plugin's page cache, not the context. The caller must
                // first put a JSON array under "ruleIds", as the test does with ["CR1"].
                JSONArray ruleIds = (JSONArray) JSONArray.parse(plugin.getPageCache().get("ruleIds"));
                files.addAll(GitOperationUtil.getBotpDeployFiles(context.getType(), ruleIds));
                break;
            default:
                break;
        }
        // Filtering happens after all cases, so nameless files of every type are dropped here.
        return files.stream().filter(f -> !GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());
    }
}
