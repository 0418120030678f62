/* Stand-in of the platform host: one deploy file of a metadata object (name and text). */
package kd.bos.metadata.deploy;

public class DeployFile {
    private final String fileName;
    private final String fileContent;

    public DeployFile(String fileName, String fileContent) {
        this.fileName = fileName;
        this.fileContent = fileContent;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileContent() {
        return fileContent;
    }
}
