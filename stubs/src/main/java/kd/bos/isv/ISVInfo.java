/* Stand-in of the platform host: the developer (ISV) of this environment. */
package kd.bos.isv;

public class ISVInfo {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
