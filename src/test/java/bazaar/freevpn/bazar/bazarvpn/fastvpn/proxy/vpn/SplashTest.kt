/*
 * Runs SplashActivity under Robolectric against the local config server, or none, and checks the
 * start-up paths: the no-network dialog, a config load that ends in Home, Back during the wait,
 * unreadable server files and the update dialogs. The top-level helpers collect the views, texts
 * and buttons of a shown dialog and read the app's shared preferences. Each class launches its own
 * Splash; waitFor and homeStarted drive the main looper while background work answers.
 * ConfigServer is closed by use at the end of each test, so later tests do not see its port still
 * bound.
 */
package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn

import ad.manager.AdManager
import android.app.Dialog
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.network.ServerManager
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.HomeActivity
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.SplashActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Depth-first, with each group listed before its children, so button order follows the layout
 * order.
 */
fun views(v: View): List<View> =
    if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

/**
 * Only views that are shown count, so hidden texts in the dialog layout cannot satisfy a contains
 * check.
 */
fun texts(v: View) = views(v).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

fun buttons(d: Dialog) = views(d.window!!.decorView).filterIsInstance<Button>()

/**
 * A getter, so each read fetches the preferences anew; mode 0 is MODE_PRIVATE.
 */
val prefs get() = app.getSharedPreferences("VpnApp-Shared", 0)

fun launchSplash(): SplashActivity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

/**
 * Polls for up to ms of real time, 15 s by default; the result is false if no Home intent appears
 * by then.
 */
fun homeStarted(ms: Long = 15_000) = waitFor(ms) { nextStarted(HomeActivity::class.java) != null }

@RunWith(RobolectricTestRunner::class)
class SplashOfflineTest {
    @Test
    fun offlineShowsNoNetDialog() {
        // With no active network, Splash must show its no-net dialog at once instead of asking the
        // config server.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val splash = launchSplash()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(texts(dialog.window!!.decorView).contains(app.getString(R.string.msg_no_net)))
        // The button order is retry then close; SplashNoConfigTest relies on retry being first.
        val (retry, close) = buttons(dialog)
        assertEquals(listOf(R.string.retry, R.string.close_app).map(app::getString), listOf(retry.text, close.text))
        close.performClick()
        assertNull(shadowOf(app).nextStartedActivity)
        // Retry starts a fresh Splash and finishes this one.
        retry.performClick()
        assertNotNull(nextStarted(SplashActivity::class.java))
        assertTrue(splash.isFinishing)
    }
}

@RunWith(RobolectricTestRunner::class)
class SplashFlowTest {
    @Test
    fun configServersInterstitialThenHome() = ConfigServer().use {
        val splash = launchSplash()
        assertTrue(splash.isFinishing) // not an official build, the flow goes on behind it
        val sm = ServerManager.get(splash)
        val inter = { AdManager.get(app).interstitialAd!! }
        // The next asserts read preferences and the selected config, so they must wait until the
        // background load has written all three.
        assertTrue(waitFor { sm.selectedConfig != null && inter().c() && prefs.contains("selected") })
        // At this point Home has not been started yet, even though the servers are loaded.
        assertNull(nextStarted(HomeActivity::class.java))
        // The stored values must match the served files byte for byte.
        assertEquals(File("stubs/config-server/config").readText(), prefs.getString("config", null))
        assertEquals(File("stubs/config-server/servers").readText(), prefs.getString("servers", null))
        assertEquals("Germany", sm.selectedConfig!!.name)
        assertTrue(prefs.getString("selected", "")!!.contains("\"Germany\""))
        assertEquals("ca-app-pub-0000000000000000/1001", inter().b())
        assertTrue(homeStarted())
        assertFalse(inter().c()) // shown before Home
    }
}

@RunWith(RobolectricTestRunner::class)
class SplashBackTest {
    @Test
    fun backDuringWaitEndsTheWaitAndTheTicks() = ConfigServer().use {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val splash = controller.get()
        // the servers are ready and the 4 s wait has begun
        assertTrue(waitFor { splash.loadingText!!.text.startsWith(app.getString(R.string.loading_loading)) && AdManager.get(app).interstitialAd!!.c() })
        // Back and then a full teardown while the wait is still running.
        splash.onBackPressed()
        controller.pause().stop().destroy()
        // One second of idling lets anything already posted run, so the text read next is the
        // final one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        val text = splash.loadingText!!.text.toString()
        // 4.5 s is longer than the 4 s wait, so an unchanged text shows that both the ticks and
        // the move to Home were stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500))
        assertEquals(text, splash.loadingText!!.text.toString())
        assertNull(nextStarted(HomeActivity::class.java))
        assertTrue(AdManager.get(app).interstitialAd!!.c()) // not shown
    }
}

