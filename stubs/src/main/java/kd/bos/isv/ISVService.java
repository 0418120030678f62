/* Stand-in of the platform host: the developer (ISV) of this environment; the start sets its id. */
package kd.bos.isv;

public class ISVService {
    private static final ISVInfo INFO = new ISVInfo();

    public static ISVInfo getISVInfo() {
        return INFO;
    }

    /** Host side: the ISV id of this environment. */
    public static void setId(String id) {
        INFO.id = id;
    }

    public static class ISVInfo {
        private String id;

        public String getId() {
            return id;
        }
    }
}
