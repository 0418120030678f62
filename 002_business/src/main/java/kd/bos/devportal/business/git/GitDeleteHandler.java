/*
 * Deletes each deploy file of the resource from the metadata repository folder, then commits those
 * file names in the personal repository with the user as author. The commit result is one of three
 * outcomes: success, nochange, or an error text. Each outcome gets its own notification, and only
 * an error clears deleteResult.
 */
package kd.bos.devportal.business.git;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.business.hosting.GITCodeHostingServiceImpl;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.deploy.DeployFile;

/**
 * Removes the resource's files from the personal repository and commits the removal; pushing it is left to the push
 * form. deleteResult tells the caller whether that went wrong.
 */
public class GitDeleteHandler implements GitHandler {
    private static final String BOS_DEVPORTAL_BUSINESS = "bos-devportal-business";

    @Override
    public void handler(GitContext context, AbstractFormPlugin plugin) {
        // Files are deleted under this folder, but the commit is made in the personal repository
        // with the same relative names.
        String metadataGitRepository = GitSaveFileHandler.getMetadataGitRepository(context);
        List<String> fileNames = new ArrayList<>();
        for (DeployFile file : GitSaveFileHandler.getDeployFiles(context, plugin)) {
            // The boolean from delete is not checked, so a file that is already gone is still
            // listed and committed.
            new File(metadataGitRepository, file.getFileName()).delete();
            fileNames.add(file.getFileName());
        }
        // The message lists every name, for example "删除 a.dym, b.dym".
        String message = String.format(ResManager.loadKDString("删除 %s", "GitDeleteHandler_0", BOS_DEVPORTAL_BUSINESS,
                new Object[0]), String.join(", ", fileNames));
        String result = GITCodeHostingServiceImpl.commit(context.getPersonalGitRepository(), message, fileNames,
                context.getUserName());
        if ("success".equals(result)) {
            plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("已从本地仓库删除并提交：%s",
                    "GitDeleteHandler_1", BOS_DEVPORTAL_BUSINESS, new Object[0]), String.join(", ", fileNames)));
        } else if ("nochange".equals(result)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("本地仓库没有该文件资源，无需删除。",
                    "GitDeleteHandler_2", BOS_DEVPORTAL_BUSINESS, new Object[0]));
        } else {
            // Success and nochange leave deleteResult at its default of true.
            context.setDeleteResult(false);
            plugin.getView().showErrorNotification(result);
        }
    }
}
