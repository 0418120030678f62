/*
 * Holds what a diff compares for one file: the commit ids and the texts of the old and new side.
 * Getters and setters only, with no logic.
 */
package kd.bos.devportal.business.git;

/**
 * What the diff form compares: one file of the personal repository, its last committed and its current text.
 */
public class GitDiffContext {
    /**
     * gitRootPath and personalGitRepository place the file the same way GitContext does.
     */
    private String gitRootPath;
    private String personalGitRepository;
    private String fileName;
    /**
     * filePath is kept apart from fileName, so the name alone is not a full path.
     */
    private String filePath;
    /**
     * oldCommit and oldContent are one side of the diff; newCommit and newContent are the other.
     */
    private String oldCommit;
    private String newCommit;
    private String oldContent;
    private String newContent;

    public String getGitRootPath() {
        return gitRootPath;
    }

    public void setGitRootPath(String gitRootPath) {
        this.gitRootPath = gitRootPath;
    }

    public String getPersonalGitRepository() {
        return personalGitRepository;
    }

    public void setPersonalGitRepository(String personalGitRepository) {
        this.personalGitRepository = personalGitRepository;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getOldCommit() {
        return oldCommit;
    }

    public void setOldCommit(String oldCommit) {
        this.oldCommit = oldCommit;
    }

    public String getNewCommit() {
        return newCommit;
    }

    public void setNewCommit(String newCommit) {
        this.newCommit = newCommit;
    }

    public String getOldContent() {
        return oldContent;
    }

    public void setOldContent(String oldContent) {
        this.oldContent = oldContent;
    }

    public String getNewContent() {
        return newContent;
    }

    public void setNewContent(String newContent) {
        this.newContent = newContent;
    }
}
