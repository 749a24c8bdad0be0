/*
 * Covers V2Ray (type 1) flows from Home: connect, then a confirmed disconnect. It checks that an
 * unreachable server is replaced and the new one connects, that an alarm disconnects after an
 * hour, and what the result screen shows. Each connect goes through connectV2Ray or
 * runV2RayService, which play the system's part for the VPN service. Most tests run inside
 * ConfigServer().use. The failover test instead closes the server before connecting and opens a
 * new one for the retry.
 */
package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn

import ad.manager.AdManager
import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import app.network.ServerManager
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.ResultActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Type-1 (V2Ray) flows from Home: connect / disconnect, failover, auto-disconnect, result screen. */
@RunWith(RobolectricTestRunner::class)
class HomeV2RayTest {
    @Test
    fun connectThenDisconnectWithConfirmation() = ConfigServer().use {
        val home = openHome()
        assertEquals(home.getString(R.string.start), home.status)
        home.connectV2Ray()
        // A successful connect starts the result screen within 5 s.
        awaitNonNull(5000) { nextStarted(ResultActivity::class.java) }
        home.tapConnect()
        // Cancel keeps the connection, so the status stays on stop.
        shownDialog().apply { button(home.getString(R.string.cancel)).performClick(); assertFalse(isShowing) }
        assertEquals(home.getString(R.string.stop), home.status)
        home.tapConnect()
        shownDialog().button(home.getString(R.string.dc_btn)).performClick()
        // Home shows wait until the service has stopped, then start.
        assertEquals(home.getString(R.string.wait), home.status)
        home.awaitStatus(R.string.start)
    }

    @Test
    fun silentServerIsReplacedAndTheNewOneConnects() {
        // The server is closed once Home is open, so the first connect cannot reach it.
        val home = ConfigServer().use { openHome() }
        val first = ServerManager.get(app).selectedConfig!!.decrypted
        home.tapConnect()
        runV2RayService()
        // The balloon and a changed selected config show the failed server was replaced.
        assertTrue(waitFor { home.getBalloon()!!.isShowing })
        assertNotEquals(first, ServerManager.get(app).selectedConfig!!.decrypted)
        ConfigServer().use {
            // runV2RayService first destroys the failed service, which stopped itself, then runs
            // the new start.
            runV2RayService()
            home.awaitStatus(R.string.stop)
        }
    }

    @Test
    fun alarmDisconnectsAfterDcAfter() = ConfigServer().use {
        val home = openHome()
        home.connectV2Ray()
        val alarms = shadowOf(home.getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The alarm fires 3,600,000 ms (one hour) after now, within 10 s.
        assertEquals(3600_000.0, (alarm.triggerAtTime - SystemClock.elapsedRealtime()).toDouble(), 10_000.0)
        alarms.fireAlarm(alarm)
        home.awaitStatus(R.string.start)
    }

    @Test
    fun resultScreenShowsConfigAndShares() = ConfigServer().use {
        val home = openHome()
        home.connectV2Ray()
        val intent = awaitNonNull(5000) { nextStarted(ResultActivity::class.java) }
        // Taken just before setup, so the idle below ends 4900 ms after the screen was created.
        val created = SystemClock.uptimeMillis()
        val result = Robolectric.buildActivity(ResultActivity::class.java, intent).setup().get()
        fun text(id: Int) = result.findViewById<TextView>(id).text.toString()
        result.onBackPressed()
        // Neither back press, one at once and one at 4900 ms, finishes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 4900 - SystemClock.uptimeMillis()))
        result.onBackPressed()
        assertFalse(result.isFinishing)
        val selected = ServerManager.get(app).selectedConfig!!
        assertEquals(selected.label, text(R.id.location))
        assertEquals(selected.ping.toString(), text(R.id.latency))
        // The IP is filled in asynchronously and is expected to be the loopback address.
        assertTrue(waitFor { text(R.id.ip) == "127.0.0.1" })
        result.findViewById<View>(R.id.likeBtn).performClick()
        assertTrue(waitFor(2000) { result.findViewById<View>(R.id.likeView).isShown })
        drainStarted()
        // After a like, share opens a store page.
        result.findViewById<View>(R.id.shareBtn).performClick()
        assertEquals("https://play.google.com/store/apps/details?id=bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn",
            drainStarted().single().dataString)
        result.findViewById<View>(R.id.dislikeBtn).performClick()
        assertTrue(waitFor(2000) { result.findViewById<View>(R.id.dislikeView).isShown })
        // After a dislike, share opens a chooser around a mailto intent.
        result.findViewById<View>(R.id.shareBtn).performClick()
        val chooser = drainStarted().single()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("mailto", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data!!.scheme)
        // With an interstitial loaded for place 1, back shows it first, and the screen finishes
        // only afterwards.
        AdManager.get(app).run { loadInterstitial(1); assertTrue(waitFor { interstitialAd!!.c() }) }
        result.onBackPressed()
        assertFalse(result.isFinishing) // behind the interstitial
        assertTrue(waitFor { result.isFinishing })
    }
}
