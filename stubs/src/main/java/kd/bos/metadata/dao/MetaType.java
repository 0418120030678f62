/* Stand-in of the platform host: the kinds of metadata a log entry is about. */
package kd.bos.metadata.dao;

public enum MetaType {
    Form, App;

    public String getValue() {
        return name();
    }
}
