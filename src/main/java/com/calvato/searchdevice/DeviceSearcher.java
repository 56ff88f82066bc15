/*
 * Runs one SSDP search on its own thread: run() multicasts an M-SEARCH request, then reads answers
 * until a 3-second receive timeout ends the round, and starts another round. The first answer that
 * passes the params filter goes to the DeviceFoundObservable singleton and ends the thread. params
 * is read at each answer, so it can be set before or during the run; while it or its device is
 * null, any answer counts. An error ends the search with only a log line.
 */
package com.calvato.searchdevice;

import android.content.Context;

import com.calvato.DebugLog;
import com.calvato.DeviceFoundObservable;
import com.calvato.SearchParams;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

/**
 * Sends SSDP searches for the target on the local network, every 3 s for up to 90 s, and reports
 * the first answer that names the wanted speaker to DeviceFoundObservable.
 */
public class DeviceSearcher extends Thread {

    private static final String SSDP_GROUP = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    /**
     * 30 rounds of a 3000 ms wait give 90 s when nothing answers; answers that do not match
     * restart the wait, so a round can last longer.
     */
    private static final int ROUNDS = 30;

    private final Context context;
    private final String searchTarget;
    private SearchParams params;

    public DeviceSearcher(Context context, String searchTarget) {
        this.context = context;
        this.searchTarget = searchTarget;
    }

    public void setSearchParams(SearchParams params) {
        this.params = params;
    }

    @Override
    public void run() {
        String request = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + SSDP_GROUP + ":" + SSDP_PORT + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: 3\r\n"
                + "ST: " + searchTarget + "\r\n\r\n";
        MulticastSocket socket = null;
        try {
            socket = new MulticastSocket();
            socket.setSoTimeout(3000);
            InetAddress group = InetAddress.getByName(SSDP_GROUP);
            // Answers longer than 2048 bytes are cut to that length before matching.
            byte[] buffer = new byte[2048];
            for (int round = 0; round < ROUNDS; round++) {
                byte[] data = request.getBytes("UTF-8");
                socket.send(new DatagramPacket(data, data.length, group, SSDP_PORT));
                try {
                    while (true) {
                        DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                        socket.receive(answer);
                        String text = new String(answer.getData(), 0, answer.getLength(), "UTF-8");
                        // A plain substring test on the whole answer text, headers included.
                        if (params == null || params.getDevice() == null || text.contains(params.getDevice())) {
                            DebugLog.log("device answered: " + answer.getAddress());
                            // Observers run on this search thread, not the main thread.
                            DeviceFoundObservable.getInstance().deviceFound(text);
                            return;
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // next round
                }
            }
        } catch (Exception e) {
            // Observers are never told of a failure; waiting code learns nothing from this path.
            DebugLog.log("device search failed: " + e.getMessage());
        } finally {
            // Runs on every exit, including the return after a match.
            if (socket != null) {
                socket.close();
            }
        }
    }
}
