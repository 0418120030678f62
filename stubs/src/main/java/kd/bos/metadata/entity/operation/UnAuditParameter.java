/* Stand-in of the platform host: the parameter of an unaudit. */
package kd.bos.metadata.entity.operation;

public class UnAuditParameter extends AuditParameter {
}
