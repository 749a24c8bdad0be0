/*
 * Runs the main screen of a VPN client that drives one of two tunnel back ends, picked per server
 * config by ServerManager.getConfigType(). Type 1 is started through VpnService permission and
 * V2RayServiceManager and reports through a status broadcast. Type 2 is turned into a saved
 * profile, launched through LaunchVPN, and reports through the h0 callback. Both report paths end
 * in applyState, which stores the ConnectionState and chooses the connecting, connected or stopped
 * UI; the flags changing, connecting and waitingForPermission decide retries, ads and the result
 * screen. connect() relies on refreshVpnState() having settled vpnState first, since the import,
 * profile and teardown steps all branch on it.
 */
package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp

import android.view.View
import android.widget.TextView
import app.network.ServerManager
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.R
import com.tencent.mmkv.MMKV
import j8.a_2
import j8.b_2
import com.google.android.gms.ads.AdListener
import m3.m_2

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.RemoteException
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.MutableLiveData

import ad.manager.AdCallback
import ad.manager.AdManager
import base.BaseActivity

import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.dto.EConfigType
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.dto.ServerConfig
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.dto.ServersCache
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.dto.V2rayConfig
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.service.V2RayServiceManager
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.util.AngConfigManager
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.util.MessageUtil
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.util.MmkvManager
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.util.Utils

import com.bumptech.glide.Glide
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.gson.Gson
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation

import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.r_2

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

import app.feedback.RatingSheet
import app.feedback.StatusDialog

import j8.e_2

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.util.UUID
import java.util.concurrent.TimeUnit

import m3.u_2

import app.network.StringCipher

import o8.f_2

/**
 * The home screen. It also holds listener and factory types; each nested type is given the
 * HomeActivity it acts on.
 */
class HomeActivity : BaseActivity(), r_2.e_2, r_2.d_2 {
    /**
     * Each factory object builds a new value on every invoke(). The LiveData ones return an empty
     * MutableLiveData; the MMKV ones open the store for their MmkvManager ID in MMKV's
     * multi-process mode.
     */
    object BooleanLiveDataFactory : Function0<MutableLiveData<Boolean>>
    {
        override fun invoke(): MutableLiveData<Boolean> = MutableLiveData()
    }
    object SettingMmkvFactory : Function0<MMKV>
    {
        override fun invoke(): MMKV = MMKV.mmkvWithID(MmkvManager.ID_SETTING,MMKV.MULTI_PROCESS_MODE)
    }
    object MainMmkvFactory : Function0<MMKV>
    {
        override fun invoke(): MMKV = MMKV.mmkvWithID(MmkvManager.ID_MAIN,MMKV.MULTI_PROCESS_MODE)
    }
    object ServerRawMmkvFactory : Function0<MMKV>
    {
        override fun invoke(): MMKV = MMKV.mmkvWithID(MmkvManager.ID_SERVER_RAW,MMKV.MULTI_PROCESS_MODE)
    }
    object IntLiveDataFactory : Function0<MutableLiveData<Int>>
    {
        override fun invoke(): MutableLiveData<Int> = MutableLiveData()
    }
    object StringLiveDataFactory : Function0<MutableLiveData<String>>
    {
        override fun invoke(): MutableLiveData<String> = MutableLiveData()
    }
    class AdFailureListener : AdListener() {
        override fun F(loadAdError: m_2) {
            loadAdError.b()
            loadAdError.a()
            loadAdError.c()
        }
    }
    /**
     * a() writes the connect-button text into the shared layout_target view and b() is empty;
     * TourMenuStep and TourLocationStep follow the same pattern with their own strings.
     */
    class TourConnectStep(private val view: View , private val activity: HomeActivity) : b_2
    {
        override fun a() {
            view.findViewById<TextView>(R.id.custom_text).text=activity.getString(R.string.tour_connect)
        }

        override fun b() {
        }

    }
    class TourMenuStep(private val view:View,private val activity: HomeActivity) : b_2
    {
        override fun a() {
            view.findViewById<TextView>(R.id.custom_text).text = activity.getString(R.string.tour_menu)
        }

        override fun b() {
        }

    }
    class TourLocationStep(private val view: View, private val activity: HomeActivity) : b_2
    {
        override fun a() {
            view.findViewById<TextView>(R.id.custom_text).text = activity.getString(R.string.tour_location)
        }

        override fun b() {
        }

    }
    /**
     * Passed to the tour builder in showTour; both callbacks are empty.
     */
    class EmptyListener : a_2
    {
        override fun a() {

        }

        override fun b() {

        }

    }
    /**
     * Given to ServerManager.connectWithRetry. When the retry is done it hops to the UI thread,
     * refreshes the flag and name, shows the balloon under the servers card for 2000 ms and calls
     * connect() again, so a retry takes the same path as a fresh start. serversCard must already
     * be bound by onCreate, or the !! throws.
     */
    class BalloonListener(private val activity: HomeActivity) : ServerManager.DoneListener
    {
        private fun showBalloon(homeActivity: HomeActivity)
        {
            homeActivity.updateCountry()
            homeActivity.balloon?.showAlignBottom(homeActivity.serversCard!!)
            homeActivity.balloon?.dismissWithDelay(2000L)
            homeActivity.connect()
        }

        override fun onDone() {
            activity.runOnUiThread {
                showBalloon(activity)
            }

        }


    }
    /**
     * Same as BalloonListener, but it then clears sentStopMessage, so the next Connected on the
     * type 1 path can send message 6 to the service again. statusReceiver uses it for key 61 with
     * content 0.
     */
    class BalloonListenerWithStop(private val activity:HomeActivity) : ServerManager.DoneListener
    {
        private fun showBalloon(homeActivity: HomeActivity)
        {
            homeActivity.updateCountry()
            homeActivity.balloon?.showAlignBottom(homeActivity.serversCard!!)
            homeActivity.balloon?.dismissWithDelay(2000L)
            homeActivity.connect()
            homeActivity.sentStopMessage=false
        }

        override fun onDone() {
            activity.runOnUiThread{
                showBalloon(activity)
            }

        }

    }


    /**
     * canStop is true only for Connecting and Connected. For Idle, Stopping and Stopped, stopVpn()
     * on type 1 starts the service instead of stopping it.
     */
    enum class ConnectionState(val canStop: Boolean) {
        Idle(false),
        Connecting(true),
        Connected(true),
        Stopping(false),
        Stopped(false)
    }

    /**
     * Set while switching servers during a live or pending session. While it is true, applyState
     * sends Connected down the switch branch and never shows the stopped UI.
     */
    private var changing = false
    /**
     * True from a start or retry until setConnected's timer finishes, or until applyState or
     * disconnectAndExit clears it. It gates back-press handling, the type 1 restart in applyState
     * and the reconnect in connect().
     */
    private var connecting = false
    /**
     * False while the connecting UI is up; connectClicked and the connect-button touch listener
     * ignore input until the connected or stopped UI sets it back.
     */
    private var connectEnabled = true
    /**
     * Countdown in ms before a type 2 retry; nextRetryDelay grows it and resetTimeout restores it.
     */
    private var retryDelay = 6_000
    private var alarm: Alarm? = null

