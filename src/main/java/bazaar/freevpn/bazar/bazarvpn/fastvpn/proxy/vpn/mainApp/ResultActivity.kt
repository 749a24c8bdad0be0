/*
 * Shows the outcome of a connection: the IP from ServerManager.fetchIp with a fade, the selected
 * config's ping and label, a native ad, and a like/dislike choice. Back is locked for 5 s by
 * ProgressCountdown, which sets timerFinished. After that, both the back card and system back go
 * through onBackPressed, which may show an interstitial first. pendingAction links
 * switchResultView to onShareClick, so the share button does what the last choice selected.
 */
package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import ad.manager.AdCallback
import ad.manager.AdManager
import app.network.ServerManager
import app.network.StringCipher
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.R
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.api.Data
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.gms.ads.AdListener
import m3.e_2
import m3.m_2
import m3.u_2
import o3.b_2

class ResultActivity : AppCompatActivity() {
    /**
     * Set only by ProgressCountdown.onFinish; until then all back input is ignored.
     */
    var timerFinished = false
    var likeLayout: LinearLayout? = null
    var dislikeLayout: LinearLayout? = null
    var mainLayout: RelativeLayout? = null
    private var animationFrame: FrameLayout? = null
    lateinit var adManager: AdManager
    /**
     * Stays 0 until a choice is made. switchResultView sets 1 for like and 2 for dislike, and
     * onShareClick acts on it.
     */
    var pendingAction=0;
    private var timer: ProgressCountdown? = null
    class AdFailureListener : AdListener() {
        override fun F(loadAdError: m_2) {
            loadAdError.b()
            loadAdError.a()
            loadAdError.c()
        }
    }
    /**
     * A 5000 ms countdown with 50 ms ticks. For example, 4970 ms left shows "4" and progress
     * 4970*100/5000 = 99. The text floors, so "0" shows during the last second.
     */
    class ProgressCountdown(private val card: CardView, private val activity: ResultActivity, private val timerText: TextView, private val indicator: CircularProgressIndicator): CountDownTimer(5000,50)
    {

        /**
         * Unlocks back: the card turns blue_btn, timerFinished is set, and the timer views are
         * hidden.
         */
        override fun onFinish() {
            card.setCardBackgroundColor(activity.resources.getColor(R.color.blue_btn))
            activity.timerFinished=true
            timerText.visibility=View.GONE
            indicator.visibility=View.INVISIBLE
        }

