/*
 * Turns Firebase Cloud Messaging pushes into system notifications. onMessageReceived reads the
 * data entry "type" to choose what a tap opens: an Instagram profile, a web page, a Play Store
 * link or the splash screen. It then posts the notification through showNotification. Messages
 * with a notification block always open the splash screen. Data-only messages need both "title"
 * and "body" and may add an action button labelled by "btn". The Instagram and Play Store builders
 * test canHandleIntent first and fall back to a plain view intent.
 */
package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.R
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.SplashActivity

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebase : FirebaseMessagingService() {

    /**
     * These are compared with the data entry "type"; a missing or unmatched value leads to the
     * splash screen.
     */
    private val instagramType = "instagram"
    private val webType = "web"
    private val telType = "tel"
    private val playType = "play"


    /**
     * The same PendingIntent serves the tap and the optional action button, so both open the same
     * target.
     */
    private fun showNotification(title: String, body: String, intent: PendingIntent, buttonText: String?) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val notificationBuilder = NotificationCompat.Builder(this, "defaultChannel")
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setContentIntent(intent)
            .setAutoCancel(true)
        if (buttonText != null)
            notificationBuilder.addAction(R.drawable.ic_round_done_24, buttonText, intent)

        // On Android O and later a notification is only shown on an existing channel, so the
        // channel with the builder's id is created before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    "defaultChannel", "default channel", NotificationManager.IMPORTANCE_HIGH
                )
            )
        }
        // The ID comes from the truncated current time, so notifications do not replace each other
        // unless two are posted within the same millisecond.
        notificationManager.notify(System.currentTimeMillis().toInt(), notificationBuilder.build())

    }


    private fun createSplashIntent(): PendingIntent {
        val splashIntent = Intent(this, SplashActivity::class.java)
        splashIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        return PendingIntent.getActivity(this, 0, splashIntent, PendingIntent.FLAG_IMMUTABLE)
    }

    private fun createViewIntent(url: String): PendingIntent {

        val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        viewIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        return PendingIntent.getActivity(this, 0, viewIntent, PendingIntent.FLAG_IMMUTABLE)
    }


    // Opens the profile in the Instagram app, or in the browser when the app is not installed
    private fun createInstagramIntent(username: String): PendingIntent {

        val uri = Uri.parse("http://instagram.com/_u/$username")
        val instagramIntent = Intent(Intent.ACTION_VIEW, uri)
        instagramIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        instagramIntent.setPackage("com.instagram.android")
        val intent= PendingIntent.getActivity(this, 0, instagramIntent, PendingIntent.FLAG_IMMUTABLE)
        // Only when the Instagram package resolves the intent is the PendingIntent from the line
        // above returned; otherwise the web profile URL is opened in any handler.
        return if (canHandleIntent(instagramIntent)) {
            intent
        } else
            createViewIntent("http://instagram.com/$username")

    }


    private fun createPlayStoreIntent( link: String): PendingIntent {

        // Pinning the intent to the store package lets canHandleIntent tell whether that app is
        // present; if not, the link opens in any viewer.
        val storeIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        storeIntent.setPackage("com.android.vending")
        return if (canHandleIntent(storeIntent)) {
            PendingIntent.getActivity(this, 0, storeIntent, PendingIntent.FLAG_IMMUTABLE)
        } else
            createViewIntent(link)

    }


    private fun canHandleIntent(intent: Intent): Boolean {

        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones an
        // implicit start could launch.
        val appsList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return appsList.isNotEmpty()
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        Log.d("vtest","fcm message recieved ${msg.notification}")
        super.onMessageReceived(msg)
        val type = msg.data["type"]
        Log.d("vtest","type is $type")
        Log.d("vtest","fcm message recieved")

        // The target is built for every message but is only used by the data-only branch below.
        val pendingIntent =
            if (type == instagramType) {
                val name = msg.data["username"]
                // An empty or missing username falls back to the splash screen.
                if (!name.isNullOrEmpty())
                    createInstagramIntent(name)
                else
                    createSplashIntent()
            } else if (type == webType) {
                // A "web" or "play" message must carry a "url" entry.
                val link = msg.data["url"]!!
                createViewIntent(link)
            } else if (type == playType) {
                val link = msg.data["url"]!!
                createPlayStoreIntent(link)
            }else
                createSplashIntent()


        // A notification block takes precedence, so its message opens the splash screen even if
        // "type" chose another target.
        if (msg.notification != null)
        {
            Log.d("vtest","normal notif")
            val notification=msg.notification
            // a payload may carry only a title or only a body
            val title=notification!!.title ?: ""
            val body=notification.body ?: ""

            showNotification(title,body, createSplashIntent(),null)
        }
        else if (msg.data["title"]!=null && msg.data["body"]!=null){

            Log.d("vtest","data notif")
            // The null checks above ensure both casts succeed.
            val title=msg.data["title"] as String
            val body=msg.data["body"] as String
            showNotification(title,body, pendingIntent,msg.data["btn"])
        }


    }
}
