package standin.speaker;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A speaker's TCP channel beside its HTTP server (its UART pass-through, its iperf server) at the
 * speaker's address: it takes connections on its port and serves each on a thread of its own until
 * {@link #close()}, which also ends the connections.
 */
abstract class TcpChannel {

    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    /** Serves one connection until either side closes it. */
    abstract void serve(Socket client) throws IOException;

    /** Opens port (0 for any free one) at address and returns it; -1 where it is taken. */
    int open(InetAddress address, int port) {
        try {
            server = new ServerSocket(port, 50, address);
        } catch (IOException e) {
            return -1;
        }
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    clients.add(client);
                    Thread reader = new Thread(() -> {
                        try {
                            serve(client);
                        } catch (IOException e) {
                            // closed by either side
                        }
                    }, getClass().getSimpleName());
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, getClass().getSimpleName() + "-accept");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    public void close() {
        try {
            if (server != null) {
                server.close();
            }
            for (Socket client : clients) {
                client.close();
            }
        } catch (IOException e) {
            // closed already
        }
    }
}
