/*
 * Feeds RemoteMessages to MyFirebase and checks the single notification each one posts: its title
 * and text, the intent its tap opens and its action button. A message with a notification payload
 * always opens Splash. Data messages choose their target by type: a web URL, an Instagram profile,
 * a Play Store link, or Splash when the type is unknown or incomplete. Data messages that lack a
 * title or a body post nothing.
 */
package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.utils

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.app
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.SplashActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseTest {
    private val service = Robolectric.buildService(MyFirebase::class.java).create().get()
    private val manager = app.getSystemService(NotificationManager::class.java)

    /**
     * Gives null when zero or more than one notification was posted. cancelAll clears them, so
     * each push is checked on its own.
     */
    private fun push(data: Map<String, String>, n: RemoteMessage.Notification? = null): Notification? {
        service.onMessageReceived(RemoteMessage(data, n))
        return shadowOf(manager).allNotifications.singleOrNull().also { manager.cancelAll() }
    }

    private fun Notification.text() = extras.getString(Notification.EXTRA_TITLE) + "|" + extras.getString(Notification.EXTRA_TEXT)
    /**
     * The intent wrapped by the notification's content PendingIntent.
     */
    private fun Notification.opens(): Intent = shadowOf(contentIntent).savedIntent

    @Test
    fun notificationPayloadOpensSplash() {
        // A notification payload wins over the data type: this web message still opens Splash, not
        // the URL.
        val n = push(mapOf("type" to "web", "url" to "https://a.example"), RemoteMessage.Notification("T", "B"))!!
        assertEquals("T|B", n.text())
        assertEquals(SplashActivity::class.java.name, n.opens().component?.className)
        // A payload without a title still posts; the title part comes out empty.
        assertEquals("|B", push(emptyMap(), RemoteMessage.Notification(null, "B"))!!.text())
    }

    @Test
    fun dataMessagesOpenByType() {
        val body = mapOf("title" to "T", "body" to "B")
        // btn adds exactly one action, titled with its value.
        val web = push(body + mapOf("type" to "web", "url" to "https://a.example", "btn" to "Go"))!!
        assertEquals("T|B", web.text())
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://a.example"), web.opens().action to web.opens().data)
        assertEquals("Go", web.actions.single().title)

        val insta = push(body + mapOf("type" to "instagram", "username" to "bob"))!!.opens()
        assertEquals(Uri.parse("http://instagram.com/bob"), insta.data)
        // An Instagram message without a username, an unknown type and no type all fall back to
        // Splash.
        for (other in listOf(mapOf("type" to "instagram"), mapOf("type" to "tel"), emptyMap()))
            assertEquals(SplashActivity::class.java.name, push(body + other)!!.opens().component?.className)

        val link = "market://details?id=x"
        // The Play Store package is made resolvable for this link, so the play message can target
        // it.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage("com.android.vending"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.vending"; name = "S" } })
        val play = push(body + mapOf("type" to "play", "url" to link))!!.opens()
        assertEquals(Uri.parse(link) to "com.android.vending", play.data to play.`package`)

        // Without a body, or without a title, a data message posts nothing.
        assertNull(push(mapOf("type" to "web", "url" to "https://a.example", "title" to "T")))
        assertNull(push(mapOf("body" to "B")))
    }
}
