/* Stand-in of the platform host: why a metadata log entry was written. */
package kd.bos.metadata.dao;

public enum MetaLogType {
    AppImport;

    public String getValue() {
        return name();
    }
}
