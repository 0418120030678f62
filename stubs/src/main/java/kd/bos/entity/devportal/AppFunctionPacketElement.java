/* Stand-in of the platform host: a function packet (business unit) of an app. */
package kd.bos.entity.devportal;

import kd.bos.dataentity.entity.LocaleString;

public class AppFunctionPacketElement {
    private final String id;
    private final LocaleString name;

    public AppFunctionPacketElement(String id, String name) {
        this.id = id;
        this.name = new LocaleString(name);
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }
}
