/*
 * Stand-in for a UPnP player on the hotspot's Wi-Fi: a MediaRenderer named "Sam's Renderer" with an
 * AVTransport service, on jupnp, started by ../hotspot.sh inside the hotspot's namespace (loopback
 * only). While the file <state dir>/renderer-away exists it leaves the network (byebye), and it comes
 * back (alive) when the file is gone. Run: java -cp <jupnp class path> TestRenderer.java <state dir>
 */
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class TestRenderer {

    @UpnpService(serviceId = @UpnpServiceId("AVTransport"),
            serviceType = @UpnpServiceType(value = "AVTransport", version = 1))
    public static class AVTransport {
        @UpnpStateVariable(name = "AVTransportURI", defaultValue = "", sendEvents = false)
        private String avTransportURI = "";

        /**
         * Unlike the standard UPnP AVTransport:1 service, this stub offers only SetAVTransportURI,
         * and only with CurrentURI. The standard action also takes InstanceID and
         * CurrentURIMetaData, and the standard service has Play, Stop and other actions. Here the
         * URI is only stored and printed, and nothing is played.
         */
        @UpnpAction
        public void setAVTransportURI(@UpnpInputArgument(name = "CurrentURI", stateVariable = "AVTransportURI") String uri) {
            avTransportURI = uri;
            System.out.println("playing " + uri);
        }
    }

    public static void main(String[] args) throws Exception {
        File away = new File(args[0], "renderer-away");
        org.jupnp.UpnpService upnp = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration() {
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
        upnp.startup();
        Runtime.getRuntime().addShutdownHook(new Thread(upnp::shutdown));

        @SuppressWarnings("unchecked")
        LocalService<AVTransport> service = new AnnotationLocalServiceBinder().read(AVTransport.class);
        service.setManager(new DefaultServiceManager<>(service, AVTransport.class));
        LocalDevice device = new LocalDevice(
                new DeviceIdentity(new UDN(UUID.nameUUIDFromBytes("Test Renderer".getBytes(StandardCharsets.UTF_8)))),
                new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails("Sam's Renderer", new ManufacturerDetails("Stand-in"), new ModelDetails("Test Renderer")),
                service);
        upnp.getRegistry().addDevice(device);
        System.out.println("ready");

        boolean present = true;
        while (true) {
            Thread.sleep(200);
            if (present == away.exists()) {
                present = !present;
                if (present) {
                    upnp.getRegistry().addDevice(device);
                } else {
                    upnp.getRegistry().removeDevice(device);
                }
                System.out.println(present ? "back" : "away");
            }
        }
    }
}
