/*
 * Drives three Home opens in a row and checks their order. First open: the language dialog, and
 * the tour only after that dialog closes. Second open: the tour again, with no new dialog and no
 * rating sheet. Third open: the rating sheet and no tour.
 */
package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn

import app.feedback.RatingSheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The first three opens: language dialog then tour, tour again, then the rating sheet. */
@RunWith(RobolectricTestRunner::class)
class FirstOpensTest {
    @Test
    fun languageThenTourThenRating() = ConfigServer().use {
        var home = openHome()
        val lang = shownDialog()
        // The English button is only looked up: button() throws unless exactly one exists.
        lang.button(home.getString(R.string.lang_en))
        lang.button(home.getString(R.string.close_dialog_update)).performClick()
        assertFalse(lang.isShowing || home.tourShown())
        assertTrue(waitFor(3000) { home.tourShown() })
        home = openHome()
        // The same dialog object is still the latest, so the second open created no dialog.
        assertEquals(lang, ShadowDialog.getLatestDialog())
        assertTrue(waitFor(3000) { home.tourShown() })
        assertTrue(home.supportFragmentManager.fragments.none { it is RatingSheet })
        home = openHome()
        // Gives the rating sheet fragment time to be added.
        waitFor(200) { false }
        assertFalse(home.tourShown())
        assertTrue(home.supportFragmentManager.fragments.any { it is RatingSheet })
    }
}
