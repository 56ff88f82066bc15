package com.androidwiimusdk.library.smartlinkver2;

/**
 * Stand-in for the speaker maker's smart-link SDK's SmartLinkClient, the older client that the
 * app only keeps a reference to: a plain stand-in with nothing to do here.
 */
public class SmartLinkClient {
}
