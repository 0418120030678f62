/* Stand-in of the platform host: the plug-in of a form that sets an operation's parameter. */
package kd.bos.metadata.entity.operation;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractOpParameterPlugin<T extends OperationParameter> extends AbstractFormPlugin {
    /** False, with the reasons in the builder, when the parameter cannot be saved. */
    public abstract boolean check(StringBuilder errors);

    public abstract T get();
}
