package com.ximalaya.ting.android.xmtrace.exception;

/**
 * The server answered a config request with something the library does not know.
 */
public class UnknownConfigException extends Exception {
    public UnknownConfigException(String message) {
        super(message);
    }
}
