/*
 * Binds the application to the UPnP Android service. Once connected, it publishes the service on
 * WAApplication.instance, attaches the registry listener given through setRegistryListener and
 * starts a search. bindUpnpService must run first and sets the service poll interval from the
 * application. The connection callbacks then fill or clear upnpService, and unbindUpnpService
 * detaches the listener, unbinds and clears the shared reference.
 */
package com.galsaza.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.galsaza.action.log.LogHelper.AppLogger;
import com.galsaza.app.WAApplication;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;
import org.jupnp.registry.RegistryListener;

/** Manages UPnP service connection lifecycle. */
public class UpnpServiceBinder {

    Application application;
    private AndroidUpnpService upnpService;
    /**
     * A binder that is not an AndroidUpnpService is ignored, leaving upnpService unset.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (service == null) {
                return;
            }
            if (service != null) {
                if (service instanceof AndroidUpnpService) {
                    upnpService = (AndroidUpnpService) service;
                    WAApplication.instance.upnpService = upnpService;
                    // The listener registered here is whatever setRegistryListener held at
                    // connection time; a listener set later is not added until the next
                    // connection.
                    upnpService.getRegistry().addListener(registryListener);
                    upnpService.getControlPoint().search();
                    connected = true;
                    AppLogger.info("UPnP","UpnpSearchTemplate:onServiceConnected: UPnP Service Connected ----");
                    return;
                }
            }
        }

        // bound stays true here, so a later unbindUpnpService call still unbinds the connection.
        public void onServiceDisconnected(ComponentName className) {
            if (upnpService != null && registryListener != null)
                upnpService.getRegistry().removeListener(registryListener);
            upnpService = null;
            connected = false;
            AppLogger.info("UPnP","UpnpSearchTemplate:onServiceDisconnected UPNPSearch服务断开连接");
        }
    };

    public UpnpServiceBinder(Application application) {
        this.application = application;
    }

    private boolean connected = false;
    private boolean bound = false;
    public boolean bindUpnpService() {
        // application must be a WAApplication, or this cast throws.
        AndroidUpnpServiceImpl.setPollInterval(((WAApplication) application).getPollInterval());

        // Bind UPnP service
        Intent upnpServiceIntent = new Intent(application, AndroidUpnpServiceImpl.class);
        // bound records only whether the bind request was accepted; upnpService stays null until
        // onServiceConnected runs.
        bound = application.bindService(upnpServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        return bound;
    }
    
    public void search() {
    	// Before the connection arrives, or after a disconnection, a search request is only
    	// logged.
    	if (upnpService == null) {
            AppLogger.error("UPnP","UpnpSearchTemplate:executeUpnpSearch upnpService == null");
            return;
        }
        upnpService.getControlPoint().search();
    }

    @Deprecated
    public ControlPoint getControlPoint() {
        if (upnpService != null)
            return upnpService.getControlPoint();
        else
            return null;
    }

    @Deprecated
    public Registry getRegistry() {
        if (upnpService != null)
            return upnpService.getRegistry();
        else
            return null;
    }

    public void unbindUpnpService() {
        // Unbinds only after binding was requested. The bound flag is cleared afterwards, so a
        // repeat call only logs.
        if (bound) {
            if (upnpService != null && registryListener != null)
                upnpService.getRegistry().removeListener(registryListener);
            if (serviceConnection != null) {
                application.unbindService(serviceConnection);
                // The global is cleared only if it still points at this binder's service, so a
                // service published elsewhere is kept.
                if (WAApplication.instance.upnpService == upnpService)
                    WAApplication.instance.upnpService = null;
                upnpService = null;
                bound = false;
                connected = false;
            }
        }
        AppLogger.info("UPnP","UpnpSearchTemplate:onServiceConnected 停止发送UpnpSearch搜索请求.");
    }

    public AndroidUpnpService getUpnpService() {
        return upnpService;
    }

    private RegistryListener registryListener;

    public void setRegistryListener(RegistryListener registryListener) {
        this.registryListener = registryListener;
    }
}
