package com.galsaza.model.ximalaya_new;

/**
 * The answer of the device activation service: a code (0 on success) and its message.
 */
public class DeviceActiveBean {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
