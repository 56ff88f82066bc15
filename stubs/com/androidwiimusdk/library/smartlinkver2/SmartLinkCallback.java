package com.androidwiimusdk.library.smartlinkver2;

/**
 * Stand-in for the speaker maker's smart-link SDK's SmartLinkCallback: a
 * {@link SmartLinkListener} that is also told the SDK's progress messages.
 */
public interface SmartLinkCallback extends SmartLinkListener {

    void onMessage(String message);
}
