package com.galsaza.service;

import android.content.Intent;

import com.galsaza.app.WAApplication;

import config.AppConfig;

/**
 * Starts and stops the app's own background services with the app: the playback notification
 * services (PingService when the build shows its service notification, else MusicControlService).
 */
public class AppServiceRegistry {

    private static Class<?> serviceClass() {
        return AppConfig.enableServiceNotification ? PingService.class : MusicControlService.class;
    }

    public static void register(WAApplication app) {
        app.startService(new Intent(app, serviceClass()));
    }

    public static void unregister(WAApplication app) {
        app.stopService(new Intent(app, serviceClass()));
    }
}
