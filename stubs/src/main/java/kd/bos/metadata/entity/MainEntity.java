/* Stand-in of the platform host: the root entity of a business object, with its operations and rules. */
package kd.bos.metadata.entity;

import java.util.List;

import kd.bos.metadata.entity.operation.NetCtrlOperation;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.entity.rule.BizRule;

public class MainEntity extends EntityItem<Object> {
    public String getPkId() {
        return str("PkId");
    }

    public List<Operation> getOperations() {
        return list("Operations", Operation.class);
    }

    public List<BizRule> getRules() {
        return list("Rules", BizRule.class);
    }

    public List<NetCtrlOperation> getNetworkControl() {
        return list("NetworkControl", NetCtrlOperation.class);
    }
}
