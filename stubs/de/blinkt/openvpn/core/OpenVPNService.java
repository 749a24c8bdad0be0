// Stand-in for the OpenVPN engine's service: "connects" by opening a TCP connection to the profile's first remote.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import m8.a_2;
import o8.b_2;
import o8.f_2;

/**
 * Extends plain Service, not VpnService, so no tun interface is created and no traffic is routed,
 * unlike the library's service.
 */
public class OpenVPNService extends Service {
    public static boolean T;

    private final Handler main = new Handler(Looper.getMainLooper());
    private int generation;
    private boolean active;
    private Socket socket;

    private final d_2.a_2 binder = new d_2.a_2() {
        @Override
        public void O7(boolean replaceConnection) { stopTunnel(); }

        @Override
        public void d0(boolean pause) {}
    };

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "de.blinkt.openvpn.DISCONNECT_VPN".equals(intent.getAction())) {
            stopTunnel();
        } else if (intent != null && intent.hasExtra("de.blinkt.openvpn.profileUUID")) {
            a_2 profile = f_2.g(this).j(intent.getStringExtra("de.blinkt.openvpn.profileUUID"));
            if (profile != null) startTunnel(profile);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopTunnel();
        super.onDestroy();
    }

    private void startTunnel(a_2 profile) {
        stopTunnel();
        final int run = ++generation;
        final String[] remote = profile.remotes.isEmpty() ? null : profile.remotes.get(0);
        active = true;
        r_2.updateState("CONNECTING", "", b_2.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, null);
        new Thread(() -> {
            Socket s = new Socket();
            boolean answered;
            try {
                if (remote == null) throw new IOException("no remote");
                // A TCP connect within 5 s counts as connected, even for UDP remotes; the real
                // engine completes an OpenVPN handshake.
                s.connect(new InetSocketAddress(remote[0], Integer.parseInt(remote[1])), 5000);
                answered = true;
            } catch (Exception e) {
                answered = false;
            }
            final boolean ok = answered;
            main.post(() -> {
                if (run != generation || !ok) close(s);
                if (run != generation) return;
                if (ok) {
                    socket = s;
                    r_2.updateState("CONNECTED", remote[0] + ":" + remote[1], b_2.LEVEL_CONNECTED, profile.h);
                } else {
                    active = false;
                    r_2.updateState("NOPROCESS", "no answer", b_2.LEVEL_NOTCONNECTED, null);
                }
            });
        }).start();
    }

    private void stopTunnel() {
        generation++;
        if (socket != null) close(socket);
        socket = null;
        if (!active) return;
        active = false;
        r_2.updateState("NOPROCESS", "", b_2.LEVEL_NOTCONNECTED, null);
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
