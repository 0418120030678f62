/* Stand-in of the platform host: the plug-in of a push operation's parameter form (its target bill and rule fields). */
package kd.bos.metadata.entity.operation;

public class PushParameterPlugin extends AbstractOpParameterPlugin<PushAndSaveParameter> {
    @Override
    public boolean check(StringBuilder errors) {
        return true;
    }

    @Override
    public PushAndSaveParameter get() {
        PushAndSaveParameter parameter = new PushAndSaveParameter();
        parameter.setTargetBill((String) getModel().getValue("targetbill"));
        parameter.setRuleId((String) getModel().getValue("ruleid"));
        return parameter;
    }
}
