/* Stand-in of the platform host: the extension locks of one element type (Field, BizRule, Operation, FormRule). */
package kd.bos.metadata.extensible;

import java.util.List;

import com.alibaba.fastjson.PropertyNamingStrategy;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType(naming = PropertyNamingStrategy.PascalCase)
public class ExtElement {
    private String type;
    private List<Item> items;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }
}
