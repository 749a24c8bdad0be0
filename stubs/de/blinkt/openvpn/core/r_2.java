// Stand-in for the OpenVPN library's status hub: state and log listeners, told on the main thread.
package de.blinkt.openvpn.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import o8.b_2;

public class r_2 {
    private static final List<e_2> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<d_2> logListeners = new CopyOnWriteArrayList<>();
    private static String lastState = "NOPROCESS";
    private static String lastMessage = "";
    private static b_2 lastLevel = b_2.LEVEL_NOTCONNECTED;

    /** Adds a state listener and tells it the current state. */
    public static void c(e_2 listener) {
        if (stateListeners.contains(listener)) return;
        stateListeners.add(listener);
        listener.h0(lastState, lastMessage, 0, lastLevel);
    }

    public static void D(e_2 listener) { stateListeners.remove(listener); }

    public static void b(d_2 listener) {
        if (!logListeners.contains(listener)) logListeners.add(listener);
    }

    public static void C(d_2 listener) { logListeners.remove(listener); }

    /** Called by the service on the main thread. */
    static void updateState(String state, String message, b_2 level, String uuid) {
        lastState = state;
        lastMessage = message;
        lastLevel = level;
        for (d_2 l : logListeners) l.r(new h_2(state + " " + message));
        for (e_2 l : stateListeners) {
            l.h0(state, message, 0, level);
            if (uuid != null) l.t1(uuid);
        }
    }

    public interface e_2 {
        void h0(String state, String message, int level, b_2 status);

        void t1(String uuid);
    }

    public interface d_2 {
        void r(h_2 item);
    }
}
