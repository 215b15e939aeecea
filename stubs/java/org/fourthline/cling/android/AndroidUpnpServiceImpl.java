/*
 * Stand-in for Cling (org.fourthline.cling), which is not served: only the members that this app
 * calls, each wrapping the object of jupnp (org.jupnp), the served fork of Cling, that does the work.
 */
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * An Android service running a started jupnp UpnpService, shut down in onDestroy. Its network is
 * this machine's loopback: the stand-in hotspot's namespace holds the renderers.
 */
public class AndroidUpnpServiceImpl extends Service {
    protected UpnpService upnpService;
    protected IBinder binder;

    @Override
    public void onCreate() {
        super.onCreate();
        // false: jupnp's default configuration refuses Android unless told that this is meant.
        upnpService = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration(false) {
            @Override
            protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
                return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
                    @Override
                    protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                        return iface.isUp() && iface.isLoopback();
                    }

                    @Override
                    protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
                        return address instanceof Inet4Address && address.isLoopbackAddress();
                    }
                };
            }
        });
        upnpService.startup();
        binder = new LocalBinder(upnpService);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        upnpService.shutdown();
        super.onDestroy();
    }

    private static class LocalBinder extends Binder implements AndroidUpnpService {
        private final Registry registry;
        private final ControlPoint controlPoint;

        LocalBinder(UpnpService upnpService) {
            registry = new Registry(upnpService.getRegistry());
            controlPoint = new ControlPoint(upnpService.getControlPoint());
        }

        @Override
        public Registry getRegistry() {
            return registry;
        }

        @Override
        public ControlPoint getControlPoint() {
            return controlPoint;
        }
    }
}
