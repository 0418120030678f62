package kd.bos.devportal.business.hosting;

import java.io.File;

import kd.bos.dataentity.utils.StringUtils;

public class GitOperationUtil {
    private GitOperationUtil() {
    }

    /** The metadata folder of the app inside the personal repository: the root path with one leading separator. */
    public static String getMetadataGitRepository(String personalGitRepository, String bizAppId, String gitRootPath) {
        if (StringUtils.isBlank(gitRootPath)) {
            return personalGitRepository;
        }
        String rootPath = gitRootPath.replace("\\", File.separator).replace("/", File.separator);
        return personalGitRepository + (rootPath.startsWith(File.separator) ? rootPath : File.separator + rootPath);
    }

    /** Deploy files without a name are not kept in the repository. */
    public static boolean isIgnoreFile(String fileName) {
        return StringUtils.isBlank(fileName);
    }
}
