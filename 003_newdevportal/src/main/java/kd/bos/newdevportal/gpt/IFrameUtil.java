package kd.bos.newdevportal.gpt;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;

/**
 * Helpers for the assistant's iframe on the designer page.
 */
class IFrameUtil {
    private IFrameUtil() {
    }

    /** Tells the iframe to stop the animation it shows while an OCR result is worked on. */
    static void stopOcrAnimate(IFormView formView) {
        formView.executeClientCommand("stopOcrAnimate");
    }

    /** The object as JSON, in Base64 of its UTF-8 bytes, so that it can travel as one URL parameter. */
    static String toBase64(Object value) {
        return Base64.getEncoder().encodeToString(JSON.toJSONString(value).getBytes(StandardCharsets.UTF_8));
    }

    /** The relative URL that shows the form in the iframe, at the given height, with the params encoded. */
    static String buildUrl(int height, String formId, Map<String, String> params) {
        StringBuilder url = new StringBuilder("index.html?formId=").append(formId).append("&height=").append(height);
        params.forEach((key, value) -> url.append('&').append(key).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8)));
        return url.toString();
    }
}
