// Stand-in for the mobile ads SDK's native ad; its texts and icon derive from the unit id it was loaded for.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import m3.t_2;

public class UnifiedNativeAd {
    private final String unitId;
    private final MediaContent media = new MediaContent();

    public UnifiedNativeAd(String unitId) { this.unitId = unitId; }

    /** Body. */
    public String b() { return "Ad unit " + unitId; }

    /** Call to action. */
    public String c() { return "Open"; }

    /** Headline. */
    public String d() { return unitId; }

    /** Icon. */
    public Image e() { return new Image(new ColorDrawable(0xFF000000 | unitId.hashCode())); }

    /** Media. */
    public MediaContent g() { return media; }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public static class Image {
        private final Drawable drawable;

        Image(Drawable drawable) { this.drawable = drawable; }

        public Drawable a() { return drawable; }
    }

    public static class MediaContent {
        private final t_2 videoController = new t_2();

        public t_2 getVideoController() { return videoController; }
    }
}
