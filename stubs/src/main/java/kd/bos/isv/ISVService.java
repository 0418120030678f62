/* Stand-in of the platform host: gives the current developer (ISV), which the host sets. */
package kd.bos.isv;

public class ISVService {
    private static final ISVInfo INFO = new ISVInfo();

    public static ISVInfo getISVInfo() {
        return INFO;
    }

    /** Host side: sets the current ISV id. */
    public static void setCurrent(String id) {
        INFO.setId(id);
    }
}
