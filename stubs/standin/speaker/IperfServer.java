package standin.speaker;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for a speaker's iperf server (a device channel) at the speaker's address, on the port
 * the app's throughput test connects to (5001): it reads what each connection sends, counting the
 * bytes. Closing it ends a test still sending.
 */
public class IperfServer extends TcpChannel {

    /** The bytes received over all connections. */
    public final AtomicLong received = new AtomicLong();

    void open(InetAddress address) {
        open(address, 5001);
    }

    @Override
    void serve(Socket client) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = client.getInputStream()) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                received.addAndGet(n);
            }
        }
    }
}
