// Stand-in for the mobile ads SDK's interstitial ad: loads at once when it has a unit id; showing it reports it closed.
package m3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;

public class l_2 {
    private final Handler main = new Handler(Looper.getMainLooper());
    private String unitId;
    private AdListener listener;
    private boolean loading;
    private boolean loaded;

    public l_2(Context context) {}

    /** As in the SDK, the unit id can be set only once. */
    public void h(String id) {
        if (unitId != null) throw new IllegalStateException("The ad unit ID can only be set once on InterstitialAd.");
        unitId = id;
    }

    public String b() { return unitId; }

    public void f(AdListener listener) { this.listener = listener; }

    public void e(e_2 request) {
        // A missing id fails here, while the SDK throws on a load without one.
        final boolean ok = unitId != null && !unitId.isEmpty();
        loading = true;
        main.post(() -> {
            loading = false;
            loaded = ok;
            if (listener == null) return;
            if (ok) listener.P();
            else listener.failed();
        });
    }

    public boolean d() { return loading; }

    public boolean c() { return loaded; }

    public void k() {
        if (!loaded) return;
        loaded = false;
        main.post(() -> {
            if (listener != null) listener.D();
        });
    }
}
