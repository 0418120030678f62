/* Stand-in of the platform host: how two data sets are joined. */
package kd.bos.algo;

public enum JoinType {
    INNER
}
