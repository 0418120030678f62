/* Stand-in of the platform host: the stored design record of an entity (an ORM bean). */
package kd.bos.metadata.entity;

public class DesignEntityMeta {
    private String id;
    private long version;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }
}
