/*
 * Stand-in for Cling (org.fourthline.cling), which is not served: only the members that this app
 * calls, each wrapping the object of jupnp (org.jupnp), the served fork of Cling, that does the work.
 */
package org.fourthline.cling.model.meta;

public class LocalService extends Service {
    LocalService(org.jupnp.model.meta.LocalService<?> service) {
        super(service);
    }
}
