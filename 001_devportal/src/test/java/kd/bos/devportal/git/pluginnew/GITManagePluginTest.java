/*
 * Tests GITManagePlugin, the Git settings form of an app, against real JGit repositories in a temp
 * directory. setUp builds a bare remote with master and dev branches, clones it for alice, stores
 * the cloud and app rows, clears the saved settings and caches alice's login. The tests then open
 * the form as a user, fill branch and paths and click OK. They check the saved svnmanage row, the
 * branch of the user's clone and the tips recorded by the view.
 */
package kd.bos.devportal.git.pluginnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devportal.business.git.UserCacheInfo;
import kd.bos.devportal.business.hosting.GITCodeHostingServiceImpl;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.EntityStore;
import kd.bos.servicehelper.util.DevportalCommonUtil;

class GITManagePluginTest {
    private static final String ROOT = "datamodel/kd/1.0/main/demo/metadata";
    /**
     * The user name is passed to the form encoded, and the login cache is keyed by the same
     * encoded value.
     */
    private static final String ALICE = Encrypters.encode("alice");

    @TempDir
    Path tmp;
    private String remote;
    private String repo;

    @BeforeEach
    void setUp() throws Exception {
        remote = tmp.resolve("remote.git").toString();
        Git.init().setBare(true).setDirectory(new File(remote)).setInitialBranch("master").call().close();
        try (Git seed = Git.cloneRepository().setURI(remote).setDirectory(tmp.resolve("seed").toFile()).call()) {
            Files.writeString(tmp.resolve("seed/demo.app"), "app");
            seed.add().addFilepattern(".").call();
            seed.commit().setMessage("init").setAuthor("seed", "s@x").call();
            seed.push().add("master").call();
            // Both branches point at the same init commit, so switching between them changes no
            // files.
            seed.push().setRefSpecs(new org.eclipse.jgit.transport.RefSpec("master:dev")).call();
        }
        repo = tmp.resolve("repo").toString();
        // The personal clone sits at repo/<user>, which branchOf reads back after each OK.
        GITCodeHostingServiceImpl.cloneRepository(remote, repo + "/alice", "master", "", "alice", "pw");
        DynamicObject cloud = new DynamicObject("bos_devportal_bizcloud");
        cloud.set("id", "CLOUD1");
        cloud.set("number", "kd");
        EntityStore.save(cloud);
        DynamicObject app = new DynamicObject("bos_devportal_bizapp");
        app.set("id", "APP1");
        app.set("number", "demo");
        app.set("bizcloud", "CLOUD1");
        EntityStore.save(app);
        // Cleared so that settings() sees only rows saved by the current test.
        EntityStore.rows("svnmanage").clear();
        DevportalCommonUtil.setGitCommonRemoteUrl(remote);
        new UserCacheInfo("alice", Encrypters.encode("secret")).saveUserInfo(ALICE);
    }

