/* Stand-in of the platform host: hands out the attribute store of a session, in memory. */
package kd.bos.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionDAOFactory {
    private static final Map<String, SessionDAO> SESSIONS = new ConcurrentHashMap<>();

    public static SessionDAO getSessionDAO(String sessionId) {
        return SESSIONS.computeIfAbsent(sessionId, id -> new SessionDAO());
    }
}