    private var connectLayout: FrameLayout? = null

    private var statusImage: ImageView? = null

    private var statusText: TextView? = null

    private var statusCard: CardView? = null

    private var serversCard: CardView? = null

    private var countryImage: ImageView? = null

    private var countryName: TextView? = null
    private var progressIndicator: CircularProgressIndicator? = null


    private var balloon: Balloon? = null

    private lateinit var imageBtn: ImageView

    private var connectCard: CardView? = null

    private var menuButton: ImageView? = null

    private var drawerLayout: DrawerLayout? = null


    private var spotlight: j8.c_2? = null
    /**
     * Makes applyState send message 6 only once per attempt. setConnected's timer and
     * BalloonListenerWithStop reset it.
     */
    private var sentStopMessage: Boolean = false

    private var configData: ServerManager? = null

    private var adManager: AdManager? = null

    private var shareButton: ImageView? = null

    private var dialog: StatusDialog? = null
    private var powerIcon: ImageView? = null

    /**
     * Filled by vpnServiceConnection or setVpnService. It is null when unbound, and then
     * stopOpenVpn skips its remote calls.
     */
    private var vpnService: de.blinkt.openvpn.core.d_2? = null
    /**
     * Last state passed to applyState. It starts as Idle, so the first tap goes through the start
     * branch of connectClicked.
     */
    private var state = ConnectionState.Idle

    /**
     * Opened on first use; getMmkv and getServerMmkv read these lazies.
     */
    private val mmkvLazy = lazy { MMKV.mmkvWithID(MmkvManager.ID_MAIN, MMKV.MULTI_PROCESS_MODE) }
    private val serverMmkvLazy = lazy { MMKV.mmkvWithID(MmkvManager.ID_SERVER_RAW, MMKV.MULTI_PROCESS_MODE) }
    private val settingsMmkvLazy = lazy { MMKV.mmkvWithID(MmkvManager.ID_SETTING, MMKV.MULTI_PROCESS_MODE) }

    /**
     * Keys of the stored servers. Read once at construction and again in refreshServers;
     * loadServers walks it to fill servers.
     */
    private var serverList = MmkvManager.decodeServerList()
    /**
     * An empty subscriptionId or remarksFilter means no filtering in loadServers. importConfig
     * also uses subscriptionId as its default target.
     */
    private var subscriptionId = ""
    private var remarksFilter = ""
    private val servers = ArrayList<ServersCache>()

    /**
     * vpnStatusLiveData tracks whether the type 1 service reports running. statusReceiver writes
     * it; connectAfterDelay reads it to stop a running service first.
     */
    private val vpnStatusLiveData = lazy { MutableLiveData(false) }
    private val lastIndexLiveData = lazy { MutableLiveData(-1) }
    private val testResultLiveData = lazy { MutableLiveData<String>() }

    // 1 = V2Ray, 2 = OpenVPN
    private var vpnState: Int? = null

    /**
     * Set when the user starts a connection. While it is set, a Connected state skips the plain
     * setConnected() branch of applyState. showResultAfterAd also offers the interstitial only
     * while it is set.
     */
    private var waitingForPermission = false

    private var configParser: de.blinkt.openvpn.core.b_2? = null
    /**
     * Profile built by the last type 2 connect(); startConnecting launches by its x() value.
     */
    private var currentProfile: m8.a_2? = null

    private var profileManager: f_2? = null

    /**
     * connectTimer times a type 2 retry and stopTimer delays the connected UI. showResult and
     * disconnectAndExit cancel both.
     */
    private var connectTimer: CountDownTimer? = null
    private var stopTimer: CountDownTimer? = null

