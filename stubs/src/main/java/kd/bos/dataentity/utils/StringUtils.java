/* Stand-in of the platform host: string helpers. */
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** Splits at any of the separator characters; empty pieces are dropped. */
    public static String[] split(String value, String separatorChars) {
        if (value == null) {
            return null;
        }
        java.util.List<String> parts = new java.util.ArrayList<>();
        java.util.StringTokenizer tokens = new java.util.StringTokenizer(value, separatorChars);
        while (tokens.hasMoreTokens()) {
            parts.add(tokens.nextToken());
        }
        return parts.toArray(new String[0]);
    }

    /** The texts of the values, one after the other. */
    public static String join(Object[] values) {
        StringBuilder text = new StringBuilder();
        for (Object value : values) {
            text.append(value == null ? "" : value);
        }
        return text.toString();
    }

    public static boolean startsWith(String value, String prefix) {
        return value != null && prefix != null && value.startsWith(prefix);
    }
}
