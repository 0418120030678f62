/* Stand-in of the platform host: the parameter of copying an entry row. */
package kd.bos.metadata.entity.operation;

public class CopyEntryParameter extends OperationParameter {
}
