package kd.bos.devportal.business.git;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

public class GitRepositoryHelper {
    private GitRepositoryHelper() {
    }

    /** Opens the repository whose ".git" folder is given; a missing one throws. */
    public static Repository openRepository(File gitDir) throws IOException {
        return new FileRepositoryBuilder().setGitDir(gitDir).setMustExist(true).build();
    }
}