    private static IFormView open(String session) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_gitmanager_new");
        parameter.setCustomParam("bizappid", "APP1");
        // gitmsg carries the encoded user name that selects whose clone and cached login are used.
        parameter.setCustomParam("gitmsg", session);
        return IFormView.open(parameter, null, new GITManagePlugin());
    }

    private void fill(IFormView view, String branch, String rootPath) {
        view.getModel().setValue("gitbranch", branch);
        view.getModel().setValue("gitrootpath", rootPath);
        // The trailing separator is added here, yet the saved row is expected to hold the path
        // without it.
        view.getModel().setValue("gitrepository", repo + File.separator);
    }

    private static List<DynamicObject> settings() {
        return EntityStore.rows("svnmanage");
    }

    private String branchOf(String user) throws Exception {
        try (Git git = Git.open(new File(repo, user))) {
            return git.getRepository().getBranch();
        }
    }

    @Test
    void okSavesTheSettingAndSwitchesTheCloneThenUpdatesTheSameRow() throws Exception {
        IFormView view = open(ALICE);
        fill(view, "dev", ROOT);
        view.click("btnok");

        // Returning gitmanage and closing the form mark a successful save.
        assertEquals("gitmanage", view.getReturnData());
        assertTrue(view.isClosed());
        assertEquals("dev", branchOf("alice"));
        assertEquals(1, settings().size());
        DynamicObject saved = settings().get(0);
        assertEquals(List.of("APP1", "git", "alice", remote, repo, "dev", ROOT), List.of(saved.getString("bizappid"),
                saved.getString("managetype"), saved.getString("gitusername"), saved.getString("giturl"),
                saved.getString("gitrepository"), saved.getString("gitbranch"), saved.getString("gitrootpath")));

        // Reopening must load the saved branch, and the second OK must update the same row with
        // the same primary key rather than add one.
        IFormView again = open(ALICE);
        assertEquals("dev", again.getModel().getValue("gitbranch"));
        again.getModel().setValue("gitbranch", "master");
        again.click("btnok");
        assertEquals("master", branchOf("alice"));
        assertEquals(1, settings().size());
        assertEquals(saved.getPkValue(), settings().get(0).getPkValue());
        assertEquals("master", settings().get(0).getString("gitbranch"));
    }

    @Test
    void aLocalBranchWhoseNameContainsTheChosenOneIsNotTakenForIt() throws Exception {
        // dev-x contains the text dev; the branch expected after OK is exactly dev.
        try (Git git = Git.open(new File(repo, "alice"))) {
            git.branchCreate().setName("dev-x").call();
        }
        IFormView view = open(ALICE);
        fill(view, "dev", ROOT);
        view.click("btnok");
        assertTrue(view.isClosed());
        assertEquals("dev", branchOf("alice"));
    }

    @Test
    void checksStopWithTheirTipAndSaveNothing() {
        IFormView view = open(ALICE);
        assertEquals(remote, view.getModel().getValue("giturl"));
        // The default root path holds the 版本号 placeholder, and OK with it unchanged must stop with
        // a tip.
        assertEquals("datamodel/kd/版本号/main/demo/metadata", view.getModel().getValue("gitrootpath"));
        fill(view, "dev", "datamodel/kd/版本号/main/demo/metadata");
        view.click("btnok");
        view.getModel().setValue("gitrootpath", ROOT);
        view.getModel().setValue("giturl", " ");
        view.click("btnok");
        view.getModel().setValue("giturl", remote);
        view.getModel().setValue("gitbranch", "nope");
        view.click("btnok");
        view.click("gitbranch");
        view.getModel().setValue("gitbranch", "dev");
        view.click("gitbranch");
        view.getModel().setValue("giturl", "http://[bad");
        view.click("gitbranch");

        // Expected order: placeholder tip and blank URL tip. For branch nope OK gives a loading
        // indicator, the not-found tip and the indicator hidden. Clicking gitbranch with nope
        // opens bos_devp_gitinfo, with dev reports success, and with a bad URL reports a failure
        // naming it.
        assertEquals(List.of("tip: 元数据目录中，版本号需要指定。", "tip: Git远程地址不能为空。", "loading: ",
                "tip: Git远程分支不存在或没有权限查看。", "loading hidden", "showForm: bos_devp_gitinfo "
                        + "{\"giturl\":\"" + remote + "\",\"gitbranch\":\"nope\",\"bizappid\":\"APP1\"}",
                "success: Git远程分支验证成功。", "tip: Git远程分支验证失败: http://[bad"), view.getRecords());
        assertFalse(view.isClosed());
        // No OK passed its checks, so the form stays open and no setting is saved.
        assertTrue(settings().isEmpty());
    }

    @Test
    void withoutCachedLoginOkOpensTheLoginFormAndSavesAfterItSucceeds() throws Exception {
        String bob = Encrypters.encode("bob");
        // Bob has a clone but no cached login yet.
        GITCodeHostingServiceImpl.cloneRepository(remote, repo + "/bob", "master", "", "bob", "pw");
        IFormView view = open(bob);
        fill(view, "dev", ROOT);
        view.click("btnok");
        // Without a cached login, OK opens only the bos_devp_gitinfo form and saves nothing.
        assertEquals(List.of("bos_devp_gitinfo"), view.getShownForms().stream().map(FormShowParameter::getFormId).toList());
        assertTrue(settings().isEmpty());

        // The login is cached first because the retried OK reads it. The child's return data with
        // checkResult success hands the user back to the parent.
        new UserCacheInfo("bob", Encrypters.encode("secret")).saveUserInfo(bob);
        IFormView login = IFormView.open(view.getShownForms().get(0), view);
        login.returnDataToParent("{\"checkResult\":\"success\",\"gitmsg\":\"" + bob + "\"}");
        login.close();
        view.click("btnok");

        assertTrue(view.isClosed());
        assertEquals("dev", branchOf("bob"));
        assertEquals("bob", settings().get(0).getString("gitusername"));
    }
}
