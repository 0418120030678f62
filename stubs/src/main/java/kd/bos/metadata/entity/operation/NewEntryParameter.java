/* Stand-in of the platform host: the parameter of adding an entry row. */
package kd.bos.metadata.entity.operation;

public class NewEntryParameter extends EntryOpParameter {
}
