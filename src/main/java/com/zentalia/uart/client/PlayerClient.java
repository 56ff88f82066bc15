package com.zentalia.uart.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A TCP connection to a speaker's UART pass-through port, through which commands for the speaker's
 * MCU are sent and its answers received. start connects on a thread of its own and then reads;
 * every chunk read is handed to the listener as text. Commands are written in the order given, as
 * UTF-8. close (or cancel) ends the connection for good, as does its end from the speaker's side.
 */
public class PlayerClient {

    private static final String TAG = "UartPlayerClient";
    private static final int CONNECT_TIMEOUT_MS = 5000;

    /**
     * Receives what the speaker sends back, on the client's reading thread.
     */
    public interface DataListener {
        void onReceive(String data);
    }

    private final String name;
    private final String ip;
    private final int port;
    private final DataListener listener;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile Socket socket;
    /** Counted down once the connection stands or has failed, so queued commands wait for it. */
    private final CountDownLatch connecting = new CountDownLatch(1);
    private volatile boolean closed;

    public PlayerClient(String name, String ip, int port, DataListener listener) {
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.listener = listener;
    }

    public void start() {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                connectAndRead();
            }
        }, "uart-" + name);
        reader.setDaemon(true);
        reader.start();
    }

    private void connectAndRead() {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
            if (closed) {
                s.close();
                return;
            }
            socket = s;
            connecting.countDown();
            UartLogger.log(TAG, "connected " + name + " " + ip + ":" + port);
            InputStream in = s.getInputStream();
            byte[] buffer = new byte[1024];
            int n;
            while (!closed && (n = in.read(buffer)) > 0) {
                String data = new String(buffer, 0, n, StandardCharsets.UTF_8);
                UartLogger.log(TAG, "receive " + name + ": " + data);
                if (listener != null) {
                    listener.onReceive(data);
                }
            }
        } catch (IOException e) {
            if (!closed) {
                UartLogger.log(TAG, "connection " + name + " ended: " + e.getMessage());
            }
        } finally {
            connecting.countDown();
            closeSocket(s);
            close();
        }
    }

    /** Whether this client connects, or stays connected, to ip:port: false once closed or ended. */
    public boolean reaches(String ip, int port) {
        return !closed && this.ip.equals(ip) && this.port == port;
    }

    /**
     * Queued and written once connected; a command given after the connection failed or was
     * closed is dropped and logged.
     */
    public synchronized void sendCommand(final String command) {
        if (closed || command == null) {
            return;
        }
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    connecting.await(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                Socket s = socket;
                if (s == null || closed) {
                    UartLogger.log(TAG, "not connected, dropped: " + command);
                    return;
                }
                try {
                    OutputStream out = s.getOutputStream();
                    out.write(command.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    UartLogger.log(TAG, "send " + name + ": " + command);
                } catch (IOException e) {
                    UartLogger.log(TAG, "send failed " + name + ": " + e.getMessage());
                }
            }
        });
    }

    public synchronized void close() {
        closed = true;
        closeSocket(socket);
        socket = null;
        writer.shutdown();
    }

    public void cancel() {
        close();
    }

    private static void closeSocket(Socket s) {
        if (s == null) {
            return;
        }
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
