/* Stand-in of the platform host: the root entity of a bill. */
package kd.bos.metadata.entity;

public class BillEntity extends MainEntity {
}
