/* Stand-in of the platform host: the metadata of an entity or a form, with its extension locks. */
package kd.bos.metadata;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.host.MetaMap;
import kd.bos.metadata.extensible.ExtElement;

public class AbstractMetadata extends MetaMap {
    public List<ExtElement> getExtElements() {
        Object elements = data.get("ExtElements");
        return elements == null ? null : JSON.parseArray(JSON.toJSONString(elements), ExtElement.class);
    }
}
