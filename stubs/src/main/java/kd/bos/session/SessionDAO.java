/* Stand-in of the platform host: the attributes of one session. */
package kd.bos.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionDAO {
    private final Map<String, String> attributes = new ConcurrentHashMap<>();

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }
}
