package com.lp.ble.manager;

/**
 * 配网SDK的配置
 */
public class ServiceConfig {

    /**
     * 是否需要对下发的WiFi密码进行加密
     */
    public boolean passwordEncrypted = false;
}
