/* Stand-in of the platform host: the metadata of an app (a row of bos_devportal_bizapp); its function packets are the rows of bos_devportal_bizunit with its id in bizapp. */
package kd.bos.metadata.devportal;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.host.EntityStore;
import kd.bos.orm.query.QFilter;

public class AppMetadata {
    private final DynamicObject row;

    public AppMetadata(DynamicObject row) {
        this.row = row;
    }

    public List<AppFunctionPacketElement> getAppFunctionPackets() {
        return EntityStore.find("bos_devportal_bizunit", new QFilter[]{new QFilter("bizapp", "=", row.getPkValue())}).stream()
                .map(unit -> new AppFunctionPacketElement(unit.getString("id"), unit.getString("name"))).collect(Collectors.toList());
    }

    public String getNumber() {
        return row.getString("number");
    }

    public String getBizCloudID() {
        return row.getString("bizcloud_id");
    }
}