@RunWith(RobolectricTestRunner::class)
class SplashNoConfigTest {
    /**
     * Waits for a showing dialog that is a different object from after, so the dialog left over
     * from the first launch does not count.
     */
    private fun noNetDialog(after: Dialog?): Dialog {
        assertTrue(waitFor { ShadowDialog.getLatestDialog().let { it !== after && it?.isShowing == true } })
        return ShadowDialog.getLatestDialog().also { assertTrue(texts(it.window!!.decorView).contains(app.getString(R.string.msg_no_net))) }
    }

    @Test
    fun missingThenUnreadableServerFileOffersRetry() {
        // Points serverFile at a name the server lacks, so that request gets a 404.
        val config = File("stubs/config-server/config").readText().replace("\"serverFile\": \"servers\"", "\"serverFile\": \"none\"")
        val first = ConfigServer(mapOf("config" to config)).use { launchSplash(); noNetDialog(null) }
        // Retry, which starts a new Splash intent.
        buttons(first).first().performClick()
        // Now the server file is served, but its content is not readable.
        ConfigServer(mapOf("servers" to "x")).use {
            // Builds the new Splash from the intent that retry started, as Android would.
            Robolectric.buildActivity(SplashActivity::class.java, nextStarted(SplashActivity::class.java)).setup()
            noNetDialog(first)
        }
        assertNull(nextStarted(HomeActivity::class.java))
    }
}

@RunWith(RobolectricTestRunner::class)
class SplashFallbackTest {
    @Test
    fun noConfigServerKeepsBuiltInList() {
        launchSplash()
        // The servers preference is still filled, from the list built into the app, while config
        // stays empty.
        assertTrue(waitFor { prefs.getString("servers", "")!!.isNotEmpty() })
        assertTrue(prefs.getString("servers", "")!!.startsWith("LQ5672F=EQiQ"))
        assertEquals("", prefs.getString("config", ""))
    }
}

/**
 * Raises lastVersion from 100 to 101 and sets isForce, so Splash offers an update.
 */
private fun updateConfig(force: Boolean) = File("stubs/config-server/config").readText()
    .replaceFirst("\"lastVersion\": 100", "\"lastVersion\": 101").replace("\"isForce\": false", "\"isForce\": $force")

private fun updateDialog(splash: SplashActivity): Dialog {
    assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
    val dialog = ShadowDialog.getLatestDialog()
    // The message must carry the new version, 101.
    assertTrue(texts(dialog.window!!.decorView).contains(splash.getString(R.string.msg_update, 101)))
    return dialog
}

@RunWith(RobolectricTestRunner::class)
class SplashUpdateTest {
    @Test
    fun laterGoesOn() = ConfigServer(mapOf("config" to updateConfig(false))).use {
        val dialog = updateDialog(launchSplash())
        val names = listOf(R.string.download_gp, R.string.download_direct, R.string.telegram_channel, R.string.update_later)
        assertEquals(names.map(app::getString), buttons(dialog).map { it.text })
        buttons(dialog)[0].performClick()
        // The first button opens the play link from the served config.
        assertEquals("http://127.0.0.1:8765/update/play", shadowOf(app).nextStartedActivity.dataString)
        // While the dialog is open, Home is not started within 1 s.
        assertFalse(homeStarted(1000))
        // The fourth button, later, closes the dialog and lets the flow go on.
        buttons(dialog)[3].performClick()
        assertFalse(dialog.isShowing)
        assertTrue(homeStarted())
    }
}

@RunWith(RobolectricTestRunner::class)
class SplashForcedUpdateTest {
    @Test
    fun forcedCloseEnds() = ConfigServer(mapOf("config" to updateConfig(true))).use {
        val splash = launchSplash()
        val close = buttons(updateDialog(splash)).last()
        assertEquals(app.getString(R.string.close_dialog_update), close.text)
        close.performClick()
        assertTrue(splash.isFinishing)
        // A forced close ends the app, so Home never starts, even within 4 s.
        assertFalse(homeStarted(4000))
    }
}
