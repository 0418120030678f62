package kd.bos.devportal.business.git;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.deploy.DeployFile;

/**
 * Sets needCommit: whether a deploy file of the resource differs from its last commit in the personal repository
 * (or has none).
 */
public class GitCommitValidatorHandler implements GitHandler {

    @Override
    public void handler(GitContext context, AbstractFormPlugin plugin) {
        boolean needCommit = false;
        for (DeployFile file : GitSaveFileHandler.getDeployFiles(context, plugin)) {
            String lastCommit = GitOperationUtils.getLastCommitFile(context.getPersonalGitRepository(),
                    context.getGitRootPath(), file.getFileName());
            if (!file.getFileContent().equals(lastCommit)) {
                needCommit = true;
                break;
            }
        }
        context.setNeedCommit(needCommit);
    }
}
