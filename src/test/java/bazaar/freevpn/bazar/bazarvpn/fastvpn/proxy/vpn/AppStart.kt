/*
 * Launches the app as a user would under Robolectric with native graphics: Splash, then Home, then
 * a connected V2Ray service. The run sits inside ConfigServer().use, so the server closes when the
 * test ends. Robolectric only records started activities and services. The test reads each
 * recorded intent and builds that component itself. screen() lets the looper run, prints the texts
 * of the window and of any showing dialog, and writes a PNG of the decor view.
 */
package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.HomeActivity
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.SplashActivity
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.service.V2RayVpnService
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Starts the app as a user would: Splash, then Home, then connect; prints each screen and saves it under target/screens/. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private fun screen(name: String, activity: Activity) {
        // The condition is never true, so this just lets the looper and clock run the full 1000
        // ms.
        waitFor(1000) { false }
        val root = activity.window.decorView
        println("== $name: " + texts(root))
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("   dialog: " + texts(it.window!!.decorView)) }
        // Sized from the decor view, so the view must already be laid out; a zero width or height
        // makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        // PNG is lossless, so the quality argument 100 has no effect.
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun start() = ConfigServer().use {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        screen("splash", Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get())
        var intent: Intent? = null
        // The intent is captured inside the condition, so the same intent that ended the wait is
        // used to build Home.
        assertTrue(waitFor { nextStarted(HomeActivity::class.java)?.also { intent = it } != null })
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        screen("home", home)
        ShadowDialog.getLatestDialog()?.let { buttons(it).last().performClick() } // first open: language dialog
        waitFor(1500) { false } // the tour comes up; a tap on connect closes it
        // The country name reads as category, "・", then the config label.
        assertTrue(home.findViewById<TextView>(R.id.countryName).text.startsWith("Germany・Germany-"))
        home.findViewById<android.view.View>(R.id.status).performClick()
        // The connect tap only requests the service; its recorded intent is used to create it and
        // run startCommand with startId 1.
        val service = shadowOf(app).nextStartedService
        Robolectric.buildService(V2RayVpnService::class.java, service).create().startCommand(0, 1)
        assertTrue(waitFor { home.findViewById<TextView>(R.id.status_text).text == home.getString(R.string.stop) })
        screen("home-connected", home)
    }
}
