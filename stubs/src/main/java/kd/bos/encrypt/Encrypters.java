/* Stand-in of the platform host: a reversible encoding ("enc:" + Base64); decoding text without the marker fails. */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {
    private static final String MARK = "enc:";

    public static String encode(String text) {
        return MARK + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        if (text == null || !text.startsWith(MARK)) {
            throw new IllegalArgumentException("not an encoded text");
        }
        return new String(Base64.getDecoder().decode(text.substring(MARK.length())), StandardCharsets.UTF_8);
    }
}
