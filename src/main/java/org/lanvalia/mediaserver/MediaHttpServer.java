/*
 * Serves files with a small HTTP/1.1 server on plain sockets. start binds the port and runs the
 * accept loop on its own thread, and each connection is then served on a new thread. stop closes
 * the socket, which ends that loop. A request's path, with the leading slash dropped and
 * URL-decoded, is the track id looked up in MusicRegistry. Each connection answers one request and
 * is then closed.
 */
package org.lanvalia.mediaserver;

import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.Item;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;

/**
 * The HTTP part of the phone's media server: answers GET and HEAD for "/{id}" with the file that
 * {@link MusicRegistry} holds for that track id, whole or the byte range asked for.
 */
public class MediaHttpServer implements Runnable {
    private final int port;
    /**
     * Set by the synchronized start and stop, and read once by run on the accepting thread.
     */
    private ServerSocket serverSocket;
    private Thread thread;

    public MediaHttpServer(int port) {
        this.port = port;
    }

    /**
     * Opens the port and starts accepting on a thread of its own.
     */
    public synchronized void start() throws IOException {
        // The port is bound here, so if it is taken, start throws before any thread begins.
        serverSocket = new ServerSocket(port);
        thread = new Thread(this, "MediaHttpServer");
        thread.start();
    }

    /**
     * Closes the port; the accepting thread ends.
     */
    public synchronized void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Nulling the field does not end run on its own, because run holds its own reference; the
        // close above makes its blocked accept throw.
        serverSocket = null;
    }

    @Override
    public void run() {
        // Taken once, so stop nulling the field cannot cause a null dereference inside the loop.
        ServerSocket ss = serverSocket;
        while (ss != null && !ss.isClosed()) {
            try {
                final Socket socket = ss.accept();
                // Each connection gets its own thread, so a long file transfer does not hold up
                // the next accept.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "MediaHttpRequest").start();
            } catch (IOException e) {
                // accept throws once stop has closed the socket, and this ends the accepting
                // thread.
                break;
            }
        }
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            OutputStream out = socket.getOutputStream();
            // Null when the client closed without sending anything.
            String requestLine = in.readLine();
            if (requestLine == null) {
                return;
            }
            String range = null;
            String line;
            // Headers are read up to the blank line that ends them; only Range is kept, and a
            // later Range line wins.
            while ((line = in.readLine()) != null && line.length() > 0) {
                if (line.toLowerCase().startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }
            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String path = parts.length > 1 ? parts[1] : "/";
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            // For example, "GET /12%20a?x=1 HTTP/1.1" gives the path "/12%20a" and the id "12 a".
            // A bare "/" gives an empty id, which is answered with 404.
            String id = URLDecoder.decode(path.substring(1), "UTF-8");
            MediaNode node = MusicRegistry.get(id);
            // Containers have no file path, so they also get 404.
            File file = node == null || node.getFilePath() == null ? null : new File(node.getFilePath());
            if (file == null || !file.isFile()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
                out.flush();
                return;
            }
            long length = file.length();
            long start = 0;
            // For an empty file, end is -1 and Content-Length comes out as 0.
            long end = length - 1;
            boolean partial = false;
            if (range != null && range.startsWith("bytes=")) {
                try {
                    // The -1 limit keeps the trailing empty part, so "100-" splits into ["100",
                    // ""].
                    String[] se = range.substring(6).split("-", -1);
                    if (se[0].length() > 0) {
                        start = Long.parseLong(se[0].trim());
                        if (se.length > 1 && se[1].trim().length() > 0) {
                            // For example, "bytes=100-199" on a 1000-byte file sends bytes 100 to
                            // 199, 100 bytes; an end past the file is clamped to length - 1.
                            end = Math.min(end, Long.parseLong(se[1].trim()));
                        }
                    } else if (se.length > 1 && se[1].trim().length() > 0) {
                        // Suffix form: "bytes=-200" on a 1000-byte file gives start 800 and end
                        // 999.
                        start = Math.max(0, length - Long.parseLong(se[1].trim()));
                    }
                    partial = true;
                } catch (NumberFormatException e) {
                    // An unparseable number falls back to the whole file with 200.
                    start = 0;
                    end = length - 1;
                    partial = false;
                }
            }
            StringBuilder header = new StringBuilder();
            header.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            header.append("Content-Type: ").append(mimeType(node)).append("\r\n");
            header.append("Accept-Ranges: bytes\r\n");
            header.append("Content-Length: ").append(end - start + 1).append("\r\n");
            if (partial) {
                header.append("Content-Range: bytes ").append(start).append('-').append(end)
                        .append('/').append(length).append("\r\n");
            }
            header.append("Connection: close\r\n\r\n");
            out.write(header.toString().getBytes("UTF-8"));
            // HEAD gets the same headers, including Content-Length, but no body.
            if (!"HEAD".equals(method)) {
                RandomAccessFile raf = new RandomAccessFile(file, "r");
                try {
                    raf.seek(start);
                    byte[] buf = new byte[16 * 1024];
                    long left = end - start + 1;
                    while (left > 0) {
                        // Never reads more than is left, so the body matches the Content-Length
                        // sent; n < 0 means the file ended early.
                        int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                        if (n < 0) {
                            break;
                        }
                        out.write(buf, 0, n);
                        left -= n;
                    }
                } finally {
                    raf.close();
                }
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early returns, which keeps the Connection: close
            // promise.
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The mime type of the track's first resource ("http-get:*:audio/mpeg:*"), else audio/mpeg.
     */
    private static String mimeType(MediaNode node) {
        Item item = node.getItem();
        if (item != null) {
            Res res = item.getFirstResource();
            if (res != null && res.getProtocolInfo() != null && res.getProtocolInfo().getContentFormat() != null) {
                return res.getProtocolInfo().getContentFormat();
            }
        }
        return "audio/mpeg";
    }
}
