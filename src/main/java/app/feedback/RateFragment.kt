/*
 * Builds a star-rating prompt in code: an icon, a title, a description, a five-star bar and a row
 * of Cancel and Confirm buttons, inside a vertical LinearLayout. Each change to the bar passes
 * through RatingChangeListener into a Ref.IntRef that is created in onCreateView. The Confirm
 * click handler captures that same IntRef and reads it at click time. The fragment looks up its
 * listener on a parent RatingSheet, so it must be hosted as that sheet's child.
 */
package app.feedback

import android.graphics.Typeface
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.R
import kotlin.jvm.internal.Ref

/**
 * The listener is the parent RatingSheet's, and both buttons report only to it. Confirm
 * sends the selected star count with a null text, and Cancel calls onDismiss.
 */
class RateFragment : Fragment() {

    // read from the parent sheet, so the fragment can also be recreated by the system
    private val listener get() = (requireParentFragment() as RatingSheet).listener

    /**
     * The listener truncates the float rating to an Int, so 3.0 becomes 3. It records the value
     * whether or not fromUser is set, which is how the rating set in code also reaches the holder.
     */
    class RatingChangeListener(private val holder: Ref.IntRef) : RatingBar.OnRatingBarChangeListener {
        override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {
            holder.element = rating.toInt()
        }
    }

    /**
     * This builds the same styled button as in FeedbackFragment but is a separate copy, so a
     * change to one does not affect the other. Width 0 with weights 1 and 2 gives Confirm two
     * thirds of the row.
     */
    private fun createButton(weight: Float): Button {
        val densityHelper = DensityHelper(requireContext())
        val layoutParams = LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            this.weight = weight
            setMargins(
                0, densityHelper.dpToPx(5), 0, densityHelper.dpToPx(5)
            )
        }

        return Button(
            context
        ).apply {
            val padding = densityHelper.dpToPx(5)
            // The local layoutParams shadows the Button's property, so this call overwrites the
            // vertical margins above with 5dp on every side.
            layoutParams.setMargins(padding, padding, padding, padding)
            this.layoutParams = layoutParams
            setPadding(padding, padding, padding, padding)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTypeface(null, Typeface.BOLD)
            setBackgroundResource(R.drawable.round_btn)
        }
    }

    companion object {
        private fun onConfirmClick(fragment: RateFragment, rateCount: Ref.IntRef, view: View) {
            // Reports whatever the bar last sent to RatingChangeListener. Before the user touches
            // the bar, this is the 1 star shown.
            fragment.listener.onRated(rateCount.element, null)
        }

        private fun onCancelClick(fragment: RateFragment, view: View) {
            fragment.listener.onDismiss()
        }
    }

    /**
     * Each call creates a new IntRef and sets the rating to 1 again, so a recreated view does not
     * keep an earlier star choice.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val densityHelper = DensityHelper(requireContext())
        val linearLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.blue_bg))
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            val padding = densityHelper.dpToPx(16)
            setPadding(padding, padding, padding, padding)
            gravity = Gravity.CENTER
        }

        // The icon is a 70dp square. With a density of 2 this is 140 by 140 pixels.
        val heightImage = densityHelper.dpToPx(70)
        val imageView = ImageView(context).apply {
            layoutParams = ViewGroup.LayoutParams(heightImage, heightImage)
            setImageResource(R.drawable.icon_forground)
        }

        val titleText = TextView(context).apply {
            text = context.getString(R.string.rate_title)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            typeface = Typeface.DEFAULT_BOLD
            textSize = densityHelper.spToPx(8)
            gravity = Gravity.CENTER
            val padding = densityHelper.dpToPx(5)
            setPadding(padding, padding, padding, padding)
        }

        val descriptionText = TextView(context).apply {
            text = context.getString(R.string.rate_desc)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            textSize = densityHelper.spToPx(6)
            gravity = Gravity.CENTER
            val padding = densityHelper.dpToPx(5)
            setPadding(padding, padding, padding, padding)
        }

        // An IntRef starts at 0. It changes only when the listener fires, and the listener is
        // attached before the initial rating is set.
        val rateCount = Ref.IntRef()
        // Because stepSize is 1, every rating reported is a whole number, so the toInt in
        // RatingChangeListener never drops a fraction.
        val ratingBar = RatingBar(context).apply {
            numStars = 5
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            stepSize = 1f
            // The cast throws ClassCastException if the theme's progress drawable is not a
            // LayerDrawable. Layer 0 gets the unselected color, and layers 1 and 2 both get blue,
            // so partly and fully filled stars look the same.
            val layerDrawable = progressDrawable as LayerDrawable
            var unSelected = layerDrawable.getDrawable(0)
            var half = layerDrawable.getDrawable(1)
            val full = layerDrawable.getDrawable(2)
            DrawableCompat.setTint(unSelected,
                ContextCompat.getColor(requireContext(), R.color.clicked_btn)
            )
            DrawableCompat.setTint(half,
                ContextCompat.getColor(requireContext(), R.color.blue)
            )
            DrawableCompat.setTint(full,
                ContextCompat.getColor(requireContext(), R.color.blue)
            )
            // The listener is assigned before this line, so setting 1 star here reaches
            // rateCount.
            onRatingBarChangeListener = RatingChangeListener(rateCount)
            rating = 1f
        }

        // No orientation is set, so the default horizontal layout puts Cancel and Confirm side by
        // side.
        val buttonsLayout = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            gravity = Gravity.CENTER
        }

        val cancelButton = createButton(1f).apply {
            text = context.getString(R.string.cancel_rate)
        }
        val confirmButton = createButton(2f).apply {
            text = context.getString(R.string.confirm_rate)
        }

        // The lambda captures rateCount itself, not its value, so a click reports the bar's latest
        // rating.
        confirmButton.setOnClickListener {
            onConfirmClick(this, rateCount, it)
        }

        cancelButton.setOnClickListener {
            onCancelClick(this, it)
        }

        // Cancel is added first, so it sits on the left and Confirm on the right.
        buttonsLayout.addView(cancelButton)
        buttonsLayout.addView(confirmButton)

        // The icon sits at the top, followed by the title, description, stars and the button row.
        linearLayout.addView(imageView)
        linearLayout.addView(titleText)
        linearLayout.addView(descriptionText)
        linearLayout.addView(ratingBar)
        linearLayout.addView(buttonsLayout)

        return linearLayout
    }
}
