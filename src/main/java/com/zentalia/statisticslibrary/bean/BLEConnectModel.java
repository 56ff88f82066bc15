package com.zentalia.statisticslibrary.bean;

/**
 * One step of a BLE setup session (module, level, payload), cached until the session's result is reported.
 * It holds the same fields as a direct-link step, {@link ActionMoudleBean}.
 */
public class BLEConnectModel extends ActionMoudleBean {
}
