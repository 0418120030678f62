/* Stand-in of the platform host: no parameter. */
package kd.bos.metadata.entity.operation;

public class NoneParameter extends OperationParameter {
}
