/*
 * Tests GitCommitPlugin, the commit form for a page, a script or a whole app, against a local JGit
 * clone. host() declares the form's layout and seeds the app's name rows. setUp saves an app with
 * one unit, page and script and commits their current deploy files to the clone, so HEAD starts
 * equal to the host. Each test changes host rows to create differences and opens the form with a
 * serialized GitContext. It then checks the listed rows, the child forms opened, the recorded tips
 * and what ends up in HEAD.
 */
package kd.bos.devportal.git.pluginnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.devportal.business.git.GitContext;
import kd.bos.devportal.business.git.GitDiffContext;
import kd.bos.devportal.business.git.GitOperationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.EntityStore;
import kd.bos.host.FormLayouts;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;

class GitCommitPluginTest {
    private static final String ROOT = "datamodel/kd/1.0/main/demo/metadata";

    @TempDir
    Path tmp;
    private String personal;
    private String gitContext;

    @BeforeAll
    static void host() throws Exception {
        // Two grids: entryentity holds the files to commit with their content and merge flags, and
        // fileentryentity holds the selectable app files. iscompare, issave and select default to
        // false.
        FormLayouts.declare("bos_devp_gitcommit_new", "{controls:{entryentity:'EntryGrid',fileentryentity:'EntryGrid',address:'Label',"
                + "branch:'Label'},entries:{entryentity:['filename','status','filestatus','operate','content','issave','iscompare'],"
                + "fileentryentity:['select','name','number','type','id','unitid','unitname','choosefilestatus']},"
                + "fields:{iscompare:false,issave:false,select:false}}");
        // The zh_CN name row gives the app a localized name; one test moves it to another locale
        // while the list is built.
        DB.connection().createStatement().execute("delete from t_meta_bizapp; delete from t_meta_bizapp_l;"
                + "insert into t_meta_bizapp values ('APP1', 'demo'); insert into t_meta_bizapp_l values ('APP1', 'zh_CN', '演示')");
    }

    /**
     * Fields alternate name and value. changePage and the script updates save rows with an
     * existing id and expect the new values to take the old row's place.
     */
    private static void row(String entity, Object... fields) {
        DynamicObject row = new DynamicObject(entity);
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        EntityStore.save(row);
    }

    /** The app, its page and script in the host; a clone whose HEAD holds their deploy files as they are now. */
    @BeforeEach
    void setUp() throws Exception {
        row("bos_devportal_bizapp", "id", "APP1", "number", "demo");
        row("bos_devportal_bizunit", "id", "UNIT1", "name", "单元", "bizapp", "APP1");
        row("bos_formmeta", "id", "FORM1", "number", "demo_bill", "name", "单据", "bizappid", "APP1");
        row("bos_devportal_unitrelform", "id", "R1", "bizapp", "APP1", "bizunit", "UNIT1", "form", "FORM1");
        row("ide_pluginscript", "id", "KS1", "txt_scriptnumber", "myks", "txt_scriptname", "脚本", "bizappid", "APP1",
                "bizunitid", "UNIT1", "txt_scriptcontext_tag", "let a = 1;");
        Git.init().setBare(true).setDirectory(tmp.resolve("remote.git").toFile()).call().close();
        personal = tmp.resolve("repo/alice").toString();
        try (Git git = Git.cloneRepository().setURI(tmp.resolve("remote.git").toUri().toString()).setDirectory(new File(personal)).call()) {
            // Each app deploy file is written flat under ROOT, so names such as demo_bill.dym and
            // myks.ks are what later diffs and commits are keyed by.
            for (DeployFile file : MetadataDao.getAppDeployFile("APP1")) {
                Files.createDirectories(Path.of(personal, ROOT));
                Files.writeString(Path.of(personal, ROOT, file.getFileName()), file.getFileContent());
            }
            git.add().addFilepattern(".").call();
            git.commit().setMessage("init").setAuthor("seed", "s@x").call();
        }
    }

    private IFormView open(String type, String id) {
        GitContext context = new GitContext();
        context.setType(type);
        context.setId(id);
        context.setBizAppId("APP1");
        context.setUserName("alice");
        context.setPersonalGitRepository(personal);
        context.setGitRootPath(ROOT);
        context.setGitBranch("master");
        // Kept in a field because commit-and-push is expected to return this exact string.
        gitContext = SerializationUtils.toJsonString(context);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_gitcommit_new");
        parameter.setCustomParam("gitContext", gitContext);
        return IFormView.open(parameter, null, new GitCommitPlugin());
    }

