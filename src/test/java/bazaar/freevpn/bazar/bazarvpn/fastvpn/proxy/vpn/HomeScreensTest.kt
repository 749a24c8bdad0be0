/*
 * Covers Home's secondary screens. The servers list is checked for pings and a pick, and Home then
 * reconnects to the new server. The drawer items are checked for the intents they start, the
 * rating sheet, the tour and the language switch. The personal ad card is checked in both
 * languages. Robolectric does not launch started activities, so each intent is caught and its
 * activity built or its result delivered by hand. menu() drains earlier starts, so drainStarted
 * afterwards sees only what that item started.
 */
package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ad.manager.AdManager
import app.feedback.RatingSheet
import app.network.ServerManager
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.HomeActivity
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.ServersActivity
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.SplashActivity
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Home's other screens: servers list and pick, drawer menu, personal ad card. */
@RunWith(RobolectricTestRunner::class)
class HomeScreensTest {
    private fun HomeActivity.menu(id: Int) {
        drainStarted()
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
    }

    /**
     * Picking a language restarts Splash; the returned intent lets a caller reopen Home in the new
     * language.
     */
    private fun HomeActivity.pickEnglish(): Intent {
        menu(R.id.language)
        shownDialog().button(getString(R.string.lang_en)).performClick()
        return awaitNonNull { nextStarted(SplashActivity::class.java) }
    }

    @Test
    fun serversScreenPingsPicksAndHomeReconnects() = ConfigServer().use {
        val home = openHome()
        home.connectV2Ray()
        home.findViewById<View>(R.id.serversBtn).apply {
            // The servers button is driven by a raw touch down/up pair at (0,0), not performClick.
            dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
            dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        }
        val intent = awaitNonNull { nextStarted(ServersActivity::class.java) }
        val servers = Robolectric.buildActivity(ServersActivity::class.java, intent).setup().get()
        val list = servers.findViewById<RecyclerView>(R.id.serversRV)
        // Rows are the RecyclerView's attached children; texts() reads each row's direct TextView
        // children in order.
        fun rows() = (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }
        fun ViewGroup.texts() = (0 until childCount).mapNotNull { getChildAt(it) as? TextView }.map { it.text.toString() }
        fun row(title: String) = rows().first { it.texts()[0] == title }
        // At first only the two category headers appear, with one text each.
        assertEquals(listOf("Netherlands", "Germany"), rows().map { it.texts().single() })
        row("Netherlands").performClick()
        val ms = Regex("\\d+ ms")
        // Expanding Netherlands gives 2 headers + 5 configs = 7 items; the wait also needs a "N
        // ms" ping on Netherlands-5.
        assertTrue(waitFor { list.adapter!!.itemCount == 7 && ms.matches(row("Netherlands-5").texts()[1]) })
        assertTrue(ms.matches(row("Netherlands-2").texts()[1]))
        // Netherlands-1 fails its ping and shows the no_ping text.
        assertEquals(servers.getString(R.string.no_ping), row("Netherlands-1").texts()[1])
        row("Netherlands-5").performClick()
        val loading = shownDialog()
        // After 4500 ms of looper time the loading dialog is still up and rewardedAd.a() is true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500))
        assertTrue(loading.isShowing && !servers.isFinishing && AdManager.get(app).rewardedAd!!.a())
        assertTrue(waitFor(2000) { servers.isFinishing })
        assertFalse(loading.isShowing || AdManager.get(app).rewardedAd!!.a())
        assertEquals(Activity.RESULT_OK, shadowOf(servers).resultCode)
        // loadConfig rereads stored state, so this checks that the pick was saved, not only held
        // in memory.
        ServerManager.get(app).apply { loadConfig(); assertEquals("Netherlands-5", selectedConfig!!.label) }
        // The result is delivered by hand; Home then starts connecting to the new server, hence
        // the wait text.
        shadowOf(home).receiveResult(intent, Activity.RESULT_OK, Intent())
        assertEquals(home.getString(R.string.wait), home.status)
        assertEquals("Netherlands・Netherlands-5", home.findViewById<TextView>(R.id.countryName).text)
        runV2RayService()
        home.awaitStatus(R.string.stop)
    }

    @Test
    fun drawerMenuItems() = ConfigServer().use {
        val home = openHome()
        home.menu(R.id.share)
        // Share starts a chooser that wraps a text intent carrying the link.
        drainStarted().single().let {
            assertEquals(Intent.ACTION_CHOOSER, it.action)
            assertEquals("Try this VPN: http://127.0.0.1:8765/app",
                it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        }
        home.menu(R.id.support)
        assertEquals("mailto", drainStarted().single().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data!!.scheme)
        for (id in listOf(R.id.privacy, R.id.telegram_channel)) {
            home.menu(id)
            assertEquals(Intent.ACTION_VIEW, drainStarted().single().action)
        }
        // Counted, not checked for presence, so the check holds whatever sheets openHome already
        // added.
        val sheets = { home.supportFragmentManager.fragments.count { it is RatingSheet } }
        val before = sheets()
        home.menu(R.id.rate)
        // Gives the rating sheet fragment time to be added.
        waitFor(200) { false }
        assertEquals(before + 1, sheets())
        assertFalse(home.tourShown())
        // Help brings up the tour.
        home.menu(R.id.help)
        assertTrue(home.tourShown())
        home.pickEnglish()
        assertEquals("en", home.getLangCode(home))
    }

    @Test
    fun personalAdCardInPersianThenEnglish() = ConfigServer().use {
        var home = openHome()
        // Title, description and button texts of the personal ad card, read from whichever home is
        // current.
        fun card() = listOf(R.id.pAdTitle, R.id.pAdDesc, R.id.pAdButton).map { home.findViewById<TextView>(it).text.toString() }
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.personal_ad).visibility)
        // Persian texts are the default before any language pick.
        assertEquals(listOf("سرورهای سریع", "برنامه جدید ما را امتحان کنید", "باز کردن"), card())
        drainStarted()
        home.findViewById<View>(R.id.personal_ad).performClick()
        assertEquals("http://127.0.0.1:8765/ad", drainStarted().single().dataString)
        // Reopens Home from the Splash intent that the language switch started.
        home = openHome(home.pickEnglish())
        assertEquals(listOf("Fast servers", "Try our new app", "Open"), card())
    }
}
