/*
 * Connects and disconnects through the OpenVPN path from Home. An OpenVPNService is created and
 * its binder registered, so Home's bindService reaches that instance. Germany-4, a type-2 config,
 * is selected after Splash and before Home is built. The test then checks the
 * back-while-connecting dialog keeps Home open. It plays LaunchVPN and the profile start command,
 * and after disconnecting checks that no alarm is left scheduled.
 */
package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn

import android.app.AlarmManager
import android.content.ComponentName
import android.content.Intent
import app.network.ServerManager
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.HomeActivity
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.ResultActivity
import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.core.OpenVPNService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Type-2 (OpenVPN) connect / disconnect from Home, with the back-while-connecting dialog. */
@RunWith(RobolectricTestRunner::class)
class HomeOpenVpnTest {
    @Test
    fun connectThenDisconnectOpenVpn() = ConfigServer().use {
        val vpn = Robolectric.buildService(OpenVPNService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, OpenVPNService::class.java), vpn.onBind(Intent()))
        val homeIntent = splashToHome()
        val sm = ServerManager.get(app)
        // Selected after Splash but before Home's setup, so Home starts on the type-2 config.
        sm.selectConfig(sm.parsedConfig!!.categories!!.flatMap { it.configs!! }.single { it.label == "Germany-4" }, false)
        val home = Robolectric.buildActivity(HomeActivity::class.java, homeIntent).setup().get()
        assertEquals(2, sm.getConfigType())
        assertEquals(home.getString(R.string.start), home.status)
        home.tapConnect()
        assertEquals(home.getString(R.string.wait), home.status)
        home.onBackPressed()
        shownDialog().apply {
            // The exit button is only checked to exist.
            button(home.getString(R.string.btn_exit_app))
            button(home.getString(R.string.btn_wait_more)).performClick()
            assertFalse(isShowing)
        }
        assertFalse(home.isFinishing)
        // create() alone is enough for LaunchVPN to issue the service start found below.
        Robolectric.buildActivity(LaunchVPN::class.java, awaitNonNull { nextStarted(LaunchVPN::class.java) }).create()
        // Other started services are skipped; exactly one must carry the profile UUID extra.
        val start = generateSequence { shadowOf(app).nextStartedService }.single { it.hasExtra("de.blinkt.openvpn.profileUUID") }
        vpn.onStartCommand(start, 0, 1)
        home.awaitStatus(R.string.stop)
        awaitNonNull(5000) { nextStarted(ResultActivity::class.java) }
        home.tapConnect()
        shownDialog().button(home.getString(R.string.dc_btn)).performClick()
        home.awaitStatus(R.string.start)
        // Disconnecting leaves no alarm, unlike the timed auto-disconnect alarm set after a V2Ray
        // connect.
        assertTrue(shadowOf(home.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
    }
}
