// Stand-in for the V2Ray tunnel core (libv2ray's V2RayPoint): it "starts" a server by opening a
// TCP connection to it and measures delay as the time such a connection takes.
package libv2ray;

import java.net.InetSocketAddress;
import java.net.Socket;

public class V2RayPoint {
    private volatile boolean running;
    private String host;
    private int port;

    public boolean isRunning() {
        return running;
    }

    /** Returns whether the server answered; the core then counts as running. */
    public boolean start(String host, int port) {
        this.host = host;
        this.port = port;
        // Only a TCP connection is made here, while the real core runs the tunnel.
        running = connectMillis() > 0;
        return running;
    }

    public void stop() {
        running = false;
    }

    /** Milliseconds of a fresh TCP connection to the server, 0 when it fails or nothing runs. */
    public long measureDelay() {
        return running ? connectMillis() : 0;
    }

    private long connectMillis() {
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 3000);
            return Math.max(1, (System.nanoTime() - start) / 1_000_000);
        } catch (Exception e) {
            return 0;
        }
    }
}
