/*
 * Prepares Git UI and paths: showDiff only fills a FormShowParameter for the modal diff form, and
 * the caller opens it; getMetadataRootPath hands the root path to GitOperationUtil.
 */
package kd.bos.devportal.git;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.business.git.GitDiffContext;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class GitUtil {

    private GitUtil() {
    }

    /**
     * 元数据根目录路径：统一使用文件分隔符并以文件分隔符开头，空路径为""
     *
     * @param gitRootPath 仓库根路径
     * @return {@link String}
     */
    public static String getMetadataRootPath(String gitRootPath) {
        // 个人仓库为空时即为元数据根目录的相对路径
        return GitOperationUtil.getMetadataGitRepository("", null, gitRootPath);
    }

    /**
     * 填充差异比较界面的参数（由调用方打开）；差异界面保存后返回true
     *
     * @param diffContext 比较上下文
     * @param parameter   界面参数
     */
    public static void showDiff(GitDiffContext diffContext, FormShowParameter parameter) {
        parameter.setFormId("bos_devp_gitdiff");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The context travels as a JSON string under diffContext, so the diff form must
        // deserialize it back into a GitDiffContext.
        parameter.setCustomParam("diffContext", SerializationUtils.toJsonString(diffContext));
    }
}
