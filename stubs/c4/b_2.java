// Stand-in for the mobile ads SDK's rewarded ad: loads at once when it has a unit id; showing it reports it closed.
package c4;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import m3.e_2;
import m3.m_2;

public class b_2 {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String unitId;
    private boolean loaded;

    public b_2(Context context, String unitId) { this.unitId = unitId; }

    public void b(e_2 request, d_2 callback) {
        final boolean ok = unitId != null && !unitId.isEmpty();
        main.post(() -> {
            loaded = ok;
            if (ok) callback.c();
            else callback.b(new m_2(1, "No ad unit id", "com.google.android.gms.ads"));
        });
    }

    public boolean a() { return loaded; }

    public void c(Activity activity, c_2 callback) {
        if (!loaded) return;
        loaded = false;
        main.post(callback::a);
    }
}
