/*
 * Stand-in for Cling (org.fourthline.cling), which is not served: only the members that this app
 * calls, each wrapping the object of jupnp (org.jupnp), the served fork of Cling, that does the work.
 */
package org.fourthline.cling.model.meta;

/** Equal, with the same hash code, exactly when the wrapped jupnp devices are. */
public abstract class Device {
    final org.jupnp.model.meta.Device<?, ?, ?> device;

    Device(org.jupnp.model.meta.Device<?, ?, ?> device) {
        this.device = device;
    }

    public static Device wrap(org.jupnp.model.meta.Device<?, ?, ?> device) {
        if (device instanceof org.jupnp.model.meta.RemoteDevice) {
            return new RemoteDevice((org.jupnp.model.meta.RemoteDevice) device);
        }
        return new LocalDevice((org.jupnp.model.meta.LocalDevice) device);
    }

    public DeviceDetails getDetails() {
        return device.getDetails() == null ? null : new DeviceDetails(device.getDetails());
    }

    public Service[] getServices() {
        org.jupnp.model.meta.Service<?, ?>[] services = device.getServices();
        Service[] wrapped = new Service[services.length];
        for (int i = 0; i < services.length; i++) {
            wrapped[i] = Service.wrap(services[i]);
        }
        return wrapped;
    }

    public String getDisplayString() {
        return device.getDisplayString();
    }

    public boolean isFullyHydrated() {
        return device.isFullyHydrated();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Device && device.equals(((Device) o).device);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }
}
