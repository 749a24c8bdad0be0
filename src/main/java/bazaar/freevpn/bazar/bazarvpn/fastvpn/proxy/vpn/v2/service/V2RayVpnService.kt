package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.util.MessageUtil
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.util.MmkvManager
import java.util.concurrent.Executors
import libv2ray.V2RayPoint

/**
 * Runs the selected server on the tunnel core. Messages from the activity: 1 status (11 running,
 * 12 not), 4 stop (41), 6 delay (61, content ms, 0 on failure). A start answers 31 when the
 * server answers, 61 with 0 when it does not (the activity then tries another config) and 32
 * when there is no server to start.
 */
class V2RayVpnService : Service() {
    private val core = V2RayPoint()
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile
    private var destroyed = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.getIntExtra("key", 0)) {
                1 -> answer(if (core.isRunning) 11 else 12)
                4 -> {
                    core.stop()
                    answer(41)
                    stopSelf()
                }
                6 -> executor.execute {
                    val delay = core.measureDelay().toInt()
                    mainHandler.post { answer(61, delay) }
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        ContextCompat.registerReceiver(this, receiver, IntentFilter(MessageUtil.ACTION_SERVICE), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val config = MmkvManager.decodeSelectedServer()
        val host = config?.getServerAddress().orEmpty()
        val port = config?.getServerPort() ?: 0
        if (host.isEmpty()) {
            answer(32)
            stopSelf(startId)
            return START_NOT_STICKY
        }
        executor.execute {
            core.stop()
            val running = core.start(host, port)
            mainHandler.post {
                if (destroyed) core.stop()
                else if (running) answer(31)
                else {
                    answer(61, 0)
                    stopSelf(startId)
                }
            }
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        destroyed = true
        unregisterReceiver(receiver)
        core.stop()
        executor.shutdown()
        super.onDestroy()
    }

    private fun answer(what: Int, content: Int = 0) {
        if (!destroyed) MessageUtil.sendMsg2UI(this, what, content)
    }
}
