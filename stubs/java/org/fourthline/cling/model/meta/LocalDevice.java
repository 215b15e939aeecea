/*
 * Stand-in for Cling (org.fourthline.cling), which is not served: only the members that this app
 * calls, each wrapping the object of jupnp (org.jupnp), the served fork of Cling, that does the work.
 */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.types.DeviceType;

public class LocalDevice extends Device {
    public LocalDevice(DeviceIdentity identity, DeviceType type, DeviceDetails details, LocalService service)
            throws ValidationException {
        this(create(identity, type, details, service));
    }

    LocalDevice(org.jupnp.model.meta.LocalDevice device) {
        super(device);
    }

    private static org.jupnp.model.meta.LocalDevice create(DeviceIdentity identity, DeviceType type,
            DeviceDetails details, LocalService service) throws ValidationException {
        try {
            return new org.jupnp.model.meta.LocalDevice(identity.identity, type.deviceType, details.details,
                    service == null ? null : (org.jupnp.model.meta.LocalService) service.service);
        } catch (org.jupnp.model.ValidationException e) {
            throw new ValidationException(e.getMessage(), e);
        }
    }
}
