package com.ximalaya.ting.android.xmtrace.exception;

/**
 * A config request that is skipped on purpose; it is not reported as a failure.
 */
public class ConfigSkipException extends Exception {
    public ConfigSkipException(String message) {
        super(message);
    }
}
