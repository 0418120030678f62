/*
 * Drives the Git hosting helpers against a bare repository on disk. Each test starts from a remote
 * holding one pushed commit, with form1.dym under ROOT. It clones that remote for alice, and
 * sometimes bob, then checks the status strings the helpers return for clone, commit, push, pull,
 * revert and conflict resolution. Path conventions differ between helpers: readFromRepository
 * takes a folder and a file name, while readFormGitUrl1 and revertFile take a path relative to the
 * clone root.
 */
package kd.bos.devportal.business.hosting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;

class GITCodeHostingServiceImplTest {
    /**
     * Folder inside each clone where the metadata files live; paths relative to the clone root
     * start with it.
     */
    private static final String ROOT = "datamodel/kd/1.0/main/demo/metadata";

    @TempDir
    Path tmp;
    private String remote;
    private String local;

    @BeforeEach
    void seedRemote() throws Exception {
        remote = tmp.resolve("remote.git").toString();
        Git.init().setBare(true).setDirectory(new File(remote)).setInitialBranch("master").call().close();
        String seed = tmp.resolve("seed").toString();
        GITCodeHostingServiceImpl.cloneRepository(remote, seed, "", ROOT, "u", "p");
        GITCodeHostingServiceImpl.saveFile("form1.dym", "v1", seed + "/" + ROOT);
        try (Git git = Git.open(new File(seed))) {
            git.add().addFilepattern(".").call();
            git.commit().setMessage("init").setAuthor("seed", "s@x").call();
            git.push().add("master").call();
        }
        // Only the path is fixed here; each test decides how the clone is made.
        local = tmp.resolve("local/alice").toString();
    }

    private String meta() {
        // Metadata folder of the alice clone for APP1; the tests save and read files there.
        return GitOperationUtil.getMetadataGitRepository(local, "APP1", ROOT);
    }

    @Test
    void branchesAndAccountChecksAgainstTheRemote() throws Exception {
        assertEquals(List.of("master"), GITCodeHostingServiceImpl.getBranchs(remote, "alice", "pw"));
        GITCodeHostingServiceImpl.checkRemoteAccount(remote, "alice", "pw");
        // checkAccount also clones into local, which the file check on the next line relies on.
        assertTrue(GITCodeHostingServiceImpl.checkAccount(remote, local, "master", ROOT, "alice", "pw"));
        assertTrue(new File(meta(), "form1.dym").exists());
    }

    @Test
    void missingRemoteFailsTheChecks() throws Exception {
        // A path where no repository was ever created.
        String missing = tmp.resolve("nothing.git").toString();
        assertThrows(GitAPIException.class, () -> GITCodeHostingServiceImpl.getBranchs(missing, "alice", "pw"));
        assertThrows(GitAPIException.class, () -> GITCodeHostingServiceImpl.checkRemoteAccount(missing, "alice", "pw"));
        assertFalse(GITCodeHostingServiceImpl.checkAccount(missing, local, "master", ROOT, "alice", "pw"));
        assertFalse("success".equals(GITCodeHostingServiceImpl.cloneRepository(missing, local, "master", ROOT, "alice", "pw")));
    }

