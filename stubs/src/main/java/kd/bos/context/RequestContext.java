/* Stand-in of the platform host: the context of the current request (the signed-in user, a trace id), set by the host. */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private final String traceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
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

    public String getTraceId() {
        return traceId;
    }
}