    /**
     * Keeps the OpenVPNService binder wrapper for stopOpenVpn and drops it on disconnect, so those
     * remote calls are then skipped.
     */
    private val vpnServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            vpnService = de.blinkt.openvpn.core.d_2.a_2.h0(service)
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            vpnService = null
        }
    }

    /**
     * Starts a type 2 attempt and arms its retry. LaunchVPN is started from a worker thread with
     * the profile built in connect(). connecting is set before the timer starts, so applyState and
     * onBackPressed see an attempt in progress.
     */
    fun startConnecting() {
        Thread {
            Log.i("mtest", "rtying to connect to OPENVPN")
            val shortcutIntent = Intent(applicationContext, LaunchVPN::class.java)
            shortcutIntent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", currentProfile?.x().toString())
            shortcutIntent.setAction(Intent.ACTION_MAIN)
            startActivity(shortcutIntent)
        }.start()
        connecting = true
        // The timeout grows with each attempt: 7000, 8000, 9000 and then 10000 ms, starting from
        // 6000. The one-second ticks only log.
        connectTimer = object : CountDownTimer(nextRetryDelay().toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                Log.i("mtest", "counting timer ..... " + millisUntilFinished)
            }

            // On timeout, a retry is requested only if the state is still not Connected and the
            // back end is still type 2. BalloonListener then calls connect(), which sees
            // connecting set and calls startConnecting again.
            override fun onFinish() {
                if (getCurrentState() != ConnectionState.Connected) {
                    if (vpnState == 2) {
                        configData?.connectWithRetry(BalloonListener(this@HomeActivity))
                    }
                }
            }
        }.start()
        Log.i("mtest", "starting timer -----")
    }

    /**
     * Shows the waiting look and disables connect input. It shrinks the button to 0.8 over 300 ms,
     * swaps icons and colours, and starts the endless spin. Work is posted to the UI thread, so
     * background callbacks may call it.
     */
    fun showConnectingUiOnMain() {
        runOnUiThread {
            connectEnabled = false
            statusImage?.setImageResource(R.drawable.ic_st_cin)
            connectLayout?.animate()?.scaleY(0.8f)?.scaleX(0.8f)?.setDuration(300)
            statusText?.text = getString(R.string.wait)
            progressIndicator?.setIndicatorColor(resources.getColor(R.color.indc_cin))
            connectCard?.setCardBackgroundColor(resources.getColor(R.color.white))
            progressIndicator?.visibility = View.INVISIBLE
            powerIcon?.setImageResource(R.drawable.ic_connecting)
            progressIndicator?.setIndeterminate(true)
            progressIndicator?.visibility = View.VISIBLE
            imageBtn.setImageResource(R.drawable.btn_connecting)
            imageBtn.startAnimation(spinAnimation)
        }
    }

    /**
     * Adds 1000 ms while the value is below 10000, so it climbs 6000, 7000 … 10000 and then stays
     * there.
     */
    private fun nextRetryDelay(): Int {
        if (retryDelay < 10_000) retryDelay += 1000
        return retryDelay
    }

    /**
     * Moves the screen to the connected state. With fromAd the wait is 5 s instead of 0, and the
     * alarm is re-armed with the ad config's dcAfter value, which must be present. An interstitial
     * load with argument 1 starts in every case, so showResultAfterAd may find one ready.
     */
    fun setConnected(fromAd: Boolean = false) {
        Log.d("vtest", "set connected called load ad : " + fromAd)
        val delaySeconds = if (fromAd) 5 else 0
        if (fromAd) {
            val sec = configData?.getAd()?.dcAfter
            Log.d("vtest", "alaram is " + sec)
            alarm?.cancelAlarm(this)
            alarm?.setAlarm(this, sec!!)
        }
        adManager?.loadInterstitial(1)
        // After the delay the flags are cleared and ServerManager is marked connected. The UI
        // turns blue with a full indicator and the spin stops. The Handler is created inside
        // runOnUiThread, so the result step 500 ms later also runs on the main thread.
        stopTimer = object : CountDownTimer(delaySeconds * 1000L, 1_000) {
            override fun onTick(millisUntilFinished: Long) {
                Log.i("mtest", "counting timer ..... " + millisUntilFinished)
            }

            override fun onFinish() {
                runOnUiThread {
                    connectEnabled = true
                    connecting = false
                    changing = false
                    configData?.isConnected = true
                    setSentStopMessage(false)
                    connectLayout?.animate()?.scaleY(1f)?.scaleX(1F)
                    statusText?.text = getString(R.string.stop)
                    statusImage?.setImageResource(R.drawable.ic_st_c)
                    statusText?.setTextColor(resources.getColor(R.color.blue))
                    connectCard?.setCardBackgroundColor(resources.getColor(R.color.blue))
                    powerIcon?.setImageResource(R.drawable.ic_tick)
                    progressIndicator?.visibility = View.INVISIBLE
                    progressIndicator?.setIndeterminate(false)
                    progressIndicator?.setProgress(100)
                    progressIndicator?.setIndicatorColor(resources.getColor(R.color.blue_bg))
                    progressIndicator?.visibility = View.VISIBLE
                    imageBtn.setImageResource(R.drawable.btn_connected)
                    imageBtn.animation?.cancel()
                    Handler().postDelayed({ showResultAfterAd() }, 500)
                }
            }
        }.start()
    }

    /**
     * Result of the system VPN permission screen that startV2Ray launches. On approval, the
     * connecting UI is shown and connectAfterDelay runs startV2Ray again. On refusal,
     * stopVpn(true) forces the tunnel down.
     */
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                Log.d("vtest", "calling v2 after accept")
                waitingForPermission = true
                showConnectingUiOnMain()
                connectAfterDelay()
            } else {
                stopVpn(true)
            }
        }


    /**
     * Turns the button from -360° to 0° around its centre, one turn per 5000 ms, until a UI
     * routine cancels imageBtn.animation.
     */
    private val spinAnimation = RotateAnimation(
        -360f, 0f,
        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
    ).apply {
        duration = 5000
        repeatCount = Animation.INFINITE
    }

    /**
     * Receives type 1 status on MessageUtil.ACTION_ACTIVITY. The int extra "key" maps 11 and 31 to
     * Connected, and 12, 32 and 41 to Stopped. Anything else becomes Connecting, including a
     * missing extra, which reads as 0. vpnStatus follows the same keys, and 31 also sets
     * connecting.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                Log.d("vtest", "new broadcast ${it.getIntExtra("key", 0)}")
            }
            Log.d("vtest", "recieved new : ")
            val key = intent?.getIntExtra("key", 0)
            var state = when (key) {
                11 -> ConnectionState.Connected
                31 -> ConnectionState.Connected
                12 -> ConnectionState.Stopped
                41, 32 -> ConnectionState.Stopped
                else -> ConnectionState.Connecting
            }
            Log.d("vtest", "v2 status ${state} == ${intent?.getIntExtra("key", 0)}")
            if (key == 11) {
                getVpnStatus().value = true
            } else if (key == 12) {
                getVpnStatus().value = false
            } else if (key == 31) {
                connecting = true
                getVpnStatus().value = true
            } else if (key == 32 || key == 41) {
                getVpnStatus().value = false
            } else if (key == 61) {
                // Key 61 carries a second int extra, "content". A value of 0 asks ServerManager
                // for a retry and keeps the state Connecting. Any other value counts as Connected
                // and runs setConnected(true).
                if (intent!!.getIntExtra("content", 0) == 0) {
                    connecting = true
                    configData?.connectWithRetry(BalloonListenerWithStop(this@HomeActivity))
                } else {
                    state = ConnectionState.Connected
                    setConnected(true)
                }
            }
            // Every broadcast ends here, so a key 61 with non-zero content reaches applyState as
            // Connected too.
            applyState(state, null, false)
        }
    }

    /**
     * Central state switch for both back ends. It stores the state, informs stateListener, then
     * takes exactly one branch. A plain connect resets the retry delay and calls setConnected(). A
     * Connected during a user start or a switch takes the ad path on type 2, or sends message 6
     * once on type 1. A non-stoppable state while connecting on type 1 restarts. Otherwise, a
     * settled Stopped shows the stopped UI.
     */
    private fun applyState(state: ConnectionState, message: String?, force: Boolean) {
        Log.i("mtest", "crrent state : ${state} , changing : $changing, trying : $connecting")
        state.let {
            this.state = it
            stateListener?.invoke(it)
        }
        when {
            state == ConnectionState.Connected && (!waitingForPermission && !changing) -> {
                resetTimeout()
                setConnected()
            }
            state == ConnectionState.Connected -> {
                if (vpnState != 1) {
                    setConnected(true)
                } else {
                    if (!sentStopMessage) {
                        MessageUtil.sendMsg2Service(application, 6, "")
                        sentStopMessage = true
                    }
                }
            }
            // The state is already stored at this point, so stopVpn() sees canStop false and on
            // type 1 calls startV2Ray. A drop while connecting therefore becomes a restart.
            !state.canStop && connecting && vpnState == 1 -> {
                connecting = false
                stopVpn()
            }
            else -> {
                // The stopped UI appears only when no switch or attempt is in progress, so a brief
                // Stopped during a reconnect leaves the connecting UI up.
                if (!changing && state == ConnectionState.Stopped && !connecting) {
                    showStoppedUiOnMain()
                    configData?.isConnected = false
                }
            }
        }
        Log.i("mtest", "changing : $changing -- state = $state")
    }

    /**
     * Loads the selected config's img into countryImage with Glide (countryImage must already be
     * bound) and shows getCurrentConfigString(true) as the name.
     */
    private fun updateCountry() {
        Glide.with(applicationContext).load(configData?.selectedConfig?.img)
            .into(countryImage!!)
        countryName?.text = configData?.getCurrentConfigString(true)
    }

    /**
     * Begins listening for type 1 status. The LiveData is reset to false, the receiver is
     * registered as not exported, and only then is message 1 sent, so any broadcast it triggers is
     * not missed.
     */
    fun registerStatusReceiver() {
        Log.d("vtest", "start listen broadccast")
        getVpnStatus().value = false
        ContextCompat.registerReceiver(
            this,
            statusReceiver,
            IntentFilter(MessageUtil.ACTION_ACTIVITY),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        MessageUtil.sendMsg2Service(application, 1, "")
    }

    /**
     * unregisterReceiver throws if the receiver is not registered. The exception is swallowed, so
     * this can run on every switch and every exit.
     */
    fun unregisterStatusReceiver() {
        try {
            unregisterReceiver(statusReceiver)
        } catch (_: Exception) {
        }
    }

    /**
     * Builds a three-step spotlight tour over the connect, servers and menu buttons. Each step
     * gets its target view, an l8 object sized from that view, and an inflated layout_target
     * overlay. Sizes come from measured heights and widths. For example, a connect button 301 px
     * tall gives 301/2 + 30 = 180f after integer division.
     */
    private fun showTour() {


        val list: ArrayList<e_2> = ArrayList<e_2>()

        val connectBtnView = findViewById<View>(R.id.connectBtn)
        val layout = FrameLayout(this)
        val first = layoutInflater.inflate(R.layout.layout_target, layout)
        val nextButton = first.findViewById<Button>(R.id.nextTarget)

        nextButton.setText(getString(R.string.next))

        list.add(
            e_2.a_2()
                .d(connectBtnView)
                .g(l8.a_2((connectBtnView.height / 2).toFloat() + 30))
                .f(first)
                .e(TourConnectStep(first, this)).a()
        )

        val serverBtnView = findViewById<View>(R.id.serversBtn)
        val layout2 = FrameLayout(this)
        val second = layoutInflater.inflate(R.layout.layout_target, layout2)
        list.add(
            e_2.a_2()
                .d(serverBtnView)
                .g(l8.b_2((serverBtnView.height + 30).toFloat(), (serverBtnView.width + 30).toFloat(), dpToPx(10)))
                .f(first)
                .e(TourLocationStep(first, this)).a()
        )

        val menuBtnView = findViewById<View>(R.id.menuBtn)
        val layout3 = FrameLayout(this)
        val third = layoutInflater.inflate(R.layout.layout_target, layout3)

        list.add(
            e_2.a_2()
                .d(menuBtnView)
                .g(l8.a_2((menuBtnView.height / 2).toFloat() + 50))
                .f(first)
                .e(TourMenuStep(first, this)).a()
        )


        // The tour is configured with 1000L, DecelerateInterpolator(2f), the spotlightBackground
        // colour and EmptyListener, and is kept in spotlight so connectClicked can reach it.
        val spot = j8.c_2.a_2(this)
            .f(list)
            .c(R.color.spotlightBackground)
            .d(1000L)
            .b(DecelerateInterpolator(2f))
            .e(EmptyListener()).a()

        this.spotlight = spot

        // All three next buttons call spot.k().
        if (spot != null) {
            spot.m()

            first.findViewById<Button>(R.id.nextTarget).setOnClickListener { _ -> spot.k() }
            second.findViewById<Button>(R.id.nextTarget).setOnClickListener { _ -> spot.k() }
            third.findViewById<Button>(R.id.nextTarget).setOnClickListener { _ -> spot.k() }
        }


    }

    /**
     * Aligns the running back end with the selected config's type. A type change first forces the
     * current tunnel down; a type already active is left alone. prepareVpnSwitch must run before
     * vpnState is overwritten, because it tears down by the old value. A null or unknown type
     * leaves vpnState unchanged.
     */
    fun refreshVpnState() {
        val type = configData?.getConfigType()
        if (vpnState != type) stopVpn(true)
        when (type) {
            1 -> {
                if (vpnState != 1) {
                    prepareVpnSwitch()
                    vpnState = 1
                    applyState(ConnectionState.Idle, null, false)
                    registerStatusReceiver()
                }
            }
            2 -> {
                if (vpnState != 2) {
                    prepareVpnSwitch()
                    vpnState = 2
                    // BIND_AUTO_CREATE creates OpenVPNService if needed, and vpnServiceConnection
                    // fills vpnService later. Failures in this block are ignored, and vpnState
                    // stays 2.
                    try {
                        r_2.c(this)
                        r_2.b(this)
                        val intent = Intent(this, OpenVPNService::class.java)
                        intent.action = "de.blinkt.openvpn.START_SERVICE"
                        bindService(intent, vpnServiceConnection, Context.BIND_AUTO_CREATE)
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }

    /**
     * Used on every type 2 stop path. It sets OpenVPNService.T and calls f_2.s. Only when the
     * service is bound does it make two remote calls, and their RemoteException is ignored.
     */
    fun stopOpenVpn() {
        Log.i("mtest", "dc from open")
        OpenVPNService.T = true
        f_2.s(this)
        if (vpnService != null) {
            try {
                vpnService!!.O7(true)
                vpnService!!.d0(false)
                Log.i("mtest", "dc from open 2 ")
            } catch (_: RemoteException) {
            }
            Log.i("mtest", "dc from open 3 ")

        }
    }

    fun setVpnService(service: de.blinkt.openvpn.core.d_2?) {
        vpnService = service
    }

    private fun getMmkv(): MMKV? {
        return mmkvLazy.value
    }

    private fun getServerMmkv(): MMKV? {
        return serverMmkvLazy.value
    }

    fun getVpnStatus(): MutableLiveData<Boolean> {
        return vpnStatusLiveData.value
    }

    /**
     * Rebuilds servers from serverList under the activity's monitor. Keys whose config cannot be
     * decoded are skipped.
     */
    @Synchronized
    fun loadServers() {
        servers.clear()
        for (key in serverList) {
            val serverConfig = MmkvManager.decodeServerConfig(key) ?: continue
            if (subscriptionId.isNotEmpty()
                && subscriptionId != serverConfig.subscriptionId
            ) {
                continue
            }
            val remarks = serverConfig.remarks
            // contains is case-sensitive here. For example, filter "DE" keeps remarks "DE-1" but
            // drops "de-1".
            if ((remarksFilter.isEmpty()
                    || remarks.contains(remarksFilter))
            ) {
                servers.add(ServersCache(key, serverConfig))
            }
        }
    }

    /**
     * Closes any back-press dialog and cancels both timers before opening ResultActivity, so
     * neither a retry nor a delayed connected update fires behind it.
     */
    fun showResult() {
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
        }
        val intent = Intent(this, ResultActivity::class.java)
        connectTimer?.cancel()
        stopTimer?.cancel()
        startActivity(intent)
    }

    /**
     * Returns the button to its idle look and re-enables connect input, posted to the UI thread.
     */
    fun showStoppedUiOnMain() {
        runOnUiThread {
            connectEnabled = true
            connectLayout?.animate()?.scaleY(1f)?.scaleX(1f)
            progressIndicator?.visibility = View.INVISIBLE
            progressIndicator?.setIndeterminate(false)
            statusImage?.setImageResource(R.drawable.ic_st_dc)
            progressIndicator?.setProgress(100)
            progressIndicator?.setIndicatorColor(resources.getColor(R.color.indc_dc))
            progressIndicator?.visibility = View.VISIBLE
            statusText?.text = getString(R.string.start)
            statusText?.setTextColor(resources.getColor(R.color.indc_dc))
            connectCard?.setCardBackgroundColor(resources.getColor(R.color.white))
            powerIcon?.setImageResource(R.drawable.ic_power)
            imageBtn.setImageResource(R.drawable.btn_not_connected)
            imageBtn.animation?.cancel()
        }
    }

    /**
     * Reloads keys from storage, rebuilds servers and resets the last-index LiveData to -1.
     */
    fun refreshServers() {
        serverList = MmkvManager.decodeServerList()
        Log.d("vtest", "server list : " + serverList)
        loadServers()
        getLastIndexLiveData().value = -1
    }

    fun getLastIndexLiveData(): MutableLiveData<Int> {
        return lastIndexLiveData.value
    }


    /**
     * Tears down whatever vpnState currently names. For 1 it unregisters the status receiver, for
     * 2 it makes two r_2 calls, and for null it does nothing.
     */
    fun prepareVpnSwitch() {
        when (vpnState) {
            1 -> unregisterStatusReceiver()
            2 -> {
                r_2.D(this)
                r_2.C(this)
            }
        }
    }

    fun importCustomConfig(server: String) {
        val config = ServerConfig.create(EConfigType.CUSTOM)
        val json = Utils.decode(server.substringAfter("file://").substringBefore("#"))
        val remarks = server.substringAfter("#")
        Log.d("vtest", "server: " + json)
        config.remarks = remarks
        config.subscriptionId = subscriptionId
        config.fullConfig = Gson().fromJson(json, V2rayConfig::class.java)

        // The key from encodeServerConfig is used both for the raw JSON in the server-raw store
        // and for the in-memory entries.
        val key = MmkvManager.encodeServerConfig("", config)
        getServerMmkv()?.encode(key, json)
        serverList.add(key)
        servers.add(ServersCache(key, config))

        // Reloads serverList and servers from storage, replacing the two in-memory additions
        // above.
        refreshServers()
    }

    /**
     * Batch-imports share strings. With no subid, the current subscriptionId is used in append
     * mode; with a subid, that subscription is used with append false. If nothing imports, the
     * input is passed through Utils.decode and tried once more, so s must be non-null by then.
     */
    fun importConfig(s: String?, subid: String = "") {
        val targetSubId = if (subid.isEmpty()) subscriptionId else subid
        val append = subid.isEmpty()
        var count = AngConfigManager.importBatchConfig(s, targetSubId, append)
        if (count <= 0) {
            count = AngConfigManager.importBatchConfig(Utils.decode(s!!), targetSubId, append)
        }
        if (count > 0) {
            Log.d("vtest", "secuss")
            refreshServers()
        } else {
            Log.d("vtest", "failure")
        }
    }

    fun getConnectCard(): CardView? {
        return connectCard
    }

    /**
     * Kept in the companion, so it is shared across instances and outlives one activity;
     * applyState invokes it when it is set.
     */
    companion object {
        private var stateListener: ((ConnectionState) -> Unit)? = null
    }

    /**
     * From API 30 (R) the real metrics, which include system decorations, are used; older versions
     * use getMetrics.
     */
    private fun getScreenHeight(context: Context): Int {
        val displayMetrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getMetrics(displayMetrics)
        }
        return displayMetrics.heightPixels
    }

    /**
     * Multiplies by the display density; for example, 150 dp at density 2.75 gives 412.5 px.
     */
    fun dpToPx(dp: Int): Float {
        return dp * resources.displayMetrics.density
    }

    override fun t1(uuid: String?) {
        Log.i("mtest", "ovepn connected : " + uuid)
    }

    /**
     * Type 2 status callback. "CONNECTED" maps to Connected and "NOPROCESS" to Stopped; any other
     * string, null included, maps to Connecting. applyState then handles it like a broadcast.
     */
    override fun h0(state: String?, message: String?, level: Int, status: o8.b_2?) {
        Log.i("mtest", "ovepn status : " + state)
        val newState = when (state) {
            "CONNECTED" -> ConnectionState.Connected
            "NOPROCESS" -> ConnectionState.Stopped
            else -> ConnectionState.Connecting
        }
        applyState(newState, null, false)
    }


    override fun r(logItem: de.blinkt.openvpn.core.h_2?) {

    }

    fun stopVService() {
        Utils.stopVService(this)
    }

    /**
     * Runs 500 ms after the connected UI. When interstitialAd?.c() is true and
     * waitingForPermission is set, the ad callback is replaced so that closing the ad opens the
     * result, and k() is called. Otherwise the result opens at once. The assignment drops any
     * earlier callback.
     */
    fun showResultAfterAd() {
        if (adManager?.interstitialAd?.c() == true && waitingForPermission) {
            adManager?.callback = object : AdCallback {
                override fun onAdClosed() {
                    showResult()
                }
            }
            adManager?.interstitialAd?.k()

        } else {
            showResult()
        }
    }


    /**
     * Restarts type 1. A service that vpnStatus reports as running is stopped first, and
     * startV2Ray runs 500 ms later on the main thread.
     */
    fun connectAfterDelay() {
        if (getVpnStatus().value == true) stopVService()
        Observable.timer(500L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
            .subscribe { _ ->
                startV2Ray()
            }
    }

    /**
     * Toggle used by taps and restarts. For any vpnState but 1, forcing or any state other than
     * Stopped stops the tunnel; only an unforced Stopped starts it. For type 1, forcing or a
     * stoppable state stops the service; otherwise startV2Ray runs. A null forceStop counts as not
     * forced.
     */
    private fun stopVpn(forceStop: Boolean? = false) {
        if (vpnState != 1) {
            if (forceStop == true || state != ConnectionState.Stopped) stopOpenVpn()
            else startConnecting()
        } else {
            if (forceStop == true || state.canStop) stopVService()
            else startV2Ray()
        }
    }

    /**
     * When VpnService.prepare returns an intent, permission is still needed and the system screen
     * is launched, but the code carries on. It returns before starting the service if the main
     * store has no selected server key.
     */
    fun startV2Ray() {
        Log.d("vtest", "start v2")
        val intent = VpnService.prepare(this)
        if (intent != null) {
            vpnPermissionLauncher.launch(intent)
        }
        Log.d("vtest", "start v2")
        if (getMmkv()?.decodeString(MmkvManager.KEY_SELECTED_SERVER).isNullOrEmpty()) return
        Log.d("vtest", "start v2-1")
        V2RayServiceManager.startV2Ray(this)
    }


    /**
     * Prepares the selected config and starts it when an attempt is under way. old holds the back
     * end from before refreshVpnState and is null only before the first call, so the call from
     * onCreate only prepares. Type 2 builds a saved profile; type 1 replaces all stored servers
     * with the imported config.
     */
    fun connect() {
        val old = vpnState
        val type = configData?.getConfigType()
        refreshVpnState()
        if (vpnState != 1) {
            stopOpenVpn()
            // A profile from an earlier call exists, so the profileManager's k() collection is
            // cleared and q(this) is called before a new profile is built.
            if (currentProfile != null) {
                profileManager?.k()?.clear()
                profileManager?.q(this)
            }
            configParser = de.blinkt.openvpn.core.b_2()
            // The config text is trimIndent-ed and handed to configParser as an in-memory line
            // reader.
            val bytes = configData?.getCurrentConfigString()?.trimIndent()?.toByteArray()
            val reader = BufferedReader(InputStreamReader(ByteArrayInputStream(bytes)))
            configParser?.k(reader)
            currentProfile = configParser?.d()
            currentProfile?.f0 = true
            // Each build gets a random UUID in h. After registering and saving, the profile is
            // fetched back by that UUID through j(), and startConnecting launches that one.
            currentProfile?.h = UUID.randomUUID().toString()

            profileManager = f_2.g(this)
            profileManager?.a(currentProfile)
            profileManager?.q(this)
            profileManager?.o(this, currentProfile)
            currentProfile = profileManager?.j(currentProfile?.h)
            // Only a switch (changing) or an attempt in progress (connecting) starts the tunnel
            // here; picking a server while stopped just prepares it.
            if (old != null)
                if (changing || connecting) startConnecting()
        } else {
            MmkvManager.removeAllServer()
            val s = configData?.getCurrentConfigString()
            Log.d("vtest", "s : " + s)
            if (s!!.startsWith("file://")) importCustomConfig(s) else importConfig(s)
            // On later calls with a switch or attempt pending, a back-end change goes through
            // stopVpn(), and the same back end restarts via connectAfterDelay. changing is set on
            // every later call of this branch, so the next Connected takes the switch branch in
            // applyState.
            if (old != null) {
                if (changing || connecting) {
                    if (type != old) stopVpn()
                    else connectAfterDelay()
                }
                changing = true
            }
        }
    }

    /**
     * Handles drawer items. Most branches act and return true directly. Only privacy and
     * telegram_channel fall through, with a string that StringCipher.decode turns into the URL for
     * openUrl. Unknown items are consumed too.
     */
    private fun onNavItemSelected(menuItem: MenuItem): Boolean {
        drawerLayout?.closeDrawers()
        val url = when (menuItem.itemId) {
            R.id.share -> {
                shareApp()
                return true
            }
            R.id.support -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(
                    "mailto:?subject=REVIEW&body=&to=" + StringCipher.decode("C233:E56D<oAC@E@?]>6")
                )
                try {
                    startActivity(Intent.createChooser(intent, "Send mail..."))
                } catch (e: ActivityNotFoundException) {
                    Log.i("mtest", "send mail error " + e)
                }
                return true
            }
            R.id.language -> {
                StatusDialog(this, StatusDialog.DialogType.Lang, null, object :
                    StatusDialog.LanguageListener {
                    override fun onSelected(code: String, name: String) {
                        Log.i("mtest", "lang selected : $code , $name")
                        // A different language is stored and the app restarts from SplashActivity
                        // with the task cleared; choosing the current one changes nothing.
                        if (code != getLangCode(this@HomeActivity)) {
                            setLangCode(this@HomeActivity, code)
                            startActivity(
                                Intent(
                                    this@HomeActivity,
                                    SplashActivity::class.java
                                )
                            )
                            finishAffinity()
                        }
                    }
                }).apply {
                    addButton(
                        getString(R.string.close_dialog_update),
                        View.OnClickListener { _ -> dismiss() })
                }.show()
                return true
            }
            R.id.rate -> {
                RatingSheet().show(supportFragmentManager, "")
                return true
            }
            R.id.help -> {
                showTour()
                return true
            }
            R.id.privacy -> "9EEADi^^A286D]7=J4C:4<6E]:@^32K2C\\GA?^AC:G24J]9E>="
            R.id.telegram_channel -> "9EEADi^^E]>6^32K2CGA?"
            else -> {
                return true
            }
        }
        openUrl(StringCipher.decode(url))
        return true
    }

    fun getMenuButton(): ImageView? = menuButton


    private fun shareApp() {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, Uri.decode(configData?.versionConfig?.shareText))
        startActivity(Intent.createChooser(shareIntent, "Send To"))
    }

    /**
     * Binds the personal ad card and fills it only when versionConfig's switch is on and
     * lastVersion is at least 100. A missing lastVersion counts as 0, so the card keeps its layout
     * visibility. For language "fa" the Fa fields are URL-decoded; other languages use the plain
     * fields.
     */
    private fun bindPersonalAd() {
        personalAdLayout = findViewById<CardView>(R.id.personal_ad)
        personalAdButton = findViewById<TextView>(R.id.pAdButton)
        personalAdImage = findViewById<ImageView>(R.id.pAdImage)
        personalAdTitle = findViewById<TextView>(R.id.pAdTitle)
        personalAdDesc = findViewById<TextView>(R.id.pAdDesc)
        val lang = getLangCode(this)
        val showPersonalAd = configData?.versionConfig?.personalAd?.switch == true
        if (showPersonalAd) {
            val personalAd = configData?.versionConfig?.personalAd
            val url = personalAd?.url
            if ((personalAd?.lastVersion ?: 0) >= 100) {
                personalAdDesc?.text = if (lang == "fa") Uri.decode(personalAd?.descFa) else personalAd?.desc
                personalAdTitle?.text = if (lang == "fa") Uri.decode(personalAd?.titleFa) else personalAd?.title
                Glide.with(applicationContext).load(personalAd?.image).into(personalAdImage!!)
                personalAdButton?.text = if (lang == "fa") Uri.decode(personalAd?.buttonFa) else personalAd?.button
                personalAdLayout?.setOnClickListener {
                    openUrl(url)

                }
                personalAdButton?.setOnClickListener {
                    openUrl(url)
                }
                personalAdLayout?.visibility = View.VISIBLE
            }
        }
    }


    private var personalAdImage: ImageView? = null
    private var personalAdTitle: TextView? = null
    private var personalAdDesc: TextView? = null
    private var personalAdButton: TextView? = null
    private var personalAdLayout: CardView? = null
    private var bigNativeFrame: FrameLayout? = null

    /**
     * Inflates native_big, lets AdManager fill it, and replaces whatever bigNativeFrame held, so a
     * later load swaps the view.
     */
    private fun onNativeAdLoaded(nativeAd: UnifiedNativeAd) {
        Log.i("mtestad", "native loaded")
        val adView = layoutInflater.inflate(R.layout.native_big, null) as UnifiedNativeAdView
        adManager?.populateNativeAdView(nativeAd, adView)
        bigNativeFrame?.removeAllViews()
        bigNativeFrame?.addView(adView)
    }

    /**
     * Any failure to open the link is swallowed, including a null url or no app to handle it.
     */
    private fun openUrl(url: String?) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (_: Exception) {
        }
    }

    private class AdLoadListener : AdListener() {
        override fun P() {
            Log.i("mtestad", "native wants load")
        }
    }

    /**
     * Order matters here. ServerManager is fetched and loadConfig runs before bindPersonalAd and
     * updateCountry read its data, and views are bound before showStoppedUiOnMain and the first
     * connect().
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        alarm = Alarm()
        setContentView(R.layout.activity_home)
        configData = ServerManager.get(this)
        adManager = AdManager.get(this)
        configData?.loadConfig()

        bigNativeFrame = findViewById<FrameLayout>(R.id.bigNativeFrame)

        bindPersonalAd()

        shareButton = findViewById<ImageView>(R.id.shareBtn)
        shareButton?.setOnClickListener { _ -> shareApp() }

        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener { item ->
            onNavItemSelected(item)
        }

        // Requests a native ad with AdLoadListener attached; the lambda given to e receives the
        // loaded ad for onNativeAdLoaded.
        val adLoaderBuilder = adManager?.buildNativeAd(0)
        adLoaderBuilder?.e { nativeAd -> onNativeAdLoaded(nativeAd) }
        val videoOptions = u_2.a_2().a()
        val adOptions = o3.b_2.a_2().f(videoOptions).a()
        adLoaderBuilder?.g(adOptions)
        adLoaderBuilder?.f(AdLoadListener())?.a()?.a(m3.e_2.a_2().d())

        serversCard = findViewById<CardView>(R.id.serversBtn)
        statusText = findViewById<TextView>(R.id.status_text)
        statusImage = findViewById<ImageView>(R.id.status_img)
        countryImage = findViewById<ImageView>(R.id.countryImage)
        countryName = findViewById<TextView>(R.id.countryName)
        menuButton = findViewById<ImageView>(R.id.menuBtn)
        drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
        statusCard = findViewById<CardView>(R.id.status)
        imageBtn = findViewById<ImageView>(R.id.imageBtn)
        // Balloon tied to this activity's lifecycle, showing the trying text; the retry listeners
        // show it under serversCard.
        balloon = Balloon.Builder(this).apply {
            setArrowSize(15)
            setWidth(Int.MIN_VALUE)
            setHeight(90)
            setTextSize(18f)
            setPadding(15)
            setArrowPosition(0.7f)
            setCornerRadius(4f)
            setAlpha(0.9f)
            setText(getString(R.string.trying))
            setTextColorResource(R.color.blue_connected_btn)
            setTextIsHtml(true)
            setBackgroundColorResource(R.color.white)
            setBalloonAnimation(BalloonAnimation.OVERSHOOT)
            setLifecycleOwner(this@HomeActivity)
        }.build()
        // Acts as a button. Down sets the pressed colour; up restores the colour and opens
        // ServersActivity with request code 1. Every event is consumed.
        serversCard?.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    serversCard?.setCardBackgroundColor(resources.getColor(R.color.clicked_btn))
                }
                MotionEvent.ACTION_UP -> {
                    serversCard?.setCardBackgroundColor(
                        resources.getColor(R.color.blue_btn)
                    )
                    startActivityForResult(Intent(this, ServersActivity::class.java), 1)
                }

            }
            true
        }
        progressIndicator?.setProgress(100)
        progressIndicator?.setIndicatorColor(resources.getColor(R.color.material_primary_100))
        updateCountry()
        connectLayout = findViewById<FrameLayout>(R.id.connectBtn)
        // Button size is 19% of the screen height, halved and taken as dp. For example, 2000 px at
        // density 2 gives 190 dp, or 380 px, used as is. 1280 px at density 1 gives 121 px, which
        // is under 150, so 150 dp is used instead. The indicator gets 90% of the computed height.
        val h = getScreenHeight(this) * 0.19 / 2
        val height = dpToPx(h.toInt()).toInt()
        Log.i("mtest", "setting size : " + height)
        if (height >= 150) {
            imageBtn.layoutParams?.height = height
            imageBtn.layoutParams?.width = height
        } else {
            imageBtn.layoutParams?.width = dpToPx(150).toInt()
            imageBtn.layoutParams?.height = dpToPx(150).toInt()
        }
        progressIndicator?.setIndicatorSize((height * 0.9).toInt())
        // The stopped look is set before the first connect(), so the button is usable from the
        // start.
        showStoppedUiOnMain()
        statusCard?.setOnClickListener { _ ->
            connectClicked()
        }

        // Returning false while disabled leaves the event unconsumed. On up, colours are set by
        // state and connectClicked decides the action; on cancel, only the colour is restored.
        connectLayout?.setOnTouchListener { _, event ->
            if (!connectEnabled) return@setOnTouchListener false
            when (event.action) {
                MotionEvent.ACTION_DOWN -> when (state) {
                    ConnectionState.Connected -> connectCard?.setCardBackgroundColor(
                        resources.getColor(
                            R.color.blue_btn_clicked
                        )
                    )
                    ConnectionState.Stopped -> connectCard?.setCardBackgroundColor(
                        resources.getColor(
                            R.color.blue_btn_clicked
                        )
                    )
                    else -> {}
                }
                MotionEvent.ACTION_UP -> {
                    when (state) {
                        ConnectionState.Connected -> connectCard?.setCardBackgroundColor(
                            resources.getColor(
                                R.color.blue
                            )
                        )
                        ConnectionState.Stopped -> connectCard?.setCardBackgroundColor(
                            resources.getColor(
                                R.color.blue_btn_clicked
                            )
                        )
                        else -> {}
                    }
                    connectClicked()
                }
                MotionEvent.ACTION_CANCEL -> {
                    when (state) {
                        ConnectionState.Connected -> connectCard?.setCardBackgroundColor(
                            resources.getColor(
                                R.color.blue
                            )
                        )
                        ConnectionState.Stopped -> connectCard?.setCardBackgroundColor(
                            resources.getColor(
                                R.color.blue_btn_clicked
                            )
                        )
                        else -> {}
                    }
                }
            }
            true
        }
        // With vpnState still null, this picks the back end and prepares the config without
        // starting anything.
        connect()
        menuButton?.setOnClickListener { _ -> drawerLayout?.openDrawer(Gravity.LEFT) }
        // First launch without a chosen language shows a non-cancellable language dialog. A new
        // language restarts from SplashActivity. Keeping the current one, or closing the dialog,
        // stores the language, reloads config and shows the tour 1000 ms later.
        if (configData?.getOpenCount() == 1 && !getLangDone(this)) {
            val langDialog = StatusDialog(this, StatusDialog.DialogType.Lang, null, object :
                StatusDialog.LanguageListener {
                override fun onSelected(code: String, name: String) {
                    Log.i("mtest", "lang selected : $code , $name")
                    if (code != getLangCode(this@HomeActivity)) {
                        setLangCode(this@HomeActivity, code)
                        startActivity(Intent(this@HomeActivity, SplashActivity::class.java))
                        finishAffinity()
                    } else {
                        setLangCode(this@HomeActivity, getLangCode(this@HomeActivity))
                        configData?.loadConfig()
                        configData?.loadConfig()
                        getMenuButton()?.postDelayed({ showTour() }, 1000)
                    }
                }
            })
            langDialog.setCancelable(false)
            langDialog.addButton(getString(R.string.close_dialog_update),
                View.OnClickListener { _ ->
                    setLangCode(this, getLangCode(this))
                    configData?.loadConfig()
                    configData?.loadConfig()
                    langDialog.dismiss()
                    menuButton?.postDelayed({ showTour() }, 1000)
                })
            langDialog.show()
        }
        // On the second open with a language already set, the tour is shown after 1000 ms.
        if (configData?.getOpenCount() == 2 && getLangDone(this))
            menuButton?.postDelayed({ showTour() }, 1000)

        // isAdDue decides whether the rating sheet opens at start.
        if (configData?.isAdDue() == true) {
            RatingSheet().show(supportFragmentManager, "")
        }
    }

    /**
     * Request codes are not checked; the servers screen is started with 1. If connected, changing
     * is set first, so connect() reconnects and applyState treats the coming states as a switch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            if (state == ConnectionState.Connected) {
                changing = true
                showConnectingUiOnMain()
            }
            updateCountry()
            connect()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun getStatusText(): TextView? {
        return statusText
    }

    fun getStatusImage(): ImageView? {
        return statusImage
    }

    fun getConnectLayout(): FrameLayout? {
        return connectLayout
    }


    fun setSentStopMessage(b : Boolean) {
        sentStopMessage = b
    }

    fun getCurrentState(): ConnectionState {
        return state;
    }

    fun getPowerIcon() : ImageView? {
        return powerIcon
    }

    fun getProgressIndicator(): CircularProgressIndicator? {
        return progressIndicator
    }

    fun getBalloon() : Balloon? = balloon

    private fun resetTimeout() {
        retryDelay = 6000
    }

    /**
     * Ignored while connectEnabled is false. Idle and Stopped set waitingForPermission and start
     * through stopVpn(). Connecting does nothing. A stoppable state opens a confirm dialog whose
     * disconnect button runs dcConfirm; Stopping does nothing.
     */
    private fun connectClicked() {
        Log.d("vtest", "connectclicked -- state : "+state)
        if (!connectEnabled) return
        Log.d("vtest", "connectclicked --")
        spotlight?.i()
        when (state) {
            ConnectionState.Idle -> {
                waitingForPermission = true
                showConnectingUiOnMain()
                stopVpn()
            }

            ConnectionState.Stopped -> {
                waitingForPermission = true
                showConnectingUiOnMain()
                stopVpn()
            }
            ConnectionState.Connecting -> {}

            else -> if (state.canStop)
                StatusDialog(this@HomeActivity, StatusDialog.DialogType.DC).apply {
                    addButton(getString(R.string.dc_btn),
                        View.OnClickListener { dcConfirm(this) })
                    addButton(getString(R.string.cancel), View.OnClickListener { dismiss() })
                }.show()
        }
    }

    fun getServersCardView(): CardView? {
        return serversCard
    }

    /**
     * Runs the disconnect after confirmation. It shows the connecting UI, cancels the alarm and
     * requests interstitial 2; stopVpnAfterDelay runs 8000 ms later.
     */
    private fun dcConfirm(dcDialog: StatusDialog) {
        dcDialog.dismiss()
        showConnectingUiOnMain()
        alarm?.cancelAlarm(this)
        adManager?.loadInterstitial(2)
        imageBtn.postDelayed({ stopVpnAfterDelay() }, 8000)
    }

    /**
     * When interstitialAd?.c() is true, k() is called and stopVpn runs once the ad closes;
     * otherwise stopVpn runs now. From Connected, an unforced stopVpn() stops the tunnel.
     */
    private fun stopVpnAfterDelay() {
        if (adManager?.interstitialAd?.c() == true) {
            adManager?.callback = object : AdCallback {
                override fun onAdClosed() {
                    stopVpn()
                }
            }
            adManager?.interstitialAd?.k()
        } else stopVpn()
    }

    /**
     * Refetches ServerManager on each resume. With no parsed categories, the app restarts from
     * SplashActivity and the task is cleared.
     */
    override fun onResume() {
        configData = ServerManager.get(this)
        if (configData?.parsedConfig?.categories.isNullOrEmpty()) {
            startActivity(Intent(this, SplashActivity::class.java))
            finishAffinity()
        }
        super.onResume()
    }

    /**
     * While an attempt is in progress, back asks the user to wait or exit. The dialog is kept in
     * dialog, so showResult can close it. Otherwise back behaves normally.
     */
    override fun onBackPressed() {
        if (connecting) {
            Log.d("vtest", "should show alert")
            val notConnectedDialog = StatusDialog(
                this@HomeActivity,
                StatusDialog.DialogType.NotConnected,
                null,
                null
            )
            dialog = notConnectedDialog
            notConnectedDialog.addButton(getString(R.string.btn_wait_more),
                View.OnClickListener { dialog?.dismiss() })
            dialog?.addButton(getString(R.string.btn_exit_app),
                View.OnClickListener { disconnectAndExit() })
            dialog?.show()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Also run from onDestroy. The receiver and the two r_2 calls are handled every time. Timers,
     * flags and the tunnel are torn down, and the task finished, only when the state is not
     * steadily connected; a Connected session with no switch or attempt pending keeps running.
     */
    private fun disconnectAndExit() {
        unregisterStatusReceiver()
        r_2.D(this)
        r_2.C(this)
        // A Stopped state also marks ServerManager as not connected.
        if (state == ConnectionState.Stopped) configData?.isConnected = false
        if (state != ConnectionState.Connected || changing || connecting) {
            connectTimer?.cancel()
            stopTimer?.cancel()
            waitingForPermission = false
            connecting = false
            changing = false
            when(vpnState) {
                2 -> {
                    stopOpenVpn()
                }
                else -> stopVService()
            }
            finishAffinity()
        }
    }

    override fun onDestroy() {
        Log.d("vtest", "ondestroy called state : "+state + " & changing : "+changing+" & trying : " +connecting)
        disconnectAndExit()
        super.onDestroy()
    }

}