    private static List<String> column(IFormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    private RevCommit head() throws Exception {
        try (Git git = Git.open(new File(personal))) {
            return git.log().setMaxCount(1).call().iterator().next();
        }
    }

    /**
     * Text of the file under ROOT in the last commit, used to check what was committed.
     */
    private String headFile(String name) {
        return GitOperationUtils.getLastCommitFile(personal, ROOT, name);
    }

    private static void changePage() {
        // A new name changes the page's deploy file, so it no longer matches HEAD.
        row("bos_formmeta", "id", "FORM1", "number", "demo_bill", "name", "单据二", "bizappid", "APP1");
    }

    @Test
    void changedPageCommitsItsFileAsTheUserAndReturnsSuccess() throws Exception {
        changePage();
        IFormView view = open("page", "FORM1");
        // A page context lists only its own file, and iscompare false marks a row that differs
        // from HEAD.
        assertEquals(List.of("demo_bill.dym"), column(view, "entryentity", "filename"));
        assertEquals(List.of("false"), column(view, "entryentity", "iscompare"));

        // Surrounding spaces are expected to be trimmed from the commit message.
        view.getModel().setValue("annotation", "  change the bill ");
        view.click("btnok");

        // Plain OK returns type commit with no gitContext, unlike commit-and-push.
        assertEquals(Map.of("result", "success", "type", "commit"), view.getReturnData());
        assertTrue(view.isClosed());
        RevCommit head = head();
        assertEquals("change the bill", head.getFullMessage());
        assertEquals("alice", head.getAuthorIdent().getName());
        // HEAD must now hold the page's current deploy file text, committed as the context's user.
        assertEquals(MetadataDao.getFormDeployFile("FORM1").get(0).getFileContent(), headFile("demo_bill.dym"));
    }

    @Test
    void appListsItsChangedFilesAndCommitsTheCheckedOnesForPush() throws Exception {
        changePage();
        // the app has no zh_CN name row while the list is built
        DB.connection().createStatement().execute("update t_meta_bizapp_l set flocaleid = 'en_US'");
        // For an app context the file grid lists only files that differ from HEAD, here just the
        // page, with its unit and a Modified status coloured #ff991c.
        IFormView view = open("app", "APP1");
        DB.connection().createStatement().execute("update t_meta_bizapp_l set flocaleid = 'zh_CN'");
        assertEquals(List.of("demo_bill"), column(view, "fileentryentity", "number"));
        assertEquals(List.of("Modified"), column(view, "fileentryentity", "choosefilestatus"));
        assertEquals(List.of("单元"), column(view, "fileentryentity", "unitname"));
        assertTrue(view.getRecords().contains("cellStyle fileentryentity: [choosefilestatus[0] #ff991c]"));

        // nextstop with nothing selected only shows a tip.
        view.click("nextstop");
        assertEquals("tip: 请先选择要提交的文件。", view.getRecords().get(view.getRecords().size() - 1));
        row("ide_pluginscript", "id", "KS1", "txt_scriptnumber", "myks", "txt_scriptname", "脚本", "bizappid", "APP1",
                "bizunitid", "UNIT1", "txt_scriptcontext_tag", "let a = 2;");
        // After the script changes, updatestatus rebuilds the list and adds myks.
        view.click("updatestatus");
        assertEquals(List.of("demo_bill", "myks"), column(view, "fileentryentity", "number"));
        // Checking one row is also expected to clear the grid's column-wide select value on the
        // client.
        view.getModel().setValue("select", true, 0);
        assertTrue(view.getRecords().contains("invoke: fileentryentity.setGridColAllValue [{\"v\":false,\"c\":\"select\"}]"));
        // Only the checked page moves into the commit grid.
        view.click("nextstop");
        assertEquals(List.of("demo_bill.dym"), column(view, "entryentity", "filename"));

        view.getModel().setValue("annotation", "app files");
        view.click("commitpush");
        // Commit-and-push returns the context string the form was opened with.
        assertEquals(Map.of("result", "success", "type", "commitAndPush", "gitContext", gitContext), view.getReturnData());
        assertEquals(MetadataDao.getFormDeployFile("FORM1").get(0).getFileContent(), headFile("demo_bill.dym"));
        // The unchecked script is left out, so HEAD still holds its first text.
        assertEquals("let a = 1;", headFile("myks.ks").replaceAll("(?s).*<context>(.*)</context>.*", "$1"));
    }

    @Test
    void unchangedRowLosesItsLinkAndBlankMessageStops() throws Exception {
        IFormView view = open("page", "FORM1");
        // An unchanged row has iscompare true and its operate link removed.
        assertEquals(List.of("true"), column(view, "entryentity", "iscompare"));
        assertTrue(view.getRecords().contains("nolink entryentity[0]: [operate]"));

        // A blank message stops with a tip; the form stays open and HEAD keeps the init commit.
        view.click("btnok");
        assertEquals("tip: 请先填写提交说明。", view.getRecords().get(view.getRecords().size() - 1));
        assertFalse(view.isClosed());
        assertEquals("init", head().getFullMessage());
    }

    @Test
    void mergedPageTextIsSavedAndCommitted() throws Exception {
        changePage();
        IFormView view = open("page", "FORM1");
        ((EntryGrid) view.getControl("entryentity")).hyperLinkClick("operate", 0);
        // For a page the operate link opened the merge form, with the HEAD text as lastDym and the
        // row's text as baseDym.
        FormShowParameter merge = view.getShownForms().get(0);
        assertEquals("bos_devp_metamerge_new", merge.getFormId());
        assertEquals(List.of(headFile("demo_bill.dym"), view.getModel().getValue("content", 0), "page", "demo_bill.dym"),
                List.of(merge.getCustomParam("lastDym"), merge.getCustomParam("baseDym"), merge.getCustomParam("metaType"), merge.getCustomParam("number")));

        IFormView mergeView = IFormView.open(merge, view);
        // The merge form returns the merged text, which replaces the row content and marks the row
        // saved and merged.
        mergeView.returnDataToParent("<merged/>");
        mergeView.close();
        assertEquals(List.of("<merged/>", "true", "已合并"), List.of(view.getModel().getValue("content", 0),
                view.getModel().getValue("issave", 0).toString(), view.getModel().getValue("filestatus", 0)));

        view.getModel().setValue("annotation", "merged");
        view.click("btnok");
        // The merged text, not the host's deploy file, is what gets committed.
        assertEquals("<merged/>", headFile("demo_bill.dym"));
    }

    @Test
    void scriptDiffSavedBackToTheCommittedTextLeavesNothingToCompare() throws Exception {
        String committed = headFile("myks.ks");
        // The script row is rewritten with new text so it differs from HEAD.
        row("ide_pluginscript", "id", "KS1", "txt_scriptnumber", "myks", "bizappid", "APP1", "txt_scriptcontext_tag", "let a = 3;");
        IFormView view = open("script", "KS1");
        EntryGrid grid = view.getControl("entryentity");
        // For a script the operate link opens the Git diff form instead, with its context passed
        // as JSON.
        grid.hyperLinkClick("operate", 0);
        FormShowParameter diff = view.getShownForms().get(0);
        assertEquals("bos_devp_gitdiff", diff.getFormId());
        GitDiffContext context = SerializationUtils.fromJsonString((String) diff.getCustomParam("diffContext"), GitDiffContext.class);
        // The old side is the HEAD commit and its text; the new side is labelled YourVersion.
        assertEquals(List.of("myks.ks", head().getName(), "YourVersion", committed),
                List.of(context.getFileName(), context.getOldCommit(), context.getNewCommit(), context.getOldContent()));

        // The working file is reset to the committed text before the diff form returns true.
        Files.writeString(Path.of(personal, ROOT, "myks.ks"), committed);
        IFormView diffView = IFormView.open(diff, view);
        diffView.returnDataToParent(true);
        diffView.close();
        // On a true return the row takes the working file's text again and is marked merged.
        assertEquals(committed, view.getModel().getValue("content", 0));
        assertEquals("已合并", view.getModel().getValue("filestatus", 0));
        grid.hyperLinkClick("operate", 0);
        // With no difference left, operate only shows a tip.
        assertEquals("tip: 当前元数据没有差异，无需比较。", view.getRecords().get(view.getRecords().size() - 1));
    }
}
