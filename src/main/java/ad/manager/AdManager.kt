/*
 * Picks an ad unit id for each ad type and placement from the server-supplied version config, then
 * loads banners, interstitials and rewarded ads with it, builds native loaders and fills native
 * views. resolveAdUnit is the gate every loader passes first: it returns null when the global
 * switch is off, the placement is missing or the placement is off, and otherwise picks the good or
 * the normal id. After a good-unit load fails, the banner and interstitial listeners call their
 * loader again with adFailed set to true. That retry resolves the normal id, so it does not retry
 * a second time. Instances are shared through the companion SingletonHolder.
 */
package ad.manager

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.R

import c4.b_2

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.gms.ads.formats.UnifiedNativeAd

import app.network.SingletonHolder
import app.network.ServerManager

import m3.d_2
import m3.e_2
import m3.h_2
import m3.l_2
import m3.m_2
import m3.o_2
import m3.t_2

class AdManager(private val context: Context) {

    /**
     * Set in init. When it is null, every resolution returns null because the per-type section is
     * then null as well.
     */
    private var config: ServerManager?=null

    /**
     * Created in the constructor. loadInterstitial replaces it only when a non-null id resolves
     * that differs from what its b() returns.
     */
    var interstitialAd: l_2? = l_2(context)
        private set

    /**
     * Stays null until loadRewarded resolves a unit. A later null resolution leaves the previous
     * instance here, and that instance is loaded again.
     */
    var rewardedAd:b_2?=null
        private set

    /**
     * The interstitial listener calls this on close and then clears it, so each assignment is
     * heard at most once.
     */
    var callback: AdCallback?=null

    init{
        Log.i("mtestad", "init called")
        // This must come before initSdk, which reads appId from config.
        config=ServerManager.get(context)
        initSdk()
    }

    private fun resolveAdUnit(type: AdType, placementIndex: Int, adFailed: Boolean): AdUnit? {
        val conf = when (type) {
            AdType.Interstitial -> config?.versionConfig?.inter
            AdType.Banner -> config?.versionConfig?.banner
            AdType.Native -> config?.versionConfig?.native
            AdType.Rewarded -> config?.versionConfig?.rewarded
        }

        // Only an explicit false disables every type. A null switch falls through to the per-type
        // checks.
        if(config?.versionConfig?.switch==false) return null
//         safety vs incomplete config
        if (conf?.places == null || conf.places.size < (placementIndex + 1)) {
            return null
        }

        if(conf.places[placementIndex].switch==true){
            Log.i("mtestad","ad is on")
            // Example: if places[1] has switch and useGood true and adFailed is false, the result
            // is goodAdId with isGood true. If adFailed is true, the result is normalAdId with
            // isGood false, and that is how a retry avoids the good unit.
            return if (conf.places.getOrNull(placementIndex )?.useGood == true && !adFailed) {
                AdUnit(conf.goodAdId, true)
            } else {
                AdUnit(conf.normalAdId, false)
            }
        }
        else return null
    }

    /**
     * A builder is always returned, and the id it receives is null when the placement is off or
     * not configured.
     */
    fun buildNativeAd(index: Int, adFailed: Boolean = false): d_2.a_2 {
        val adUnit = resolveAdUnit(AdType.Native, index, adFailed)
        return d_2.a_2(context, adUnit?.id)
    }

    fun initSdk(){
        o_2.a(context,config?.versionConfig?.appId)
    }

    fun loadBanner(placementIndex: Int, adView: h_2, adFailed: Boolean = false) {
        val adUnit = resolveAdUnit(AdType.Banner, placementIndex, adFailed)
        // The banner is hidden before any check, so an off placement shows nothing; only the
        // listener's P override makes it visible again.
        adView.visibility = View.GONE

        if(adUnit?.id==null) return

        val adRequest = e_2.a_2().d()

        adView.adUnitId=adUnit.id

        adView.adListener= object: AdListener(){
            override fun F(error: m_2) {
                super.F(error)
                // retry once with the normal unit after the good unit failed, on a new banner in
                // the same place, since a banner's unit id can be set only once
                if(adUnit.isGood) {
                    val retryView = h_2(adView.context).apply { adSize = adView.adSize }
                    (adView.parent as ViewGroup).apply { addView(retryView, indexOfChild(adView), adView.layoutParams); removeView(adView) }
                    // Passing true makes the retry resolve the normal unit with isGood false, so a
                    // failure of that retry does not replace the view again.
                    loadBanner(placementIndex,retryView,true)
                }
            }

            override fun P() {
                super.P()
                adView.visibility=View.VISIBLE
            }
        }

        if(adView.adUnitId!=null)
        adView.b(adRequest)
    }

