package com.galsaza.ndk;

/**
 * One line of an iperf run, posted on EventBus: the speaker's address, whether the run goes on
 * (1) or has ended (0), and the text to show.
 */
public class EventBusInfo {
    public final String ip;
    public final int status;
    public final String body;

    public EventBusInfo(String ip, int status, String body) {
        this.ip = ip;
        this.status = status;
        this.body = body;
    }
}