    @Test
    void commitPushAndPullCarryAFileBetweenClones() throws Exception {
        assertEquals("success", GITCodeHostingServiceImpl.cloneRepository(remote, local, "master", ROOT, "alice", "pw"));
        GITCodeHostingServiceImpl.saveFile("S1.ks", "let a = 1;", meta());
        assertEquals("success", GITCodeHostingServiceImpl.commit(local, "add S1", List.of("S1.ks"), "alice"));
        // Committing the same unchanged file again yields nochange rather than an empty commit.
        assertEquals("nochange", GITCodeHostingServiceImpl.commit(local, "again", List.of("S1.ks"), "alice"));
        try (Git git = Git.open(new File(local))) {
            RevCommit head = git.log().setMaxCount(1).call().iterator().next();
            // The commit author is the user name passed to commit.
            assertEquals("alice", head.getAuthorIdent().getName());
        }
        assertEquals("let a = 1;", GITCodeHostingServiceImpl.readFormGitUrl1(local, "alice", "pw", ROOT + "/S1.ks"));
        // An empty set as the last argument still pushes alice's commit to master.
        assertEquals("success", GITCodeHostingServiceImpl.push("APP1", local, "master", ROOT, "alice", "pw", Set.of()));

        String other = tmp.resolve("local/bob").toString();
        // The six-argument pull with the remote URL fills bob's empty folder; the five-argument
        // form used later works on an existing clone.
        GITCodeHostingServiceImpl.pull(remote, other, "master", ROOT, "bob", "pw");
        assertEquals("let a = 1;", GITCodeHostingServiceImpl.readFromRepository(other + "/" + ROOT, "S1.ks"));
        GITCodeHostingServiceImpl.saveFile("S1.ks", "let a = 2;", other + "/" + ROOT);
        // commitAndPush reports both steps in one status, and nochange when nothing differs.
        assertEquals("success_commitandpush", GITCodeHostingServiceImpl.commitAndPush(other, "bob", "pw", "edit", List.of("S1.ks")));
        assertEquals("nochange", GITCodeHostingServiceImpl.commitAndPush(other, "bob", "pw", "again", List.of("S1.ks")));
        GITCodeHostingServiceImpl.pull(local, "master", ROOT, "alice", "pw");
        assertEquals("let a = 2;", GITCodeHostingServiceImpl.readFromRepository(meta(), "S1.ks"));
        // Missing files give the nofile marker from both read methods instead of an exception.
        assertEquals("nofile", GITCodeHostingServiceImpl.readFromRepository(meta(), "none.ks"));
        assertEquals("nofile", GITCodeHostingServiceImpl.readFormGitUrl1(local, "alice", "pw", ROOT + "/none.ks"));

        // bob pushes first: alice's push of her own commit is rejected
        GITCodeHostingServiceImpl.saveFile("S1.ks", "let a = 3;", other + "/" + ROOT);
        assertEquals("success_commitandpush", GITCodeHostingServiceImpl.commitAndPush(other, "bob", "pw", "edit", List.of("S1.ks")));
        GITCodeHostingServiceImpl.saveFile("T.ks", "t", meta());
        // Alice's new commit builds on the state before bob's second push, so the remote refuses
        // the non-fast-forward push and push returns that status name instead of success.
        assertEquals("success", GITCodeHostingServiceImpl.commit(local, "add T", List.of("T.ks"), "alice"));
        assertEquals("REJECTED_NONFASTFORWARD", GITCodeHostingServiceImpl.push("APP1", local, "master", ROOT, "alice", "pw", Set.of()));
    }

    @Test
    void revertsBringEditsBackToHead() throws Exception {
        GITCodeHostingServiceImpl.cloneRepository(remote, local, "master", ROOT, "alice", "pw");
        Path form = Path.of(meta(), "form1.dym");
        Files.writeString(form, "edited");
        GITCodeHostingServiceImpl.revertFile(local, ROOT + "/form1.dym");
        assertEquals("v1", Files.readString(form));
        Files.writeString(form, "edited");
        GITCodeHostingServiceImpl.revertPersonalRepository(local);
        assertEquals("v1", Files.readString(form));
        Files.writeString(form, "edited");
        assertEquals("success", GITCodeHostingServiceImpl.revertRepository(remote, local, "alice", "pw"));
        assertEquals("v1", Files.readString(form, StandardCharsets.UTF_8));
    }

    @Test
    void resolveWritesTheHostsVersionOfConflictingFilesAndCommits() throws Exception {
        GITCodeHostingServiceImpl.cloneRepository(remote, local, "master", ROOT, "alice", "pw");
        DynamicObject script = new DynamicObject("ide_pluginscript");
        script.set("id", "S1ID");
        script.set("txt_scriptnumber", "S1");
        script.set("txt_scriptcontext_tag", "host text");
        EntityStore.save(script);
        DynamicObject form = new DynamicObject("bos_formmeta");
        form.set("id", "F1");
        form.set("number", "form1");
        form.set("data", "host form");
        EntityStore.save(form);
        String result = GITCodeHostingServiceImpl.resolve("APP1", local, "master", ROOT, List.of(ROOT + "/S1.ks", ROOT + "/form1.dym"));
        assertEquals("success", result);
        String committedScript = GITCodeHostingServiceImpl.readFormGitUrl1(local, "alice", "pw", ROOT + "/S1.ks");
        // Only containment is checked, so the written file may hold more than the stored text.
        assertTrue(committedScript.contains("host text"));
        assertTrue(GITCodeHostingServiceImpl.readFormGitUrl1(local, "alice", "pw", ROOT + "/form1.dym").contains("host form"));
    }
}
