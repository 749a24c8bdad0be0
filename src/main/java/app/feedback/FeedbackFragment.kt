/*
 * Builds a feedback form in code: a bold title, a description, a 100dp-tall rounded text box and a
 * row holding Cancel and Send buttons, all stacked in a vertical LinearLayout. The fragment must
 * be a child of a RatingSheet, because the listener is looked up on the parent at click time. If
 * it is hosted anywhere else, requireParentFragment or the cast throws. Send reports rating 0
 * together with the box's text to that listener, and Cancel asks it to dismiss. The layout
 * inflater and container are not used, and every view is created again on each onCreateView.
 */
package app.feedback

import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.R
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel

class FeedbackFragment : Fragment() {

    // read from the parent sheet, so the fragment can also be recreated by the system
    private val listener get() = (requireParentFragment() as RatingSheet).listener

    /**
     * Width is 0 so that the weight alone shares out the row. With Cancel at 1 and Send at 2, Send
     * gets two thirds of the width and Cancel one third.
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
            // The local layoutParams takes priority over the Button's own property here. This call
            // therefore replaces the vertical-only margins set above with 5dp on all four sides.
            layoutParams.setMargins(padding, padding, padding, padding)
            this.layoutParams = layoutParams
            setPadding(padding, padding, padding, padding)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTypeface(null, Typeface.BOLD)
            // The round_btn background replaces the default button background, so the text color
            // set above stays readable against it.
            setBackgroundResource(R.drawable.round_btn)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val densityHelper = DensityHelper(requireContext())
        val linearLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.blue_bg))
            // A plain ViewGroup.LayoutParams with MATCH_PARENT width lets the form fill its
            // container's width while its height follows its content.
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            val padding = densityHelper.dpToPx(16)
            setPadding(padding, padding, padding, padding)
            gravity = Gravity.CENTER
        }

        val titleText = TextView(context).apply {
            text = context.getString(R.string.describe)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            typeface = Typeface.DEFAULT_BOLD
            textSize = densityHelper.spToPx(8)
            gravity = Gravity.CENTER
            val padding = densityHelper.dpToPx(5)
            setPadding(padding, padding, padding, padding)
        }

        val descriptionText = TextView(context).apply {
            text = context.getString(R.string.describe_body)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            textSize = densityHelper.spToPx(6)
            gravity = Gravity.CENTER
            val padding = densityHelper.dpToPx(5)
            setPadding(padding, padding, padding, padding)
        }

        // The box is full width, 100dp tall and has 5dp margins. Its text is centered because
        // gravity is CENTER.
        val edittext = EditText(context).apply {
            val padding = densityHelper.dpToPx(5)
            val height = densityHelper.dpToPx(100)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height,
            ).apply {
                setMargins(padding, padding, padding, padding)
            }

            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(requireContext(), R.color.text_color))
            hint = "Enter text here"

            // The corner radius of 10f is in raw pixels, not dp, so the corners look smaller on
            // denser screens.
            val shapeAppearanceModel = ShapeAppearanceModel()
                .toBuilder()
                .setAllCorners(CornerFamily.ROUNDED, 10f)
                .build()
            val background = MaterialShapeDrawable(shapeAppearanceModel)
            // MaterialShapeDrawable takes its fill as a ColorStateList, which is why the color is
            // read with getColorStateList rather than getColor.
            background.fillColor = ContextCompat.getColorStateList(
                requireContext(), R.color.blue_btn
            )

            setHintTextColor(ContextCompat.getColor(requireContext(), R.color.text_color))
            // The stroke width of 4f is also in pixels. The border uses the same text_color as the
            // typed text and the hint.
            background.setStroke(4f, ContextCompat.getColor(requireContext(), R.color.text_color))

            this.background = background
        }

        // No orientation is set, so the LinearLayout default of horizontal places the two buttons
        // side by side.
        val buttonsLayout = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            gravity = Gravity.CENTER
        }

        val cancelButton = createButton(1f).apply {
            text = context.getString(R.string.cancel)
        }
        val confirmButton = createButton(2f).apply {
            text = context.getString(R.string.send_feedback)
        }

        // The click handler passes this fragment and the EditText. The text is read only when the
        // button is pressed, so it is whatever is typed at that moment.
        confirmButton.setOnClickListener {
            onSendClick(this, edittext, it)
        }

        cancelButton.setOnClickListener {
            onCancelClick(this, it)
        }

        // The order of addView calls sets the order on screen: Cancel on the left, Send on the
        // right.
        buttonsLayout.addView(cancelButton)
        buttonsLayout.addView(confirmButton)

        // The children are stacked top to bottom in this order: title, description, text box,
        // button row.
        linearLayout.addView(titleText)
        linearLayout.addView(descriptionText)
        linearLayout.addView(edittext)
        linearLayout.addView(buttonsLayout)

        return linearLayout
    }

    companion object {
        /**
         * The rating is always 0 on this path. The text goes to the listener as typed and may be
         * an empty string.
         */
        private fun onSendClick(fragment: FeedbackFragment, editText: EditText, view: View) {
            fragment.listener.onRated(0, editText.text.toString())
        }

        private fun onCancelClick(fragment: FeedbackFragment, view: View) {
            fragment.listener.onDismiss()
        }
    }
}
