/*
 * Runs the git handlers end to end against a temporary bare remote and an in-memory entity store.
 * setUp seeds the remote with form1.dym under ROOT on master and dev. It stores the app, cloud,
 * page, unit relation, script, rule and git setting rows, saves alice's login for the session, and
 * opens a view whose shown forms and records the tests read. operate drives GitOperateHandler for
 * alice, and update drives GitUpdateMetaHandler with the app, repository and root already set.
 * Both clear the view first, so each assertion sees only that call's output.
 */
package kd.bos.devportal.business.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.business.hosting.GITCodeHostingServiceImpl;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.EntityStore;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class GitHandlerTest {
    /**
     * The repository-relative metadata folder; its kd and demo parts match the cloud and app
     * numbers seeded in setUp, and the setting, seed and clones all use it.
     */
    private static final String ROOT = "datamodel/kd/1.0/main/demo/metadata";

    /**
     * A fresh folder for each test, so the remote, bob's clone and alice's repository never carry
     * over between tests.
     */
    @TempDir
    Path tmp;
    private String remote;
    private String personal;
    private String session;
    private AbstractFormPlugin caller;
    private IFormView view;
    /**
     * The root handed to update; one test widens it to "datamodel" to cover a root that several
     * apps share.
     */
    private String root = ROOT;

    @BeforeEach
    void setUp() throws Exception {
        remote = tmp.resolve("remote.git").toString();
        Git.init().setBare(true).setDirectory(new File(remote)).setInitialBranch("master").call().close();
        String seed = tmp.resolve("seed").toString();
        // A throwaway clone gives the bare remote its first commit before alice's repository
        // exists.
        GITCodeHostingServiceImpl.cloneRepository(remote, seed, "", ROOT, "u", "p");
        GITCodeHostingServiceImpl.saveFile("form1.dym", "<DeployMetadata/>", seed + "/" + ROOT);
        try (Git git = Git.open(new File(seed))) {
            git.add().addFilepattern(".").call();
            git.commit().setMessage("init").setAuthor("seed", "s@x").call();
            // The same commit goes to master and dev, so dev exists only on origin until alice
            // pulls it.
            git.push().add("HEAD:refs/heads/master").add("HEAD:refs/heads/dev").call();
        }
        // The setting's gitrepository is tmp/local and the user is alice, so
        // getPersonalGitRepository yields tmp/local/alice.
        personal = tmp.resolve("local/alice").toString();
        // The login is saved under this session; one test replaces it with an unknown session to
        // act as a user who is not logged in.
        session = tmp.toString();
        row("bos_devportal_bizapp", "id", "APP1", "number", "demo", "name", "Demo", "type", "1", "masterid", "", "bizcloud", "CLOUD1");
        row("bos_devportal_bizcloud", "id", "CLOUD1", "number", "kd", "baseapp", "APP1");
        row("bos_formmeta", "id", "F1", "number", "form1", "type", "0", "masterid", "", "bizappid", "APP1", "data", "v1");
        row("bos_devportal_unitrelform", "id", "R1", "form", "F1", "bizapp", "APP1", "bizunit", "U1");
        row("ide_pluginscript", "id", "S1ID", "txt_scriptnumber", "S1", "classname", "demo.S1", "bizappid", "APP1",
                "bizunitid", "U1", "txt_scriptcontext_tag", "let a = 1;");
        row("botp_cr", "id", "CR1", "number", "cr1", "data", "rule v1");
        setting("master");
        // The credentials are stored encoded; the push form is later expected to carry the plain
        // "pw".
        new UserCacheInfo(Encrypters.encode("alice"), Encrypters.encode("pw")).saveUserInfo(session);
        // An empty plugin; its page cache carries "ruleIds" for the rule types.
        caller = new AbstractFormPlugin() {
        };
        view = IFormView.open(new FormShowParameter(), null, caller);
    }

    /**
     * Fields come as name/value pairs; an odd count fails on fields[i + 1].
     */
    private static void row(String entity, String... fields) {
        DynamicObject row = new DynamicObject(entity);
        for (int i = 0; i < fields.length; i += 2) {
            row.set(fields[i], fields[i + 1]);
        }
        // The tests save a row again with the same id to change it, e.g. F1's data from v1 to v2.
        EntityStore.save(row);
    }

    /**
     * Saving again under id G1 switches the branch of the one git setting.
     */
    private void setting(String branch) {
        row("svnmanage", "id", "G1", "bizappid", "APP1", "managetype", "git", "gitusername", "alice", "giturl", remote,
                "gitrepository", tmp.resolve("local").toString(), "gitbranch", branch, "gitrootpath", ROOT);
    }

    /**
     * Only the type, id, operate key, session and user are set; the tests expect the handler to
     * find the app and repository from the setting. The context is returned so the tests can read
     * the flags the handler set.
     */
    private GitContext operate(String type, String id, String operateKey) {
        GitContext context = new GitContext();
        context.setType(type);
        context.setId(id);
        context.setOperateKey(operateKey);
        context.setSessionId(session);
        context.setUserName("alice");
        view.getRecords().clear();
        view.getShownForms().clear();
        new GitOperateHandler().handler(context, caller);
        return context;
    }

    /**
     * Exactly one form must have been shown; on failure the message lists the records.
     */
    private FormShowParameter shown(String formId) {
        assertEquals(1, view.getShownForms().size(), view.getRecords().toString());
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals(formId, shown.getFormId());
        return shown;
    }

    /**
     * Bob's clone at local/bob commits and pushes, leaving the remote ahead of alice.
     */
    private void pushFromOtherClone(String branch, String file, String content) {
        String other = tmp.resolve("local/bob").toString();
        GITCodeHostingServiceImpl.cloneRepository(remote, other, branch, ROOT, "bob", "pw");
        GITCodeHostingServiceImpl.saveFile(file, content, other + "/" + ROOT);
        assertEquals("success_commitandpush", GITCodeHostingServiceImpl.commitAndPush(other, "bob", "pw", "edit", List.of(file)));
    }

    private String local(String file) throws Exception {
        return Files.readString(Path.of(personal, ROOT, file));
    }

    @Test
    void pullClonesThenBringsAnotherClonesCommit() throws Exception {
        // With no personal repository yet, the pull clones it. The message form carries the path
        // in its detail and the context serialized with cloneRepository set.
        operate("page", "F1", "pull");
        FormShowParameter message = shown("bos_devp_gitmessage");
        assertTrue(((String) message.getCustomParam("detail")).contains(personal));
        GitContext sent = SerializationUtils.fromJsonString((String) message.getCustomParam("gitContext"), GitContext.class);
        assertEquals(personal, sent.getPersonalGitRepository());
        assertTrue(sent.isCloneRepository());
        assertEquals("<DeployMetadata/>", local("form1.dym"));

        // A second pull after bob's push must fast-forward and bring in v2.
        pushFromOtherClone("master", "form1.dym", "v2");
        operate("page", "F1", "pull");
        assertTrue(((String) shown("bos_devp_gitmessage").getCustomParam("detail")).contains("Fast-forward"));
        assertEquals("v2", local("form1.dym"));
    }

    @Test
    void conflictingEditsFailTheMergeThenOpenTheConflictForm() throws Exception {
        operate("page", "F1", "pull");
        // Alice commits "alice" locally while bob pushes "bob" to the same file, so the histories
        // diverge.
        GITCodeHostingServiceImpl.saveFile("form1.dym", "alice", personal + "/" + ROOT);
        GITCodeHostingServiceImpl.commit(personal, "alice", List.of("form1.dym"), "alice");
        pushFromOtherClone("master", "form1.dym", "bob");
        operate("page", "F1", "pull");
        // The first pull after that only records the conflicting error.
        assertEquals(List.of("error: Conflicting"), view.getRecords());
        // The pull after that opens the conflict form, listing the path relative to the repository
        // root.
        operate("page", "F1", "pull");
        assertEquals("[\"" + ROOT + "/form1.dym\"]", shown("bos_devp_gitconflict").getCustomParam("fileList"));
        assertEquals("tip: 拉取成功，存在以下冲突，请解决。", view.getRecords().get(0));
    }

    @Test
    void commitOpensTheCommitFormOnlyWhenTheObjectDiffersFromTheRepository() {
        operate("page", "F1", "pull");
        // Right after the clone the repository holds "<DeployMetadata/>", which differs from F1's
        // deploy file, so the commit form opens.
        GitContext context = operate("page", "F1", "commit");
        assertTrue(context.isNeedCommit());
        shown("bos_devp_gitcommit_new");
        new GitSaveFileHandler().handler(context, caller);
        assertEquals("success", GITCodeHostingServiceImpl.commit(personal, "save", List.of("form1.dym"), "alice"));
        // Once the saved file is committed, a commit finds no change and only records a tip.
        operate("page", "F1", "commit");
        assertEquals(List.of("tip: 内容没有变化,无需提交。"), view.getRecords());
        // Changing F1's data to v2 makes the object differ again, so the commit form returns.
        row("bos_formmeta", "id", "F1", "number", "form1", "bizappid", "APP1", "data", "v2");
        operate("page", "F1", "commit");
        shown("bos_devp_gitcommit_new");
    }

    @Test
    void withoutLocalRepositoryOnlyPullRunsAndTheOtherFormsGetTheGitParams() throws Exception {
        // Without a local repository, push only records a tip and sets no delete result.
        assertFalse(operate("page", "F1", "push").isDeleteResult());
        assertEquals(List.of("tip: 本地仓库不存在，请先点击拉取将远程仓库拉取至本地。"), view.getRecords());
        operate("page", "F1", "pull");
        operate("page", "F1", "push");
        FormShowParameter push = shown("bos_devp_gitpush_new");
        // projecturl points at the .git folder of the personal repository.
        assertEquals(personal + File.separator + ".git", push.getCustomParam("projecturl"));
        assertEquals("pw", push.getCustomParam("password"));
        assertEquals("gitPushNewCallBack", push.getCloseCallBack().getActionId());
        operate("script", "S1ID", "revert");
        assertEquals("gitRestoreCallBack", shown("bos_devp_gitrestore").getCloseCallBack().getActionId());
        operate("page", "F1", "log");
        assertEquals("page", shown("bos_devp_gitlog").getCustomParam("gitoperatetype"));
        // A corrupt git config makes log show no form.
        Files.writeString(Path.of(personal, ".git", "config"), "[broken");
        operate("page", "F1", "log");
        assertTrue(view.getShownForms().isEmpty(), view.getRecords().toString());
    }

    @Test
    void loginAndSettingFormsStopTheOperation() {
        // An unknown session opens the git info form with the remote URL.
        session = "no login";
        assertFalse(operate("page", "F1", "pull").isDeleteResult());
        assertEquals(remote, shown("bos_devp_gitinfo").getCustomParam("giturl"));
        // With no setting rows, the setting form opens for the app, and no repository is cloned.
        EntityStore.rows("svnmanage").clear();
        operate("page", "F1", "pull");
        assertEquals("APP1", shown("bos_devp_gitmanager_new").getCustomParam("bizappid"));
        assertFalse(new File(personal).exists());
    }

    @Test
    void deleteRemovesTheObjectsFilesAndCommits() {
        // The script's file must be committed first, so that delete has something to remove.
        operate("script", "S1ID", "pull");
        GitContext context = operate("script", "S1ID", "commit");
        new GitSaveFileHandler().handler(context, caller);
        GITCodeHostingServiceImpl.commit(personal, "add", List.of("S1.ks"), "alice");
        assertTrue(operate("script", "S1ID", "delete").isDeleteResult());
        assertEquals(List.of("success: 已从本地仓库删除并提交：S1.ks"), view.getRecords());
        assertFalse(new File(personal + "/" + ROOT, "S1.ks").exists());
        // After the delete commit, the file no longer has a last commit under ROOT.
        assertNull(GitOperationUtils.getLastCommitFile(personal, "/" + ROOT, "S1.ks"));
        // A second delete finds no file and only records a tip.
        operate("script", "S1ID", "delete");
        assertEquals(List.of("tip: 本地仓库没有该文件资源，无需删除。"), view.getRecords());
    }

    @Test
    void aBranchOnlyOnOriginStopsOtherOperationsAndIsCreatedByPull() throws Exception {
        operate("page", "F1", "pull");
        // The setting now names dev, which alice's repository lacks, so log is refused until a
        // pull creates the branch.
        setting("dev");
        operate("page", "F1", "log");
        assertEquals(List.of("tip: 分支dev在本地仓库不存在，请先点击拉取将远程仓库拉取至本地。"), view.getRecords());
        operate("page", "F1", "pull");
        shown("bos_devp_gitmessage");
        try (Git git = Git.open(new File(personal))) {
            assertEquals("dev", git.getRepository().getBranch());
        }
    }

    @Test
    void appIdAndFileNameByType() {
        JSONObject script = GitOperateHandler.getBizAppIdAndFileNameByType("script", "S1ID");
        assertEquals("APP1", script.getString("bizappid"));
        assertEquals("S1.ks", script.getString("filename"));
        JSONObject page = GitOperateHandler.getBizAppIdAndFileNameByType("page", "F1");
        assertEquals("form1.dym", page.getString("filename"));
        assertEquals("U1", page.getString("bizunitid"));
        // The form row is saved again without bizappid, yet APP1 is still expected.
        row("bos_formmeta", "id", "F1", "number", "form1");
        assertEquals("APP1", GitOperateHandler.getBizAppIdAndFileNameByType("page", "F1").getString("bizappid"));
        assertEquals("demo.app", GitOperateHandler.getBizAppIdAndFileNameByType("app", "APP1").getString("filename"));
        assertEquals("APP1", GitOperateHandler.getBizAppIdAndFileNameByType("cloud", "CLOUD1").getString("bizappid"));
        // For a rule type the id given is the app's own id.
        assertEquals("APP1", GitOperateHandler.getBizAppIdAndFileNameByType("botp_cr", "APP1").getString("bizappid"));
    }

    /**
     * Sets the app, repository and root directly, so update never reads the git setting.
     */
    private GitContext update(String type, String id) {
        GitContext context = new GitContext();
        context.setType(type);
        context.setId(id);
        context.setBizAppId("APP1");
        context.setPersonalGitRepository(personal);
        context.setGitRootPath(root);
        view.getRecords().clear();
        new GitUpdateMetaHandler().handler(context, caller);
        return context;
    }

    /**
     * Writes into alice's working copy without a commit; update reads the files from there.
     */
    private void inRepository(String file, String text) {
        GITCodeHostingServiceImpl.saveFile(file, text, personal + "/" + ROOT);
    }

    @Test
    void updateMetaDeploysTheRepositoryFilesIntoTheHost() {
        operate("page", "F1", "pull");
        inRepository("form1.dym", "<DeployMetadata><bos_formmeta><id>F1</id><data>v2</data></bos_formmeta></DeployMetadata>");
        inRepository("S1.ks", "<DeployScript><script><id>S1ID</id><context>let a = 2;</context></script></DeployScript>");
        inRepository("demo.app", "<DeployAppMetadata><bos_devportal_bizapp><id>APP1</id><name>Demo 2</name></bos_devportal_bizapp></DeployAppMetadata>");
        inRepository("cr1.cr", "<DeployMetadata><botp_cr><id>CR1</id><data>rule v2</data></botp_cr></DeployMetadata>");
        update("page", "F1");
        assertEquals(List.of("success: 从本地仓库更新元数据成功。"), view.getRecords());
        assertEquals("v2", BusinessDataServiceHelper.loadSingle("F1", "bos_formmeta").getString("data"));
        // Besides taking the new data, F1 must be listed as rebuilt.
        assertTrue(MetadataDao.getRebuilt().contains("F1"));
        update("script", "S1ID");
        assertEquals("let a = 2;", BusinessDataServiceHelper.loadSingle("S1ID", "ide_pluginscript").getString("txt_scriptcontext_tag"));
        // F1 and S1 are reset to their old values so that the app update must redeploy them.
        row("bos_formmeta", "id", "F1", "number", "form1", "data", "v1");
        row("ide_pluginscript", "id", "S1ID", "txt_scriptnumber", "S1", "bizappid", "APP1", "txt_scriptcontext_tag", "let a = 1;");
        // Updating the app deploys every file in its folder: the app's name, the form and the
        // script.
        update("app", "APP1");
        assertEquals(List.of("success: 从本地仓库更新元数据成功。"), view.getRecords());
        assertEquals("Demo 2", BusinessDataServiceHelper.loadSingle("APP1", "bos_devportal_bizapp").getString("name"));
        assertEquals("v2", BusinessDataServiceHelper.loadSingle("F1", "bos_formmeta").getString("data"));
        assertEquals("let a = 2;", BusinessDataServiceHelper.loadSingle("S1ID", "ide_pluginscript").getString("txt_scriptcontext_tag"));
        // The rule update takes its ids from the page cache, here ["CR1"].
        caller.getPageCache().put("ruleIds", JSON.toJSONString(List.of("CR1")));
        update("botp_cr", "APP1");
        assertEquals("rule v2", BusinessDataServiceHelper.loadSingle("CR1", "botp_cr").getString("data"));
        // under a shared root, the form of app demo2 is not this app's (demo)
        GITCodeHostingServiceImpl.saveFile("form2.dym", "<DeployMetadata><bos_formmeta><id>F2</id></bos_formmeta></DeployMetadata>",
                personal + "/datamodel/kd/1.0/main/demo2/metadata");
        row("bos_formmeta", "id", "F1", "number", "form1", "data", "v1");
        // With root "datamodel", form2.dym of app demo2 is in the repository too, but only app
        // demo's files may be deployed.
        root = "datamodel";
        update("app", "APP1");
        assertEquals("v2", BusinessDataServiceHelper.loadSingle("F1", "bos_formmeta").getString("data"));
        assertNull(BusinessDataServiceHelper.loadSingle("F2", "bos_formmeta"));
    }

    @Test
    void updateMetaTellsOfMissingFilesAndFailedDeploys() {
        operate("page", "F1", "pull");
        // S1.ks was never written, so the script update only records a tip.
        update("script", "S1ID");
        assertEquals(List.of("tip: 本地仓库没有该文件资源，无法更新"), view.getRecords());
        // The deleted form file brings a tip whose wording differs from the script's.
        assertTrue(new File(personal + "/" + ROOT, "form1.dym").delete());
        update("page", "F1");
        assertEquals(List.of("tip: 本地仓库没有文件该文件资源，无法更新"), view.getRecords());
        // A broken form file gives one error naming that file, and no other record.
        inRepository("form2.dym", "not xml");
        update("app", "APP1");
        assertEquals(1, view.getRecords().size(), view.getRecords().toString());
        assertTrue(view.getRecords().get(0).startsWith("error: 更新表单元数据 form2.dym 失败：not a deploy file"));
        // A broken app file gives an error for the app as the first record.
        inRepository("demo.app", "not xml");
        update("app", "APP1");
        assertTrue(view.getRecords().get(0).startsWith("error: 更新应用元数据 APP1 失败：not a deploy file"), view.getRecords().toString());
    }
}
