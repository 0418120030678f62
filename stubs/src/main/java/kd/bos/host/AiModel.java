/*
 * Stand-in of the platform host: the AI model behind the assistant. There is no model here: it keeps the requests
 * it is sent and answers a scene with the reply the host gave it for that scene, or null when it has none.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AiModel {
    private static final Map<String, String> REPLIES = new ConcurrentHashMap<>();
    private static final List<String> REQUESTS = new ArrayList<>();

    public static String ask(String scene, String request) {
        REQUESTS.add(scene + " " + request);
        return REPLIES.get(scene);
    }

    /** Host side: the reply to give for a scene (null: none). */
    public static void reply(String scene, String reply) {
        if (reply == null) {
            REPLIES.remove(scene);
        } else {
            REPLIES.put(scene, reply);
        }
    }

    /** Host side: the requests sent, "scene request" each. */
    public static List<String> getRequests() {
        return REQUESTS;
    }
}
