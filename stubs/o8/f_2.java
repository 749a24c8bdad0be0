// Stand-in for the OpenVPN library's profile manager; profiles are kept in memory.
package o8;

import android.content.Context;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import m8.a_2;

public class f_2 {
    private static f_2 instance;
    private final Map<String, a_2> profiles = new LinkedHashMap<>();

    public static synchronized f_2 g(Context context) {
        if (instance == null) instance = new f_2();
        return instance;
    }

    public void a(a_2 profile) { profiles.put(profile.h, profile); }

    public Collection<a_2> k() { return profiles.values(); }

    public void q(Context context) {}

    /**
     * Nothing is saved here, while the library writes profiles to storage.
     */
    public void o(Context context, a_2 profile) {}

    /** The profile with this UUID. */
    public a_2 j(String key) { return profiles.get(key); }

    public static void s(Context context) {}
}
