/* Stand-in of the platform host: the context of the current request (the signed-in user, tenant and a trace id), set by the host. */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private final String traceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    private String userId;
    private String userName;
    private String tenantId;

    public static RequestContext get() {
        return CURRENT;
    }

    /** Host side: the signed-in user and the tenant. */
    public static void set(String userId, String userName, String tenantId) {
        CURRENT.userId = userId;
        CURRENT.userName = userName;
        CURRENT.tenantId = tenantId;
    }

    public kd.bos.lang.Lang getLang() {
        return kd.bos.lang.Lang.get();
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

    public String getUserName() {
        return userName;
    }

    public String getTenantId() {
        return tenantId;
    }
}
