/*
 * Checks how AdManager picks an ad unit for each ad type from a saved version config. ads() writes
 * a config whose inter, banner, native and rewarded entries share one unit object, reloads it
 * through ServerManager and builds a new AdManager. Each case then calls a load method and drains
 * the main looper with idle() before asserting. The cases cover the global switch, a place index
 * past the list, a per-place switch, the useGood flag and an empty good unit.
 */
package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn

import ad.manager.AdManager
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import app.network.ServerManager
import m3.e_2
import m3.h_2
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private const val GOOD = "good-unit"
private const val NORMAL = "normal-unit"
/**
 * Default place entry: place switch on, good unit preferred.
 */
private const val ON = """{"switch":true,"useGood":true}"""

@RunWith(RobolectricTestRunner::class)
class AdManagerTest {
    /**
     * Runs every task queued on the main looper, so posted load work finishes before the
     * assertions read it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** An AdManager over a version config whose four ad types share one unit setting. */
    private fun ads(switch: Boolean = true, good: String = GOOD, place: String = ON): AdManager {
        val sm = ServerManager.get(Robolectric.buildActivity(Activity::class.java).get())
        // The places array holds one entry, so only place 0 exists and place 1 is out of range.
        val unit = """{"goodAdId":"$good","normalAdId":"$NORMAL","places":[$place]}"""
        sm.savePref("""{"commonVersions":[100],"commonConfig":{"switch":$switch,
            "inter":$unit,"banner":$unit,"native":$unit,"rewarded":$unit}}""", "config")
        sm.loadConfig()
        return AdManager(app)
    }

    @Test
    fun interstitialUnit() {
        // interstitialAd must be non-null even when ads are off, because the checks read b() on
        // it.
        fun inter(m: AdManager, place: Int = 0) = m.run { loadInterstitial(place); idle(); interstitialAd!! }
        // Global switch off, place 1 and place switch off each leave b() null.
        assertNull(inter(ads(switch = false)).b())
        assertNull(inter(ads(), 1).b())
        assertNull(inter(ads(place = """{"switch":false,"useGood":true}""")).b())
        inter(ads()).let { assertEquals(GOOD, it.b()); assertTrue(it.c()) }
        assertEquals(NORMAL, inter(ads(place = """{"switch":true,"useGood":false}""")).b())
        inter(ads(good = "")).let { assertEquals(NORMAL, it.b()); assertTrue(it.c()) } // good unit fails
    }

    @Test
    fun bannerRewardedNative() {
        // Child 0 is read back after loading, so the assertions see whatever view the parent then
        // holds.
        fun banner(m: AdManager) = FrameLayout(app).run { addView(h_2(app)); m.loadBanner(0, getChildAt(0) as h_2); idle(); getChildAt(0) as h_2 }
        banner(ads(switch = false)).let { assertEquals(View.GONE, it.visibility); assertNull(it.adUnitId) }
        banner(ads(good = "")).let { assertEquals(View.VISIBLE, it.visibility); assertEquals(NORMAL, it.adUnitId) }
        assertTrue(ads().run { loadRewarded(0); idle(); rewardedAd!!.a() })
        // Unlike the interstitial, a disabled rewarded place leaves rewardedAd null.
        assertNull(ads(place = """{"switch":false,"useGood":true}""").run { loadRewarded(0); rewardedAd })
        fun native(failed: Boolean): String? {
            var unit: String? = null
            // Records the value read through d() in the e callback; failed=false is expected to
            // give GOOD and true NORMAL.
            ads().buildNativeAd(0, failed).e { unit = it.d() }.a().a(e_2.a_2().d())
            idle()
            return unit
        }
        assertEquals(GOOD, native(false))
        assertEquals(NORMAL, native(true))
    }
}
