/*
 * Stand-in for Cling (org.fourthline.cling), which is not served: only the members that this app
 * calls, each wrapping the object of jupnp (org.jupnp), the served fork of Cling, that does the work.
 */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Forwards to a jupnp registry: getDevices wraps each device into a new list, and each listener
 * gets an adapter relaying only remote additions and removals, mapped by listener so
 * removeListener can unregister it.
 */
public class Registry {
    private final org.jupnp.registry.Registry registry;
    private final Map<RegistryListener, org.jupnp.registry.RegistryListener> listeners = new ConcurrentHashMap<>();

    public Registry(org.jupnp.registry.Registry registry) {
        this.registry = registry;
    }

    public Collection<Device> getDevices() {
        Collection<Device> devices = new ArrayList<>();
        for (org.jupnp.model.meta.Device<?, ?, ?> device : registry.getDevices()) {
            devices.add(Device.wrap(device));
        }
        return devices;
    }

    public void addListener(final RegistryListener listener) {
        org.jupnp.registry.RegistryListener forward = new org.jupnp.registry.DefaultRegistryListener() {
            @Override
            public void remoteDeviceAdded(org.jupnp.registry.Registry r, org.jupnp.model.meta.RemoteDevice device) {
                listener.remoteDeviceAdded(Registry.this, new RemoteDevice(device));
            }

            @Override
            public void remoteDeviceRemoved(org.jupnp.registry.Registry r, org.jupnp.model.meta.RemoteDevice device) {
                listener.remoteDeviceRemoved(Registry.this, new RemoteDevice(device));
            }
        };
        listeners.put(listener, forward);
        registry.addListener(forward);
    }

    public void removeListener(RegistryListener listener) {
        org.jupnp.registry.RegistryListener forward = listeners.remove(listener);
        if (forward != null) {
            registry.removeListener(forward);
        }
    }

    public void removeAllRemoteDevices() {
        registry.removeAllRemoteDevices();
    }
}
