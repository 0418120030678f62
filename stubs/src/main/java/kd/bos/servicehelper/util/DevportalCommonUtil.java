/* Stand-in of the platform host: the portal's common settings, set by the host (blank when not set). */
package kd.bos.servicehelper.util;

public class DevportalCommonUtil {
    private static String gitCommonRemoteUrl;

    public static String getGitCommonRemoteUrl() {
        return gitCommonRemoteUrl;
    }

    /** Host side: sets the common remote url of Git. */
    public static void setGitCommonRemoteUrl(String url) {
        gitCommonRemoteUrl = url;
    }
}
