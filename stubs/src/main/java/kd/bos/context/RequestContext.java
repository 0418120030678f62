/* Stand-in of the platform host: the context of the current request (the signed-in user), set by the host. */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private String userId;

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return userId;
    }

    /** Host side: the signed-in user. */
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
