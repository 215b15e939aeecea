/*
 * Stand-in for Cling (org.fourthline.cling), which is not served: only the members that this app
 * calls, each wrapping the object of jupnp (org.jupnp), the served fork of Cling, that does the work.
 */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.ServiceType;
import org.jupnp.model.types.ServiceId;

public abstract class Service {
    final org.jupnp.model.meta.Service<?, ?> service;

    Service(org.jupnp.model.meta.Service<?, ?> service) {
        this.service = service;
    }

    static Service wrap(org.jupnp.model.meta.Service<?, ?> service) {
        if (service instanceof org.jupnp.model.meta.RemoteService) {
            return new RemoteService((org.jupnp.model.meta.RemoteService) service);
        }
        return new LocalService((org.jupnp.model.meta.LocalService<?>) service);
    }

    public ServiceType getServiceType() {
        return new ServiceType(service.getServiceType());
    }

    /** Its text is the service id URN, e.g. "urn:upnp-org:serviceId:AVTransport". */
    public ServiceId getServiceId() {
        return service.getServiceId();
    }
}
