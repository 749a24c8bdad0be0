// Stand-in for the mobile ads SDK's initialisation (MobileAds.initialize); nothing to set up.
package m3;

import android.content.Context;

public class o_2 {
    public static void a(Context context, String appId) {}
}
