// Stand-in for the mobile ads SDK's media view; stand-in ads have no media to play.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setMediaContent(UnifiedNativeAd.MediaContent content) {}
}
