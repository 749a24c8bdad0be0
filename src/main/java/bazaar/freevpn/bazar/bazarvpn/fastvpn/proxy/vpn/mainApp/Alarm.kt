package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.util.Utils
import de.blinkt.openvpn.core.OpenVPNService

/**
 * Auto-disconnect: fires dcAfter seconds after setAlarm and stops either tunnel.
 */
class Alarm : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Utils.stopVService(context)
        try {
            context.startService(
                Intent(context, OpenVPNService::class.java).setAction("de.blinkt.openvpn.DISCONNECT_VPN")
            )
        } catch (e: IllegalStateException) {
            // background start refused: no OpenVPN service is running then
            Log.i("mtest", "alarm openvpn stop " + e)
        }
    }

    fun setAlarm(context: Context, dcAfter: Int) {
        alarmManager(context).set(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + dcAfter * 1000L,
            pendingIntent(context)
        )
    }

    fun cancelAlarm(context: Context) {
        alarmManager(context).cancel(pendingIntent(context))
    }

    private fun alarmManager(context: Context) =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun pendingIntent(context: Context) = PendingIntent.getBroadcast(
        context, 0, Intent(context, Alarm::class.java), PendingIntent.FLAG_IMMUTABLE
    )
}
