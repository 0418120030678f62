/* Stand-in of the platform host: the parameter of an operation (one class for each kind of operation). */
package kd.bos.metadata.entity.operation;

public class OperationParameter {
}
