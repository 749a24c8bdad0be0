package app.feedback

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import androidx.appcompat.app.AppCompatActivity
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.R
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.app
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RatingSheetTest {
    private val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
    private val activity get() = controller.get()
    private lateinit var sheet: RatingSheet

    private fun show() {
        sheet = RatingSheet().also { it.show(activity.supportFragmentManager, "rate") }
        ShadowLooper.idleMainLooper()
    }

    private inline fun <reified T : View> find() = views(sheet.requireView()).filterIsInstance<T>()

    private fun click(text: Int) {
        find<Button>().single { it.text == activity.getString(text) }.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun stars(n: Int) {
        find<RatingBar>().single().rating = n.toFloat()
    }

    private fun mailBody(text: String) {
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(mail.dataString!!.startsWith("mailto:?subject=REVIEW&body=" + Uri.encode(text) + "&to="))
        assertFalse(sheet.isAdded)
    }

    @Test
    fun fourStarsOpenStorePageAndDismiss() {
        show()
        stars(4)
        click(R.string.confirm_rate)
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=" + app.packageName, store.dataString)
        assertFalse(sheet.isAdded)
    }

    @Test
    fun fewerStarsAskForFeedbackSentByMail() {
        show()
        stars(3)
        click(R.string.confirm_rate)
        assertTrue(sheet.childFragmentManager.fragments.single() is FeedbackFragment)
        assertNull(shadowOf(app).nextStartedActivity)
        find<EditText>().single().setText("too slow")
        click(R.string.send_feedback)
        mailBody("too slow")

        show()
        click(R.string.confirm_rate)
        click(R.string.send_feedback)
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(sheet.isAdded && sheet.childFragmentManager.fragments.single() is FeedbackFragment)
    }

    @Test
    fun sheetOutlivesRecreation() {
        show()
        stars(2)
        click(R.string.confirm_rate)
        controller.recreate()
        sheet = activity.supportFragmentManager.findFragmentByTag("rate") as RatingSheet
        ShadowLooper.idleMainLooper()
        click(R.string.confirm_rate)
        click(R.string.cancel)
        assertFalse(sheet.isAdded)
    }

    @Test
    fun cancelDismissesBothPages() {
        show()
        click(R.string.cancel_rate)
        assertFalse(sheet.isAdded)
        show()
        stars(2)
        click(R.string.confirm_rate)
        click(R.string.cancel)
        assertFalse(sheet.isAdded)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
