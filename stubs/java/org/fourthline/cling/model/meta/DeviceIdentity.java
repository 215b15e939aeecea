/*
 * Stand-in for Cling (org.fourthline.cling), which is not served: only the members that this app
 * calls, each wrapping the object of jupnp (org.jupnp), the served fork of Cling, that does the work.
 */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDN;

import java.net.URL;

public class DeviceIdentity {
    final org.jupnp.model.meta.DeviceIdentity identity;

    public DeviceIdentity(UDN udn) {
        this(new org.jupnp.model.meta.DeviceIdentity(udn.udn));
    }

    DeviceIdentity(org.jupnp.model.meta.DeviceIdentity identity) {
        this.identity = identity;
    }

    public UDN getUdn() {
        return new UDN(identity.getUdn().getIdentifierString());
    }

    /** Where a remote device's description was read; null for a local device. */
    public URL getDescriptorURL() {
        return identity instanceof org.jupnp.model.meta.RemoteDeviceIdentity
                ? ((org.jupnp.model.meta.RemoteDeviceIdentity) identity).getDescriptorURL() : null;
    }
}
