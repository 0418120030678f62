package kd.bos.newdevportal.gpt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Reads an answer of the assistant: a JSON object, which the model may wrap in a ```json fence.
 */
class GPTMockUtil {
    private static final Pattern FENCE = Pattern.compile("\\s*```(?:json)?(.*?)```\\s*", Pattern.DOTALL);

    private GPTMockUtil() {
    }

    static JSONObject parseObject(String text) {
        Matcher fence = FENCE.matcher(text);
        return JSON.parseObject(fence.matches() ? fence.group(1) : text);
    }
}