        override fun onTick(millisLeft: Long) {
            timerText.text=(millisLeft/1000).toInt().toString()
            val progress=(millisLeft*100/5000).toInt()
            indicator.progress=progress
        }

    }
    /**
     * Inflates native_big, lets AdManager fill it and replaces the frame's content; a null frame
     * drops the ad view.
     */
    private fun populateNativeAd(nativeAd: UnifiedNativeAd ,layout: FrameLayout?) {
        Log.i("mtestad","native loaded");
        val adView = layoutInflater.inflate(R.layout.native_big, null) as UnifiedNativeAdView
        adManager.populateNativeAdView(nativeAd, adView)
        layout?.removeAllViews()
        layout?.addView(adView)
    }
    /**
     * Before the timer ends, every event is consumed and ignored. After it, up triggers
     * onBackPressed, while down and cancel only change the colour.
     */
    private fun handleBackTouch(card: CardView,v: View,event: MotionEvent):Boolean
    {
        if(timerFinished) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    card.setCardBackgroundColor(resources.getColor(R.color.clicked_btn))
                }
                MotionEvent.ACTION_UP -> {
                    card.setCardBackgroundColor(resources.getColor(R.color.blue_btn))
                    onBackPressed()
                }
                MotionEvent.ACTION_CANCEL -> {
                    card.setCardBackgroundColor(resources.getColor(R.color.blue_btn))
                }
                else -> {

                }
            }
        }
        return true
    }
    private fun onLikeClick(v: View)
    {
        switchResultView(1)
    }
    private fun onDislikeClick(v: View)
    {
        switchResultView(2)
    }
    /**
     * Acts on the last choice. 1 opens the app's store page, ignoring any failure. 2 opens a mail
     * chooser with the REVIEW subject and a StringCipher-decoded recipient. 0 does nothing.
     */
    private fun onShareClick(v: View)
    {
        if(pendingAction==1)
        {
            try {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(
                        "https://play.google.com/store/apps/details?id=bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn"
                    )
                )
                startActivity(intent)
            } catch (exception: Exception) {
            }
        }
        else if(pendingAction==2) {
            val intent = Intent(Intent.ACTION_VIEW)
            val data =
                Uri.parse(
                    "mailto:?subject=REVIEW&body=&to=" + StringCipher.decode("C233:E56D<oAC@E@?]>6")
                )
            intent.data = data
            try {
                startActivity(Intent.createChooser(intent, "Send mail..."))

            } catch (ex: ActivityNotFoundException) {
                Log.i("mtest", "send mail error $ex")
            }

        }

    }
    /**
     * Does nothing at all until the countdown has finished.
     */
    override fun onBackPressed() {
        if(timerFinished) {
            // shows a loaded interstitial first; closing it calls back here
            if (adManager.interstitialAd?.c() == true) {
                adManager.callback = object : AdCallback {
                    override fun onAdClosed() {
                        onBackPressed()
                    }
                }

                adManager.interstitialAd?.k()
                return
            }
            // Reached when no interstitial is shown, also after one has closed.
            super.onBackPressed()
        }
    }

    /**
     * Cancelling the timer keeps onTick and onFinish from touching views after destroy.
     */
    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }
    /**
     * Binds views and wires like, dislike and share. It starts the back-lock countdown with the
     * back card in clicked_btn colour, requests a native ad into bannerContainer, and asks
     * ServerManager for the IP.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)
        val ipText=findViewById<TextView>(R.id.ip)
        val latencyText=findViewById<TextView>(R.id.latency)
        val locationText=findViewById<TextView>(R.id.location)
        val serverManager = ServerManager.get(this@ResultActivity)
        adManager=AdManager.get(this)
        likeLayout=findViewById(R.id.likeView)
        dislikeLayout=findViewById(R.id.dislikeView)
        mainLayout=findViewById(R.id.mainView)
        animationFrame=findViewById(R.id.animFrame)

        val likeBtn=findViewById<ImageView>(R.id.likeBtn)
        val dislikeBtn=findViewById<ImageView>(R.id.dislikeBtn)
        likeBtn.setOnClickListener(this::onLikeClick)
        dislikeBtn.setOnClickListener(this::onDislikeClick)
        val shareBtn=findViewById<CardView>(R.id.shareBtn)
        shareBtn.setOnClickListener(this::onShareClick)

        val backBtn=findViewById<CardView>(R.id.backBtn)
        backBtn.setCardBackgroundColor(resources.getColor(R.color.clicked_btn))
        backBtn.setOnTouchListener{v,event -> handleBackTouch(backBtn,v,event)}

        val timerText=findViewById<TextView>(R.id.timerText)
        val indicator=findViewById<CircularProgressIndicator>(R.id.timerProg)
        timer=ProgressCountdown(backBtn,this,timerText,indicator)
        timer?.start()

        val bannerLayout=findViewById<FrameLayout>(R.id.bannerContainer)
        val builder=adManager.buildNativeAd(0)
        builder.e{ populateNativeAd(it,bannerLayout) }
        val videoOptions = u_2.a_2().a()
        builder.g(b_2.a_2().f(videoOptions).a())
        val adLoader = builder.f(AdFailureListener()).a()
        adLoader.a(e_2.a_2().d())
        serverManager.fetchIp(object : ServerManager.IpListener{
            override fun onIp(ip: String) {
                // The IP arrives through a callback, so the view change is posted to the main
                // thread.
                runOnUiThread {
                    val an=AlphaAnimation(1f, 0f)//fades out and back in, the text is swapped in between
                    an.duration = 200
                    an.repeatCount=1
                    an.repeatMode= Animation.REVERSE
                    an.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {
                        }

                        override fun onAnimationEnd(animation: Animation?) {

                        }

                        override fun onAnimationRepeat(animation: Animation?) {
                            ipText?.text=ip
                        }

                    })
                    ipText?.startAnimation(an)

                }
            }

        })
        // Read once from the selected config at creation. With no config selected,
        // latency.toString() gives "null" and the location text is empty.
        val latency=serverManager.selectedConfig?.ping
        val location=serverManager.selectedConfig?.label
        latencyText.text=latency.toString()
        locationText.text=location
    }

    /**
     * Fades animationFrame out over 200 ms and back in over 200 ms. At the turn, the main view is
     * hidden, pendingAction is stored, and the like or dislike layout is shown. Any other action
     * hides the main view and shows nothing.
     */
    fun switchResultView(action: Int) {
        val an=AlphaAnimation(1f, 0f)
        an.duration = 200
        an.repeatCount=1
        an.repeatMode= Animation.REVERSE
        an.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {

            }

            override fun onAnimationRepeat(animation: Animation?) {
                mainLayout?.visibility=View.GONE
                pendingAction=action;
                val shownLayout=when(action)
                {
                    1-> likeLayout
                    2->dislikeLayout
                    else->null
                } ?: return
                shownLayout.visibility=View.VISIBLE

            }

        })
        animationFrame?.startAnimation(an)
    }
}
