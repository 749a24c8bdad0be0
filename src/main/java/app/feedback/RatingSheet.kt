package app.feedback

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.network.StringCipher
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Shows RateFragment, then FeedbackFragment for fewer than 4 stars. Feedback text goes out by
 * mail, 4 or 5 stars open the store page.
 */
class RatingSheet : BottomSheetDialogFragment() {

    interface RatingListener {
        fun onRated(rating: Int, text: String?)
        fun onDismiss()
    }

    private val containerId = View.generateViewId()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FrameLayout(requireContext()).apply { id = containerId }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        childFragmentManager.beginTransaction().replace(containerId, RateFragment()).commit()
    }

    // a class cannot implement its own nested interface, so the sheet's pages read this object
    val listener = object : RatingListener {
        override fun onRated(rating: Int, text: String?) {
            if (!text.isNullOrEmpty()) {
                open(Intent.createChooser(Intent(Intent.ACTION_VIEW, Uri.parse(
                    "mailto:?subject=REVIEW&body=" + Uri.encode(text) + "&to=" +
                            StringCipher.decode("C233:E56D<oAC@E@?]>6")
                )), "Send mail..."))
                dismiss()
            } else if (rating >= 4) {
                open(Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + requireContext().packageName
                )))
                dismiss()
            } else {
                childFragmentManager.beginTransaction().replace(containerId, FeedbackFragment()).commit()
            }
        }

        override fun onDismiss() {
            dismiss()
        }
    }

    private fun open(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.i("mtest", "open error " + e)
        }
    }
}
