/* Stand-in of the platform host: a text in several languages; here one. */
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
