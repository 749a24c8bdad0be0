/*
 * Startup screen that fades in the logo, animates dots after the loading text and counts each
 * open. It fetches configs, then checks for an update. If there is no update, it prepares servers,
 * waits 4 seconds and either shows a loaded interstitial or goes straight to HomeActivity; closing
 * the ad also goes home. An available update shows a dialog with link buttons. Being offline, or
 * having no usable config, shows a dialog with Retry and Close. The progress bar gains 30 at
 * update check and at config ready, and onDestroy cancels the shared timer and handler.
 */
package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp

import ad.manager.AdCallback
import ad.manager.AdManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import base.BaseActivity
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.R
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.api.Data
import feedback.NetworkStatus
import app.feedback.StatusDialog
import app.network.ServerManager

class SplashActivity : BaseActivity() {
    /**
     * The setters are private, so other classes can read these but only this activity assigns
     * them.
     */
    var loadingText:TextView? = null
        private set
    var serverManager: ServerManager? = null
        private set
    var adManager: AdManager? = null
        private set
    private var progressBar: ProgressBar? = null
    private var loadingTimer: CountDownTimer? = null
    private val handler = Handler(Looper.getMainLooper())

    interface SplashListener {
        fun onNoConfig()
        fun onConfigReady()
    }

    /**
     * Adds 30 per call, animated from API N upward. This flow calls it twice, at the update check
     * and when servers are ready, giving 60.
     */
    private fun incrementProgress() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar?.progress?.let { progressBar?.setProgress(it + 30, true) }
        } else {
            progressBar?.incrementProgressBy(30)
        }
    }

    private fun onTopicSubscribed(task: z4.i_2) {
        // The subscription result is not used
    }

    /**
     * Back closes every activity in the task, not just Splash.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finishAffinity()
    }

    /**
     * Finishing the task stack means back from Home cannot return to this screen.
     */
    fun goHome() {
        startActivity(Intent(this@SplashActivity, HomeActivity::class.java))
        this.finishAffinity()
        this.finish()
    }

    /**
     * Any exception from starting the viewer is swallowed, so the button then does nothing.
     */
    private fun openUrl(url: String?) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            // No app can open the link
        }
    }

    private fun checkUpdate() {
        incrementProgress()
        Log.d("vtest", "step 1")
        serverManager?.checkUpdate(object : ServerManager.UpdateListener {
            override fun onNoUpdate () {
                Log.d("vtest", "on ok update")
                // no update avaiable
                adManager?.loadInterstitial(0)

                adManager?.callback = object : AdCallback {
                    override fun onAdClosed() {
                        goHome()
                    }
                }

                serverManager?.prepareServers(object : SplashListener {
                    override fun onConfigReady() {
                        incrementProgress()
                        animateLoadingText()

                        // After 4000 ms, shows the interstitial if c() is true; otherwise goes
                        // home directly. onDestroy removes this pending post.
                        handler.postDelayed({
                            val interstitial = adManager?.interstitialAd
                            if(interstitial != null && interstitial.c()) {
                                adManager?.interstitialAd?.k()
                            } else {
                                goHome()
                            }
                        }, 4000)
                    }

                    override fun onNoConfig() {
                        Log.d("vtest", "onfail splaash")
                        showNoNetDialog()
                    }
                })
            }
            override fun onUpdateAvailable(update: Data.Update) {
                val updateDialog = StatusDialog(this@SplashActivity, StatusDialog.DialogType.Update, update)

                // Each link button is added only when its URL is non-empty, in the order Google
                // Play, direct, Telegram.
                if(!update.googlePlay.isNullOrEmpty()) {
                    updateDialog.addButton(getString(R.string.download_gp)) {
                        openUrl(update.googlePlay)
                    }
                }

                if(!update.direct.isNullOrEmpty()) {
                    updateDialog.addButton(getString(R.string.download_direct)) {
                        openUrl(update.direct)
                    }
                }

                if(!update.telegram.isNullOrEmpty()) {
                    updateDialog.addButton(getString(R.string.telegram_channel)) {
                        openUrl(update.telegram)
                    }
                }

                // A forced update turns the last button into a close that ends the app. A false or
                // null isForce lets the user continue.
                val closeBtnText = if(update.isForce == true) R.string.close_dialog_update else R.string.update_later
                updateDialog.addSpacer()
                updateDialog.addButton(getString(closeBtnText)) {
                    if (update.isForce == true) {

                        this@SplashActivity.finishAffinity()
                    } else {
                        // Reruns this listener's no-update path, preparing servers just as if no
                        // update had been found.
                        onNoUpdate()
                        updateDialog.dismiss()
                    }
                }
                updateDialog.show()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        q6.a_2.a(p6.a_2.a).u("all").c(this::onTopicSubscribed)

        setContentView(R.layout.activity_splash)

        progressBar = findViewById<ProgressBar>(R.id.progressBar)


        serverManager = ServerManager.get(this)
        // Runs on every create, including the restart done by the Retry button.
        serverManager?.incrementOpenCount()
        adManager = AdManager.get(applicationContext)

        if(serverManager?.isOfficialBuild() != true) {
            finishAffinity()
        }

        val imageView = findViewById<ImageView>(R.id.imageView)
        fadeIn(imageView)

        loadingText = findViewById<TextView>(R.id.loadingText)
        // Appends three spaces so the first tick finds zero dots and can replace "   " with ".  ".
        loadingText?.text = "${loadingText?.text}   "

        // A 20 s timer ticking every 500 ms that restarts itself in onFinish, so the dots keep
        // cycling until onDestroy cancels it.
        loadingTimer = object : CountDownTimer(20000, 500) {
            override fun onTick(millisUntilFinished: Long) {
                if(loadingText?.text == null) return

                var num:Int? = null
                loadingText?.text?.apply {
                    // Counts the dots to choose the next step in the cycle 0→1→2→3→0. For example,
                    // "Loading.. " has 2 dots and becomes "Loading...". With more than 3 dots the
                    // tick returns and leaves the text unchanged.
                    num = this.filter { it == '.' }.length
                }

                var replace:Pair<String, String>? = null
                when(num) {
                    0 -> {
                        replace = "   " to ".  "
                    }
                    1 -> {
                        replace = ".  " to ".. "
                    }
                    2 -> {
                        replace = ".. " to "..."
                    }
                    3 -> {
                        replace = "..." to "   "
                    }
                    else -> return
                }

                loadingText?.text = loadingText?.text.toString().replace(replace!!.first, replace.second)
            }

            override fun onFinish() {
                start()
            }
        }.start()

        if(!NetworkStatus.isNetworkAvailable(this)) {
            showNoNetDialog()
        } else {
            // If fetching fails, the flow still continues when both versionConfig and serverConfig
            // are already set on the manager.
            serverManager?.fetchConfigs(object : SplashListener {
                override fun onConfigReady() {
                    checkUpdate()
                }

                override fun onNoConfig() {
                    if(serverManager?.versionConfig != null && serverManager?.serverConfig != null) {
                        checkUpdate()
                    } else {
                        Log.d("vtest", "nothing splas")
                        showNoNetDialog()
                    }
                }
            })
        }
    }

    // offline, or no config could be had: Retry starts Splash again, Close ends the app
    private fun showNoNetDialog() {
        val noNetDialog = StatusDialog(this, StatusDialog.DialogType.NoNet)

        noNetDialog.addButton(getString(R.string.retry)) {
            // Restarts this activity with its original intent, so the whole startup flow runs
            // again.
            finish()
            startActivity(intent)
        }

        noNetDialog.addButton(getString(R.string.close_app)) {
            finishAffinity()
        }

        noNetDialog.show()
    }

    // the loading text ticks and the wait before Home runs only while Splash lives
    override fun onDestroy() {
        loadingTimer?.cancel()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Fades the text out over 200 ms and back in, since one reverse repeat is set. At the repeat,
     * while the text is invisible, it swaps the getting-config string for the loading string and
     * keeps the trailing dots.
     */
    fun animateLoadingText() {
        val fadeOut = AlphaAnimation(1.0f, 0.0f).apply {
            duration = 200
            repeatCount = 1
            repeatMode = Animation.REVERSE
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                }

                override fun onAnimationRepeat(animation: Animation?) {
                    if(loadingText != null) {
                        loadingText?.text = loadingText?.text?.toString()?.replace(this@SplashActivity.getString(R.string.loading_getting_config), this@SplashActivity.getString(R.string.loading_loading))
                    }
                }

            })
        }
        loadingText?.startAnimation(fadeOut)
    }

    /**
     * Fades the logo from transparent to opaque over 1.5 s, starting slowly because of the
     * accelerate interpolator.
     */
    private fun fadeIn(imageView: ImageView) {
        AlphaAnimation(0.0f, 1.0f).apply {
            interpolator = AccelerateInterpolator()
            duration = 1500
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {}
            })
            imageView.startAnimation(this)
        }
    }
}