    fun loadInterstitial( placementIndex: Int, adFailed: Boolean = false) {
        val adUnit = resolveAdUnit(AdType.Interstitial, placementIndex, adFailed)
        // A null resolution compared with a non-null b() also counts as a new unit.
        val isNewAdUnit = adUnit?.id != interstitialAd?.b()

        // With the same unit and d() returning true, the call returns early and the listener from
        // the earlier call stays attached.
        if (!isNewAdUnit && interstitialAd?.d() == true) {
            return
        }

        val adRequest = e_2.a_2().d()


        if (adUnit?.id != null) {
            // A unit id can be set only once on an interstitial, so a different unit gets a new
            // one; a null resolution leaves the previous interstitial and its id in place.
            if ((interstitialAd?.b().isNullOrEmpty()) || interstitialAd?.b() != adUnit.id) {
                Log.i("mtestad","setting ad unit ${adUnit?.id}")
                interstitialAd = l_2(context)
                interstitialAd?.h(adUnit?.id)
            }
        }

        // Each call that gets past the early return attaches a listener that captures this call's
        // adUnit, and that captured value drives the retry decision.
        interstitialAd?.f(object : AdListener() {
            override fun D() {
                callback?.onAdClosed()
                super.D()
                callback=null
            }

            override fun E(errorCode: Int) {
                Log.i("mtestad","ad failed to load")
                super.E(errorCode)
                // Only a failure of a good unit retries. The retry asks for the normal unit, so it
                // does not loop.
                if(adUnit!=null&&adUnit.isGood){
                    loadInterstitial(placementIndex,true)
                }
            }

            override fun P() {
                Log.i("mtestad","ad loaded")
                super.P()
            }
        })

        Log.i("mtestad",interstitialAd?.b().toString())
        // If no unit id was ever set, nothing is requested.
        if(interstitialAd?.b()!=null) {
            Log.i("mtestad","loading ad")
            interstitialAd?.e(adRequest)
        }
    }

    fun loadRewarded( placementIndex: Int,adFailed: Boolean=false) {
        val adUnit = resolveAdUnit(AdType.Rewarded, placementIndex, adFailed)

        val adRequest = e_2.a_2().d()

        // When nothing resolves, the previous rewardedAd, or null, is what receives the request
        // below.
        if(adUnit!=null)
        rewardedAd=b_2(context,adUnit.id)

        rewardedAd?.b(adRequest,object: c4.d_2(){
            override fun b(error: m_2) {
                Log.i("mtestad","rewarded failed to load")
                super.b(error)
            }

            override fun c() {
                Log.i("mtestad","rewarded loaded")

                super.c()
            }

        })
    }

    fun populateNativeAdView(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView){
        adView.mediaView=adView.findViewById<MediaView>(R.id.ad_media)

        // Set other ad assets.
        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.bodyView = adView.findViewById(R.id.ad_body)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_app_icon)

        (adView.headlineView as TextView).text = nativeAd.d()

        adView.mediaView.setMediaContent(nativeAd.g())

        // A missing body or call-to-action is made INVISIBLE and keeps its layout space, while a
        // missing icon below is set to GONE.
        if (nativeAd.b() == null) {
            adView.bodyView.visibility = View.INVISIBLE
        } else {
            adView.bodyView.visibility = View.VISIBLE
            (adView.bodyView as TextView).text = nativeAd.b()
        }

        if (nativeAd.c() == null) {
            adView.callToActionView.visibility = View.INVISIBLE
        } else {
            adView.callToActionView.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeAd.c()
        }

        if (nativeAd.e() == null) {
            adView.iconView.visibility = View.GONE
        } else {
            (adView.iconView as ImageView).setImageDrawable(
                nativeAd.e().a()
            )
            adView.iconView.visibility = View.VISIBLE
        }

        // This is called after every asset view has been assigned and filled.
        adView.setNativeAd(nativeAd)

        val vc = nativeAd.g().videoController
        // Register video callbacks only when the ad has a video asset.
        if (vc.a()) {
            vc.b(object : t_2.a_2() {
                override fun a() {
                    super.a()
                }
            })
        }

    }

    /**
     * Instances come from SingletonHolder, keyed by a Context.
     */
    companion object : SingletonHolder<AdManager, Context>(::AdManager)


    /**
     * Both id and isGood count for equality, so one id used as good and as normal gives two
     * unequal units. Hash example: a null id with isGood true gives 0 * 31 + 1 = 1.
     */
    class AdUnit(val id: String?, val isGood: Boolean) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AdUnit) return false

            if (id != other.id) return false
            if (isGood != other.isGood) return false

            return true
        }

        override fun hashCode(): Int {
            var result = id?.hashCode() ?: 0
            result = 31 * result + if (isGood) 1 else 0
            return result
        }

        override fun toString(): String {
            return "AdManagerUnit(id=$id, isGood=$isGood)"
        }
    }

    /**
     * Each type selects its own section of versionConfig in resolveAdUnit.
     */
    enum class AdType {
        Interstitial,
        Native,
        Banner,
        Rewarded
    }
}
