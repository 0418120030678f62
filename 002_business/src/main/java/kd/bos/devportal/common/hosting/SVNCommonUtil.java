package kd.bos.devportal.common.hosting;

import java.io.OutputStream;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * The svn client calls behind the svn operations: a client signed in with a user name and password, info, existence,
 * file content, lock and unlock of files on the repository (http(s), svn and file URLs).
 */
public class SVNCommonUtil {
    private static final Log logger = LogFactory.getLog(SVNCommonUtil.class);

    static {
        DAVRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        FSRepositoryFactory.setup();
    }

    private SVNCommonUtil() {
    }

    /** A client that works on the repository as this user. */
    public static SVNClientManager authSvn(String svnUrl, String userName, String passWord) {
        return SVNClientManager.newInstance(null, BasicAuthenticationManager.newInstance(userName, passWord.toCharArray()));
    }

    /** The info of the file at HEAD, or null when it can't be had. */
    public static SVNInfo doInfo(SVNClientManager clientManager, SVNURL url) {
        try {
            return clientManager.getWCClient().doInfo(url, SVNRevision.HEAD, SVNRevision.HEAD);
        } catch (SVNException e) {
            logger.error(e.getMessage());
            return null;
        }
    }

    /** Whether the path is on the repository at HEAD; false too when the repository can't be reached. */
    public static boolean isURLExist(SVNURL url, String userName, String passWord) {
        if (url == null) {
            return false;
        }
        SVNClientManager clientManager = authSvn(url.toString(), userName, passWord);
        try {
            SVNRepository repository = clientManager.createRepository(url, true);
            return repository.checkPath("", -1) != SVNNodeKind.NONE;
        } catch (SVNException e) {
            logger.error(e.getMessage());
            return false;
        } finally {
            clientManager.dispose();
        }
    }

    /** Writes the file's content at the revision (HEAD when null) to the output. */
    public static void doGetFileContent(SVNClientManager clientManager, SVNRevision revision, String fileUrl,
        OutputStream output) {
        try {
            clientManager.getWCClient().doGetFileContents(SVNURL.parseURIEncoded(fileUrl), SVNRevision.HEAD,
                revision == null ? SVNRevision.HEAD : revision, true, output);
        } catch (SVNException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** Locks the files for the client's user; steal takes over another user's lock. */
    public static void lockSvn(SVNClientManager clientManager, SVNURL[] urls, boolean steal, String message)
        throws SVNException {
        clientManager.getWCClient().doLock(urls, steal, message);
    }

    /** Unlocks the files; breakLock also removes another user's lock. */
    public static void doUnLock(SVNClientManager clientManager, SVNURL[] urls, boolean breakLock) throws SVNException {
        clientManager.getWCClient().doUnlock(urls, breakLock);
    }
}
