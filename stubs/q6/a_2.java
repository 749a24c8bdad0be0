// Stand-in for Firebase Cloud Messaging's instance (a(firebase)) and its topic subscription (u(topic)).
package q6;

import z4.i_2;

public final class a_2 {
    private static final a_2 instance = new a_2();

    public static a_2 a(p6.a_2 firebase) { return instance; }

    /** Subscribes to a topic; the returned task is already complete. */
    public i_2 u(String topic) { return new i_2(); }
}
