/*
 * Stand-in for Cling (org.fourthline.cling), which is not served: only the members that this app
 * calls, each wrapping the object of jupnp (org.jupnp), the served fork of Cling, that does the work.
 */
package org.fourthline.cling.model.meta;

public class DeviceDetails {
    final org.jupnp.model.meta.DeviceDetails details;

    public DeviceDetails(String friendlyName) {
        this(new org.jupnp.model.meta.DeviceDetails(friendlyName));
    }

    DeviceDetails(org.jupnp.model.meta.DeviceDetails details) {
        this.details = details;
    }

    public String getFriendlyName() {
        return details.getFriendlyName();
    }
}
