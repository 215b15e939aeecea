/*
 * Stand-in for Cling (org.fourthline.cling), which is not served: only the members that this app
 * calls, each wrapping the object of jupnp (org.jupnp), the served fork of Cling, that does the work.
 */
package org.fourthline.cling.model.types;

public class ServiceType {
    private final org.jupnp.model.types.ServiceType serviceType;

    public ServiceType(org.jupnp.model.types.ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    /** The bare type, e.g. "AVTransport". */
    public String getType() {
        return serviceType.getType();
    }

    /** The full URN, e.g. "urn:schemas-upnp-org:service:AVTransport:1". */
    @Override
    public String toString() {
        return serviceType.toString();
    }
}
