/* Stand-in of the platform host: listens to the rows of an entry grid being packed. */
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
