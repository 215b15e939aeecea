/*
 * Stand-in for Cling (org.fourthline.cling), which is not served: only the members that this app
 * calls, each wrapping the object of jupnp (org.jupnp), the served fork of Cling, that does the work.
 */
package org.fourthline.cling.model.types;

public class DeviceType {
    public final org.jupnp.model.types.DeviceType deviceType;

    public DeviceType(String namespace, String type, int version) {
        deviceType = new org.jupnp.model.types.DeviceType(namespace, type, version);
    }
}
