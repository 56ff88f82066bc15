package org.lanvalia.mediaserver;

import android.content.Context;
import android.os.Build;

import com.galsaza.app.WAApplication;

import java.util.UUID;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.teleal.cling.android.AndroidUpnpService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * The phone's own media server, which serves the phone's songs to the speakers: a UPnP
 * MediaServer device (a jupnp LocalDevice with a {@link ContentDirectoryService}) registered on
 * the app's UPnP stack, and a {@link MediaHttpServer} on {@link #port} that sends the files.
 * Track URLs are "http://##:port/id", where "##" stands for the phone's address.
 */
public class MediaServerConfig {
    /** Port of the HTTP server that sends the files. */
    public static int port = 8192;

    private static LocalDevice localDevice;
    private static MediaHttpServer httpServer;

    /**
     * Fills the content from the phone's songs (MediaStore), starting from an empty registry.
     *
     * @param context unused; the application's content resolver is read
     */
    public static synchronized void init(Context context) {
        MusicRegistry.clear();
        LocalMusicQuery.queryMusicSplitPage(new MusicSplitPageItem(false, 0, 1, 2));
    }

    /**
     * Starts the HTTP server and registers the MediaServer device on the app's UPnP stack.
     */
    public static synchronized void start() throws Exception {
        if (httpServer == null) {
            httpServer = new MediaHttpServer(port);
            httpServer.start();
        }
        AndroidUpnpService upnpService = WAApplication.instance.upnpService;
        if (localDevice == null) {
            localDevice = createDevice();
        }
        if (upnpService != null && upnpService.getRegistry().getLocalDevice(localDevice.getIdentity().getUdn(), true) == null) {
            upnpService.getRegistry().addDevice(localDevice);
        }
    }

    /**
     * Removes the device from the UPnP stack and closes the HTTP server.
     */
    public static synchronized void stop() {
        AndroidUpnpService upnpService = WAApplication.instance.upnpService;
        if (upnpService != null && localDevice != null) {
            upnpService.getRegistry().removeDevice(localDevice);
        }
        if (httpServer != null) {
            httpServer.stop();
            httpServer = null;
        }
    }

    /**
     * Stops and starts again, e.g. when the phone joins a network and its address changes.
     */
    public static synchronized void restart() throws Exception {
        stop();
        start();
    }

    /**
     * The phone's IPv4 address on the local network, or null when it has none.
     */
    public static String getLocalAddress() {
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis != null && nis.hasMoreElements()) {
                Enumeration<InetAddress> addresses = nis.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static LocalDevice createDevice() throws Exception {
        @SuppressWarnings("unchecked")
        LocalService<ContentDirectoryService> service =
                new AnnotationLocalServiceBinder().read(ContentDirectoryService.class);
        service.setManager(new DefaultServiceManager<ContentDirectoryService>(service, ContentDirectoryService.class));
        String name = Build.MODEL == null ? "Phone" : Build.MODEL;
        DeviceDetails details = new DeviceDetails(name + " Music",
                new ManufacturerDetails(Build.MANUFACTURER == null ? "" : Build.MANUFACTURER),
                new ModelDetails("MediaServer", "Songs on the phone", "1"));
        // the same UDN on every start of this phone's server (jupnp's system identifier refuses Android)
        UDN udn = new UDN(UUID.nameUUIDFromBytes(("lanvalia-mediaserver" + name).getBytes("UTF-8")));
        return new LocalDevice(new DeviceIdentity(udn),
                new UDADeviceType("MediaServer", 1), details, service);
    }
}
