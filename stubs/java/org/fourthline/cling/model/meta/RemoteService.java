/*
 * Stand-in for Cling (org.fourthline.cling), which is not served: only the members that this app
 * calls, each wrapping the object of jupnp (org.jupnp), the served fork of Cling, that does the work.
 */
package org.fourthline.cling.model.meta;

import java.net.URI;

public class RemoteService extends Service {
    RemoteService(org.jupnp.model.meta.RemoteService service) {
        super(service);
    }

    /** Relative to the device's descriptor URL, e.g. "/dev/<uuid>/svc/upnp-org/AVTransport/action". */
    public URI getControlURI() {
        return ((org.jupnp.model.meta.RemoteService) service).getControlURI();
    }
}
