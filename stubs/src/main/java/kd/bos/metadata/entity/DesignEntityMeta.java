/* Stand-in of the platform host: the stored design record of an entity (an ORM bean). */
package kd.bos.metadata.entity;

public class DesignEntityMeta {
    private long version;

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }
}
