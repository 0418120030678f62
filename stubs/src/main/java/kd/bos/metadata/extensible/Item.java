/* Stand-in of the platform host: the locked properties (props) of one element, named by its id. */
package kd.bos.metadata.extensible;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.PropertyNamingStrategy;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType(naming = PropertyNamingStrategy.PascalCase)
public class Item {
    private String id;
    private List<Prop> props = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Prop> getProps() {
        return props;
    }

    public void setProps(List<Prop> props) {
        this.props = props;
    }

    /** A new list of the props' ids. */
    @JSONField(serialize = false)
    public List<String> getPropIds() {
        return props.stream().map(Prop::getId).collect(Collectors.toList());
    }
}
