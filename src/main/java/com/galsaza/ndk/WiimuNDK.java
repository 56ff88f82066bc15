/*
 * Loads the native library wiimundk once, when the class is first initialized, and exposes five
 * native methods backed by it, each returning a String.
 */
package com.galsaza.ndk;

public class WiimuNDK {

    static {
        System.loadLibrary("wiimundk");
    }

    public native String encryptPwd(String key);

    public native String securityPwd1();

    public native String securityPwd();

    public native String readXmlySDKInfo(Object context);

    public native String readSafeAppInfo(Object context);
}
