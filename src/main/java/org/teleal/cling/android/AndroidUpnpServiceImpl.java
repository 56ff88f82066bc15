package org.teleal.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.gena.RemoteGENASubscription;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.protocol.ProtocolCreationException;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.protocol.ProtocolFactoryImpl;
import org.jupnp.protocol.sync.SendingSubscribe;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;
import org.jupnp.transport.RouterException;
import org.jupnp.transport.impl.jetty.JettyTransportConfiguration;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.StreamClient;
import org.teleal.cling.protocol.UdnCache;
import org.teleal.cling.protocol.subscribe.SubscribeProtocol;

/**
 * Android service that runs the UPnP stack. It starts a jupnp UpnpService when created, shuts it
 * down when destroyed, and hands it to bound clients through a Binder that implements
 * {@link AndroidUpnpService}. Event subscriptions are sent by {@link SubscribeProtocol}. Every
 * remote device the registry adds is also recorded in the UDN cache {@link UdnCache}, which the device
 * list and the polling read.
 */
public class AndroidUpnpServiceImpl extends Service {

    /** Registry maintenance interval in seconds; set before the service is bound. */
    private static int pollInterval = 60;

    protected UpnpService upnpService;
    protected Binder binder = new LocalBinder();

    /**
     * Takes effect for the stack created by the next onCreate.
     */
    public static void setPollInterval(int seconds) {
        pollInterval = seconds;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        upnpService = new UpnpServiceImpl(createConfiguration()) {
            @Override
            protected ProtocolFactory createProtocolFactory() {
                return new ProtocolFactoryImpl(this) {
                    @Override
                    public SendingSubscribe createSendingSubscribe(RemoteGENASubscription subscription)
                            throws ProtocolCreationException {
                        try {
                            return new SubscribeProtocol(getUpnpService(), subscription);
                        } catch (RouterException e) {
                            throw new ProtocolCreationException("Failed to obtain local stream servers", e);
                        }
                    }
                };
            }
        };
        upnpService.startup();
        upnpService.getRegistry().addListener(new DefaultRegistryListener() {
            @Override
            public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
                UdnCache.getInstance().add(device);
            }
        });
    }

    protected UpnpServiceConfiguration createConfiguration() {
        final int intervalMillis = pollInterval * 1000;
        return new DefaultUpnpServiceConfiguration(0, 0, false) {
            @Override
            public int getRegistryMaintenanceIntervalMillis() {
                return intervalMillis;
            }

            @Override
            public StreamClient createStreamClient() {
                ExecutorService requests = Executors.newCachedThreadPool();
                return JettyTransportConfiguration.INSTANCE.createStreamClient(requests, new StreamClientConfigurationImpl(requests));
            }
        };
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

    /**
     * The binder clients receive in onServiceConnected.
     */
    protected class LocalBinder extends Binder implements AndroidUpnpService {

        @Override
        public UpnpService get() {
            return upnpService;
        }

        @Override
        public UpnpServiceConfiguration getConfiguration() {
            return upnpService.getConfiguration();
        }

        @Override
        public Registry getRegistry() {
            return upnpService.getRegistry();
        }

        @Override
        public ControlPoint getControlPoint() {
            return upnpService.getControlPoint();
        }
    }
}
