/*
 * Exercises the SVN operations of the developer portal against a local file repository seeded with
 * page F1, script S1ID and app APP1 of the entity store. Each operation goes through
 * beforeSvnOperate. As the tests show, it needs the app's svnmanage row, the session's stored
 * credentials and the resource on the repository. It then records on the form view a message, a
 * login form or an opened log or diff form. Calling svnOperate directly takes user and password as
 * arguments instead of a session. Sessions S and B hold alice's and bob's credentials, so lock
 * ownership between two users can be checked.
 */
package kd.bos.devportal.business.hosting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.EntityStore;
import kd.bos.metadata.dao.MetaCacheUtils;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.session.SessionDAOFactory;

class SvnOperationUtilTest {
    @TempDir
    Path tmp;
    private String svnPath;
    /**
     * Plugin under test; once opened on a view in seed, its view keeps messages and shown forms as
     * records the tests read back.
     */
    private final AbstractFormPlugin plugin = new AbstractFormPlugin() { };

    /**
     * Saves one row from alternating field names and values; the arguments must come in pairs,
     * since an odd count makes the read of i + 1 run past the array. The tests save a row with an
     * id already present to change that record.
     */
    private static void row(String entity, Object... fieldsAndValues) {
        DynamicObject row = new DynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.set((String)fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        EntityStore.save(row);
    }

    /** The page F1 (form1.dym) and script S1ID (S1.ks) of APP1, imported into a file:// repository as "app1". */
    @BeforeEach
    void seed() throws Exception {
        // Current user 100, which the revert test later expects as the script's modifier.
        RequestContext.get().setUserId("100");
        row("bos_formmeta", "id", "F1", "number", "form1", "name", "Form 1", "type", "0", "masterid", "", "bizappid", "APP1");
        row("bos_devportal_unitrelform", "id", "R1", "form", "F1", "bizapp", "APP1", "bizunit", "U1");
        row("ide_pluginscript", "id", "S1ID", "txt_scriptnumber", "S1", "txt_scriptname", "S1", "classname", "kd.S1",
            "bizappid", "APP1", "bizunitid", "U1", "txt_scriptcontext_tag", "let a = 1;");
        row("bos_devportal_bizapp", "id", "APP1", "number", "demo", "name", "Demo", "type", "0", "masterid", "", "bizcloud", "C1");
        // The deploy files of the three records are written into import/metadata, so the
        // repository holds them under app1/metadata, the layout later checks such as svnPath +
        // /metadata/S1.ks rely on.
        Path metadata = Files.createDirectories(tmp.resolve("import/metadata"));
        List<DeployFile> files = new ArrayList<>(MetadataDao.getFormDeployFile("F1"));
        files.addAll(MetadataDao.getScriptDeployFile(new String[] {"S1ID"}));
        files.addAll(MetadataDao.getAppDeployFile("APP1"));
        for (DeployFile file : files) {
            Files.writeString(metadata.resolve(file.getFileName()), file.getFileContent());
        }
        FSRepositoryFactory.setup();
        // Creates the repository and appends an app1 folder to its URL; the import creates that
        // folder along with the metadata files in one commit.
        SVNURL url = SVNRepositoryFactory.createLocalRepository(tmp.resolve("repo").toFile(), true, false)
            .appendPath("app1", false);
        SVNClientManager.newInstance(null, BasicAuthenticationManager.newInstance("seed", new char[0])).getCommitClient()
            .doImport(tmp.resolve("import").toFile(), url, "import", null, true, false, SVNDepth.INFINITY);
        svnPath = url.toString();
        // Links APP1 to the repository and to a working copy folder wc, which svnclean is expected
        // to remove.
        row("svnmanage", "id", "SVN1", "bizappid", "APP1", "managetype", "svn", "svnpath", svnPath, "localpath",
            tmp.resolve("wc").toString());
        login("S", "alice");
        login("B", "bob");
        // Opening the view attaches it to the plugin so getView and getPageCache work in the
        // tests.
        IFormView.open(new FormShowParameter(), null, plugin);
    }

    private void login(String sessionId, String user) {
        // Stores credentials the way the operations read them: JSON with username and encoded
        // password, under the session key built from the repository path and session id.
        SessionDAOFactory.getSessionDAO(sessionId).setAttribute(AppUtils.getSessionKey(svnPath, sessionId),
            "{\"username\":\"" + user + "\",\"password\":\"" + Encrypters.encode("pw") + "\"}");
    }

    /** What the view recorded for the operation, as the user of the session. */
    private List<String> run(String key, String type, String id, String sessionId) {
        // Cleared first so the returned list holds only what this one operation recorded.
        plugin.getView().getRecords().clear();
        SvnOperationUtil.beforeSvnOperate(key, id, type, sessionId, false, plugin);
        return new ArrayList<>(plugin.getView().getRecords());
    }

    private String message(String key, String type, String id, String sessionId) {
        return run(key, type, id, sessionId).get(0);
    }

    @Test
    void confirmKeepsTheOperationAndAsks() {
        // Confirming does not run the operation: it keeps the operation key in the page cache
        // entry svninfo and asks the user, with svnOperateCallBack as the callback id for the
        // answer.
        SvnOperationUtil.svnConfirmOperate("F1", "page", "svnlock", "S", plugin);
        assertEquals("svnlock", JSON.parseObject(plugin.getPageCache().get("svninfo")).getString("svnoperatekey"));
        assertEquals(List.of("confirm: svnOperateCallBack 确定要锁定这个页面吗?"), plugin.getView().getRecords());
    }

    @Test
    void lockRules() {
        // A successful lock records the message first, then a log entry naming the page.
        List<String> locked = run("svnlock", "page", "F1", "S");
        assertEquals("message: 已成功锁定该页面!", locked.get(0));
        assertTrue(locked.get(1).contains("成功锁定页面【Form 1】"));
        // The lock owner is reported whichever user asks.
        assertEquals("alice", SvnOperationUtil.getSVNLockUser("F1", "page", "bob", "pw"));
        assertEquals("message: 资源已经锁定，无需再次锁定。", message("svnlock", "page", "F1", "S"));
        assertEquals("message: 资源已被alice锁定，无法锁定，请优先解锁。", message("svnlock", "page", "F1", "B"));
        // Even the lock owner cannot delete a locked page; it must be unlocked first.
        assertEquals("message: 资源已被alice锁定，无法删除，请优先解锁。", message("svndelete", "page", "F1", "S"));
        // Only the owner may unlock: bob's attempt is refused with alice named.
        assertEquals("message: 资源已被alice锁定，无法解锁，请优先解锁。", message("svnunlock", "page", "F1", "B"));
        assertEquals("message: 已成功解锁该页面!", message("svnunlock", "page", "F1", "S"));
        // After unlocking no owner is reported (null), unlike a missing file, which reports
        // nofile.
        assertNull(SvnOperationUtil.getSVNLockUser("F1", "page", "alice", "pw"));
        assertEquals("message: 资源没有锁定，无需解锁。", message("svnunlock", "page", "F1", "S"));
        // Scripts follow the same rules by id, here locked and unlocked by bob.
        assertEquals("message: 已成功锁定该脚本!", message("svnlock", "script", "S1ID", "B"));
        assertEquals("bob", SvnOperationUtil.getSVNLockUser("S1ID", "script", "bob", "pw"));
        assertEquals("message: 已成功解锁该脚本!", message("svnunlock", "script", "S1ID", "B"));
    }

    @Test
    void revertBringsTheRepositoryVersionBack() {
        // Changes the stored script text so the revert has something to undo.
        row("ide_pluginscript", "id", "S1ID", "txt_scriptnumber", "S1", "classname", "kd.S1", "bizappid", "APP1",
            "txt_scriptcontext_tag", "changed");
        List<String> records = run("svnrevert", "script", "S1ID", "S");
        assertEquals("message: 已成功将脚本恢复到svn最新版本!", records.get(0));
        assertTrue(records.get(1).contains("成功将脚本【S1.ks】恢复到svn最新版本"));
        DynamicObject script = EntityStore.find("ide_pluginscript", new QFilter[] {new QFilter("id", "=", "S1ID")}).get(0);
        assertEquals("let a = 1;", script.getString("txt_scriptcontext_tag"));
        // Revert stamps the current user from seed as modifier and drops the script's class from
        // the metadata cache.
        assertEquals(100L, script.get("modifier"));
        assertTrue(MetaCacheUtils.getRemoved().contains("kd.S1"));

        row("bos_formmeta", "id", "F1", "number", "form1", "name", "Renamed", "type", "0", "masterid", "", "bizappid", "APP1");
        // Page and app reverts record a success entry rather than a plain message, and rebuild the
        // restored metadata.
        assertEquals("success: 已成功将页面恢复到svn最新版本!", message("svnrevert", "page", "F1", "S"));
        assertEquals("Form 1", EntityStore.find("bos_formmeta", new QFilter[] {new QFilter("id", "=", "F1")}).get(0).getString("name"));
        assertTrue(MetadataDao.getRebuilt().contains("F1"));

        row("bos_devportal_bizapp", "id", "APP1", "number", "demo", "name", "Renamed", "type", "0", "masterid", "", "bizcloud", "C1");
        assertEquals("success: 已成功将应用信息（菜单、功能分组）恢复到svn最新版本!", message("svnrevert", "app", "APP1", "S"));
        assertEquals("Demo", EntityStore.find("bos_devportal_bizapp", new QFilter[] {new QFilter("id", "=", "APP1")}).get(0).getString("name"));
        assertTrue(MetadataDao.getRebuilt().contains("APP1"));

        // a page and an app whose files are not on svn: nothing is restored
        row("bos_devportal_bizapp", "id", "APP3", "number", "demo3", "name", "Demo 3", "type", "0", "masterid", "", "bizcloud", "C1");
        row("svnmanage", "id", "SVN3", "bizappid", "APP3", "managetype", "svn", "svnpath", svnPath);
        row("bos_formmeta", "id", "F9", "number", "form9", "name", "Form 9", "type", "0", "masterid", "", "bizappid", "APP3");
        row("bos_devportal_unitrelform", "id", "R9", "form", "F9", "bizapp", "APP3", "bizunit", "U1");
        plugin.getView().getRecords().clear();
        // svnOperate is called with the credentials directly, without any session lookup.
        SvnOperationUtil.svnOperate("svnrevert", "F9", "page", "alice", "pw", false, plugin, "S");
        SvnOperationUtil.svnOperate("svnrevert", "APP3", "app", "alice", "pw", false, plugin, "S");
        List<String> records2 = plugin.getView().getRecords();
        assertEquals("error: 页面恢复到svn最新版本失败!", records2.get(0));
        // The app error sits at index 2, after what the page call recorded.
        assertEquals("error: 应用信息（菜单、功能分组）恢复到svn最新版本失败!", records2.get(2));
    }

    @Test
    void deleteRemovesTheFileOnTheRepository() {
        assertEquals("message: 已成功删除svn上的脚本文件!", message("svndelete", "script", "S1ID", "S"));
        // The script file is gone from the path the import created.
        assertFalse(SvnOperationUtil.isExitsFile(svnPath + "/metadata/S1.ks", "alice", "pw"));
        assertEquals("message: svn上没有资源，无法删除!", message("svndelete", "script", "S1ID", "S"));
        assertEquals("message: 已成功删除svn上的页面文件。", message("svndelete", "page", "F1", "S"));
        // A deleted page reports nofile as its lock owner.
        assertEquals("nofile", SvnOperationUtil.getSVNLockUser("F1", "page", "alice", "pw"));

        plugin.getView().getRecords().clear();
        // Direct calls once the files are gone: the page case stops at an existence check with its
        // own message, while the script case reaches SVN and records the failure with the SVN
        // error text.
        SvnOperationUtil.svnOperate("svndelete", "F1", "page", "alice", "pw", false, plugin, "S");
        SvnOperationUtil.svnOperate("svndelete", "S1ID", "script", "alice", "pw", false, plugin, "S");
        List<String> records = plugin.getView().getRecords();
        assertEquals("message: svn上页面元数据不存在，无法删除。", records.get(0));
        assertTrue(records.get(2).startsWith("message: 删除失败：svn: E160013"), records.get(2));
    }

    @Test
    void noPathNoCredentialsOrNoRepository() {
        // F2 belongs to APP2, which has no svnmanage row, so no repository path is known.
        row("bos_formmeta", "id", "F2", "number", "form2", "name", "Form 2", "type", "0", "bizappid", "APP2");
        assertEquals("message: svn路径为空，请先到开发平台配置svn路径。", message("svnlock", "page", "F2", "S"));
        // F3 belongs to APP1 but was never imported, so there is nothing to lock.
        row("bos_formmeta", "id", "F3", "number", "form3", "name", "Form 3", "type", "0", "bizappid", "APP1");
        assertEquals("message: svn上没有资源，无法锁定!", message("svnlock", "page", "F3", "S"));

        // Session NONE holds no credentials, so the login form opens and carries the operation key
        // and app id.
        FormShowParameter login = loginForm(run("svnlock", "page", "F1", "NONE"));
        assertEquals("svnlock", login.getCustomParam("svnoperatekey"));
        assertEquals("APP1", login.getCustomParam("bizappid"));
        loginForm(run("svnlock", "page", "F1", ""));
        // Points APP1 at a repository that does not exist; even with credentials stored again, the
        // operation ends on the login form.
        row("svnmanage", "id", "SVN1", "bizappid", "APP1", "managetype", "svn", "svnpath", svnPath.replace("repo", "none"));
        login("S", "alice");
        loginForm(run("svnlock", "page", "F1", "S"));
    }

    private FormShowParameter loginForm(List<String> records) {
        // The records serve as the failure message, to show what was recorded instead.
        assertTrue(records.get(0).startsWith("showForm: bos_devp_svnlogin"), records.toString());
        List<FormShowParameter> shown = plugin.getView().getShownForms();
        // The newest shown form belongs to the last operation.
        return shown.get(shown.size() - 1);
    }

    @Test
    void logDiffCleanAndNotReadyKeys() throws Exception {
        // Log and diff open their forms, checked through the shown forms list: the log gets the
        // user name, the diff the repository path.
        run("svnlog", "page", "F1", "S");
        run("svndiff", "script", "S1ID", "S");
        List<FormShowParameter> shown = plugin.getView().getShownForms();
        assertEquals("bos_devp_pagesvnlog", shown.get(0).getFormId());
        assertEquals("alice", shown.get(0).getCustomParam("username"));
        assertEquals("bos_devp_svndiff", shown.get(1).getFormId());
        assertEquals(svnPath, shown.get(1).getCustomParam("svnpath"));

        // A metadata folder inside wc gives svnclean something to remove; afterwards wc itself is
        // gone.
        Files.createDirectories(tmp.resolve("wc/metadata"));
        assertEquals("message: 已成功清理svn工作区间。", message("svnclean", "page", "F1", "S"));
        assertFalse(Files.exists(tmp.resolve("wc")));
        assertEquals("message: 开发中。。。。", message("checkin", "page", "F1", "S"));
        assertEquals("message: 开发中。。。", message("svnmove", "page", "F1", "S"));
    }
}
