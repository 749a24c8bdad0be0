// Stand-in for the mobile ads SDK's banner view: a load with a unit id shows that id in a banner-sized box.
package m3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;

public class h_2 extends FrameLayout {
    private String adUnitId;
    private AdListener adListener;
    private f_2 adSize = f_2.g;

    public h_2(Context context) { super(context); }

    public String getAdUnitId() { return adUnitId; }

    /** As in the SDK, the unit id can be set only once. */
    public void setAdUnitId(String adUnitId) {
        if (this.adUnitId != null) throw new IllegalStateException("The ad unit ID can only be set once on AdView.");
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() { return adListener; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public f_2 getAdSize() { return adSize; }

    public void setAdSize(f_2 adSize) { this.adSize = adSize; }

    public void b(e_2 request) {
        final String id = adUnitId;
        new Handler(Looper.getMainLooper()).post(() -> {
            // A missing id reports a failure here, while the SDK throws when the id or size is
            // unset.
            if (id == null || id.isEmpty()) {
                if (adListener != null) adListener.failed();
                return;
            }
            float dp = getResources().getDisplayMetrics().density;
            TextView text = new TextView(getContext());
            text.setText(id);
            text.setGravity(Gravity.CENTER);
            removeAllViews();
            addView(text, new LayoutParams((int) (adSize.width * dp), (int) (adSize.height * dp), Gravity.CENTER));
            if (adListener != null) adListener.P();
        });
    }
}
