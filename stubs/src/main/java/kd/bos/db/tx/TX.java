/* Stand-in of the platform host: a transaction over the in-memory entity store. */
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }
}
