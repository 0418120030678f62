/*
 * Holds the state of one git operation as it passes between handlers, with plain getters and
 * setters and no logic. Handlers read it and write results back into it: GitCommitValidatorHandler
 * sets needCommit, GitDeleteHandler clears deleteResult when its commit fails, and
 * GitOperationUtils reads the login, URLs and repository paths.
 */
package kd.bos.devportal.business.git;

/**
 * What a git operation on a resource needs: the resource, the user and session, the git setting and the local
 * repository; serialized to JSON for the forms that the operations open.
 */
public class GitContext {
    /**
     * The resource the operation works on.
     */
    private String id;
    private String type;
    private String operateKey;
    /**
     * The key GitLoginHandler uses to look up the cached git login; when it is blank, the login
     * form opens.
     */
    private String sessionId;
    private String userName;
    /**
     * Sent together with userName as the credentials of a pull and a clone.
     */
    private String passWord;
    /**
     * bizAppId, bizUnitId and userName together select the user's git setting.
     */
    private String bizAppId;
    private String bizUnitId;
    private String gitUrl;
    private String gitBranch;
    private String gitRepository;
    /**
     * The folder inside the repository that holds the metadata files; getLastCommitFile puts it in
     * front of each file name.
     */
    private String gitRootPath;
    /**
     * The working directory of the user's local clone; openPersonal adds .git to it, and commits
     * go here.
     */
    private String personalGitRepository;
    /**
     * The remote that clone fetches from; pull and clone messages also name it.
     */
    private String gitPullUrl;
    private String gitPushUrl;
    /**
     * False until GitCommitValidatorHandler finds a deploy file whose text differs from its last
     * commit or has none.
     */
    private boolean needCommit;
    private boolean cloneRepository;
    /**
     * Starts true; only GitDeleteHandler sets it false, and only when its commit returns neither
     * success nor nochange.
     */
    private boolean deleteResult = true;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getBizUnitId() {
        return bizUnitId;
    }

    public void setBizUnitId(String bizUnitId) {
        this.bizUnitId = bizUnitId;
    }

    public String getGitUrl() {
        return gitUrl;
    }

    public void setGitUrl(String gitUrl) {
        this.gitUrl = gitUrl;
    }

    public String getGitBranch() {
        return gitBranch;
    }

    public void setGitBranch(String gitBranch) {
        this.gitBranch = gitBranch;
    }

    public String getGitRepository() {
        return gitRepository;
    }

    public void setGitRepository(String gitRepository) {
        this.gitRepository = gitRepository;
    }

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

    public String getGitPullUrl() {
        return gitPullUrl;
    }

    public void setGitPullUrl(String gitPullUrl) {
        this.gitPullUrl = gitPullUrl;
    }

    public String getGitPushUrl() {
        return gitPushUrl;
    }

    public void setGitPushUrl(String gitPushUrl) {
        this.gitPushUrl = gitPushUrl;
    }

    public boolean isNeedCommit() {
        return needCommit;
    }

    public void setNeedCommit(boolean needCommit) {
        this.needCommit = needCommit;
    }

    public boolean isCloneRepository() {
        return cloneRepository;
    }

    public void setCloneRepository(boolean cloneRepository) {
        this.cloneRepository = cloneRepository;
    }

    public boolean isDeleteResult() {
        return deleteResult;
    }

    public void setDeleteResult(boolean deleteResult) {
        this.deleteResult = deleteResult;
    }
}
