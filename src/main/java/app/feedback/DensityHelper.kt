/*
 * Converts dp to whole pixels (the fraction is dropped) and sp to float pixels, using the
 * context's display metrics.
 */
package app.feedback

import android.content.Context

class DensityHelper(private val context: Context) {

    fun dpToPx(dp: Int): Int {
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    fun spToPx(sp: Int): Float {
        return sp * context.resources.displayMetrics.scaledDensity
    }
}
