package kd.bos.devportal.business.hosting;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;

public class GitOperationUtil {
    private GitOperationUtil() {
    }

    /** The local repository of one user: a folder named by the user inside the configured repository folder. */
    public static String getPersonalGitRepository(String gitRepository, String userName) {
        return gitRepository + File.separator + userName;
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

    /** The deploy files of a page that are kept in the repository. */
    public static List<DeployFile> filterPageDeployFiles(String formId) {
        return withoutIgnored(MetadataDao.getFormDeployFile(formId));
    }

    /** The deploy files of an app (menus, function groups) that are kept in the repository. */
    public static List<DeployFile> filterAppDeployFiles(String bizAppId) {
        return withoutIgnored(AppMetaServiceHelper.getAppDeployFile(bizAppId));
    }

    /** One deploy file a rule of the type (botp_cr, botp_wb, botp_bur). */
    public static List<DeployFile> getBotpDeployFiles(String type, JSONArray ruleIds) {
        List<DeployFile> files = new ArrayList<>();
        for (int i = 0; i < ruleIds.size(); i++) {
            files.addAll(MetadataDao.getBotpDeployFile(type, ruleIds.getString(i)));
        }
        return files;
    }

    /** Collects the files under the folder whose path lies in the metadata root path. */
    public static void getMetaFiles(File dir, List<File> files, String metadataRootPath) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                getMetaFiles(child, files, metadataRootPath);
            } else if (child.getPath().replace('\\', '/').contains(metadataRootPath)) {
                files.add(child);
            }
        }
    }

    public static String getContent(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The remote's branches; a remote that can't be read fails with a GitAPIException, never a null list. */
    public static List<String> getBranchs(String gitUrl, String userName, String passWord) throws GitAPIException {
        List<String> branchs = GITCodeHostingServiceImpl.getBranchs(gitUrl, userName, passWord);
        if (branchs == null) {
            throw new InvalidRemoteException(gitUrl);
        }
        return branchs;
    }

    public static void saveFile(String fileName, String content, String exportPath) {
        GITCodeHostingServiceImpl.saveFile(fileName, content, exportPath);
    }

    private static List<DeployFile> withoutIgnored(List<DeployFile> files) {
        return files.stream().filter(f -> !isIgnoreFile(f.getFileName())).collect(Collectors.toList());
    }
}
