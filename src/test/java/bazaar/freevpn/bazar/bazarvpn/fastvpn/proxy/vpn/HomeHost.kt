/*
 * Holds the helpers the Home tests share. splashToHome and openHome chain Splash to Home by
 * catching the intent Splash starts. runV2RayService plays the system for the VPN service. The
 * await helpers poll waitFor until a value appears or time runs out. Extensions read Home's status
 * text and whether the tour is up. v2rayServices is file-level state that outlives a single test,
 * so runV2RayService prunes it on each call.
 */
package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.HomeActivity
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.SplashActivity
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.service.V2RayVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

/** Runs Splash (from [intent] if the app started it) until it asks for Home; returns that intent. */
fun splashToHome(intent: Intent? = null): Intent {
    // setup() takes Splash to resumed; only the Home intent it starts is kept.
    Robolectric.buildActivity(SplashActivity::class.java, intent).setup()
    // The long timeout leaves Splash time to fetch its config.
    return awaitNonNull(30_000) { nextStarted(HomeActivity::class.java) }
}

fun openHome(intent: Intent? = null): HomeActivity =
    Robolectric.buildActivity(HomeActivity::class.java, splashToHome(intent)).setup().get()

/**
 * Controllers of services this helper started, kept so later calls can destroy the ones that
 * stopped themselves.
 */
private val v2rayServices = ArrayList<ServiceController<V2RayVpnService>>()

/** Plays the system: destroys services that stopped themselves, runs the one the app started. */
fun runV2RayService(): V2RayVpnService {
    // Each test gets a new application, so controllers from an earlier test are dropped without
    // being destroyed.
    v2rayServices.removeAll { it.get().application !== app }
    // filter returns a new list, so removing from v2rayServices inside forEach does not disturb
    // the iteration.
    v2rayServices.filter { shadowOf(it.get()).isStoppedBySelf }.forEach { it.destroy(); v2rayServices.remove(it) }
    val intent = awaitNonNull { shadowOf(app).nextStartedService }
    // Flags 0 and startId 1, as for a first start request.
    return Robolectric.buildService(V2RayVpnService::class.java, intent).create().startCommand(0, 1)
        .also { v2rayServices.add(it) }.get()
}

val HomeActivity.status: String get() = findViewById<TextView>(R.id.status_text).text.toString()

fun HomeActivity.tapConnect() = findViewById<View>(R.id.status).performClick()

fun HomeActivity.awaitStatus(res: Int, ms: Long = 15_000) = assertTrue(waitFor(ms) { status == getString(res) })

/** Taps connect on a stopped type-1 Home and runs the service until Home shows it connected. */
fun HomeActivity.connectV2Ray() {
    tapConnect()
    // Straight after the tap, before the service runs, Home shows the wait text.
    assertEquals(getString(R.string.wait), status)
    runV2RayService()
    awaitStatus(R.string.stop)
}

/**
 * Returns the first non-null value get() yields; on timeout it throws AssertionError so the test
 * fails there.
 */
fun <T> awaitNonNull(ms: Long = 15_000, get: () -> T?): T {
    var value: T? = null
    waitFor(ms) { get()?.also { value = it } != null }
    return value ?: throw AssertionError("timed out")
}

/** Takes all activities started since the last call. */
fun drainStarted(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

/**
 * Fails unless the latest dialog is showing; with no dialog at all the isShowing call throws.
 */
fun shownDialog(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }

fun Dialog.button(text: String): Button {
    val found = ArrayList<View>()
    window!!.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
    // single() throws on zero or several matches, so finding a button also asserts it is unique.
    return found.filterIsInstance<Button>().single { it.text == text }
}

/**
 * The safe call makes a Home without a custom_text view count as no tour.
 */
fun HomeActivity.tourShown() =
    window.decorView.findViewById<TextView>(R.id.custom_text)?.text == getString(R.string.tour_connect)
