/* Stand-in of the platform host: a file an import runs first, enabled or not. */
package kd.bos.metadata.entity.operation;

public class ImportPreInsFile {
    private final String file;
    private final boolean enabled;

    public ImportPreInsFile(String file, boolean enabled) {
        this.file = file;
        this.enabled = enabled;
    }
}
