// Stand-in for the mobile ads SDK's native ad loader and its builder; a load with a unit id hands over an ad made from that id.
package m3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class d_2 {
    private final a_2 builder;

    private d_2(a_2 builder) { this.builder = builder; }

    public void a(e_2 request) {
        final a_2 b = builder;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (b.unitId == null || b.unitId.isEmpty()) {
                if (b.listener != null) b.listener.failed();
                return;
            }
            // The ad is built from the unit id alone, with no network request.
            if (b.adLoaded != null) b.adLoaded.onUnifiedNativeAdLoaded(new UnifiedNativeAd(b.unitId));
            if (b.listener != null) b.listener.P();
        });
    }

    public static class a_2 {
        private final String unitId;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener adLoaded;
        private AdListener listener;

        public a_2(Context context, String unitId) { this.unitId = unitId; }

        public a_2 e(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener adLoaded) {
            this.adLoaded = adLoaded;
            return this;
        }

        /**
         * The options are dropped here, whereas the SDK applies them to the ads it loads.
         */
        public a_2 g(o3.b_2 options) { return this; }

        public a_2 f(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public d_2 a() { return new d_2(this); }
    }
}
