// Stand-in for the OpenVPN library's VPN profile: its UUID and the remote servers read from the config.
package m8;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class a_2 {
    public boolean f0;
    public String h = UUID.randomUUID().toString();
    /** The config's {@code remote host port} lines, each as {host, port}. */
    public final List<String[]> remotes = new ArrayList<>();

    public UUID x() { return UUID.fromString(h); }
}
