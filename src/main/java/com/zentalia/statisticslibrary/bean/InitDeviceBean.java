/*
 * Holds the values of one device-info request; the constructor is the only place they are set and
 * there are no getters or setters, so an instance never changes after it is built.
 */
package com.zentalia.statisticslibrary.bean;

/**
 * Body of the device-info request: what app on which phone asks for the event configuration.
 */
public class InitDeviceBean {
    private String origin;
    private String app_version;
    private String app_name;
    private String os_version;
    private String model;
    private String uuid;
    private int type;
    private String sdk_version;
    private String app_id;

    /**
     * Arguments fill the fields in the same order, the camelCase names going to snake_case fields,
     * e.g. appVersion into app_version and sdkVersion into sdk_version.
     */
    public InitDeviceBean(String origin, String appVersion, String appName, String osVersion, String model,
                          String uuid, int type, String sdkVersion, String appId) {
        this.origin = origin;
        this.app_version = appVersion;
        this.app_name = appName;
        this.os_version = osVersion;
        this.model = model;
        this.uuid = uuid;
        this.type = type;
        this.sdk_version = sdkVersion;
        this.app_id = appId;
    }
}
