package com.lp.ble.manager;

import com.lp.ble.BleConnectCallback;

/***
 *
 * 连接监听
 */
public interface BleConnectListener extends BleConnectCallback {

}
