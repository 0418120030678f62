/* Stand-in of the platform host: the languages; the current one is zh_CN. */
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
