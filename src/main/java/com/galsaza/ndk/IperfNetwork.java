package com.galsaza.ndk;

import org.greenrobot.eventbus.EventBus;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

/**
 * An iperf-style TCP throughput test against a speaker's iperf server: it sends data for a while
 * and posts one {@link EventBusInfo} line a second with the amount sent and the rate, then a
 * summary (status 0).
 */
public class IperfNetwork {

    /** Runs the test on its own thread: port, size of each write in bytes, length in seconds. */
    public void connect(final String ip, final int port, final int bufferSize, final int seconds) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runTest(ip, port, bufferSize, seconds);
            }
        }, "iperf-client").start();
    }

    private void post(String ip, int status, String body) {
        EventBus.getDefault().post(new EventBusInfo(ip, status, body));
    }

    void runTest(String ip, int port, int bufferSize, int seconds) {
        post(ip, 1, "Connecting to host " + ip + ", port " + port);
        byte[] buffer = new byte[bufferSize];
        long total = 0;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), 5000);
            OutputStream out = socket.getOutputStream();
            long start = System.currentTimeMillis();
            long end = start + seconds * 1000L;
            long intervalStart = start;
            long intervalBytes = 0;
            int second = 0;
            while (System.currentTimeMillis() < end) {
                out.write(buffer);
                total += buffer.length;
                intervalBytes += buffer.length;
                long now = System.currentTimeMillis();
                if (now - intervalStart >= 1000) {
                    post(ip, 1, line(second, second + 1, intervalBytes, now - intervalStart));
                    second++;
                    intervalStart = now;
                    intervalBytes = 0;
                }
            }
            out.flush();
            post(ip, 0, line(0, seconds, total, System.currentTimeMillis() - start));
        } catch (Exception e) {
            post(ip, 0, "iperf failed: " + e.getMessage());
        }
    }

    private static String line(int from, int to, long bytes, long elapsedMs) {
        double mbits = elapsedMs <= 0 ? 0 : bytes * 8.0 / 1000.0 / elapsedMs;
        return String.format(Locale.US, "%d-%d sec  %d KBytes  %.2f Mbits/sec", from, to, bytes / 1024, mbits);
    }
}
