/*
 * Stand-in for Cling (org.fourthline.cling), which is not served: only the members that this app
 * calls, each wrapping the object of jupnp (org.jupnp), the served fork of Cling, that does the work.
 */
package org.fourthline.cling.model.meta;

public class RemoteDevice extends Device {
    public RemoteDevice(org.jupnp.model.meta.RemoteDevice device) {
        super(device);
    }

    public DeviceIdentity getIdentity() {
        return new DeviceIdentity(((org.jupnp.model.meta.RemoteDevice) device).getIdentity());
    }
}
