package app.feedback

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.R
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.api.Data

/**
 * Title and message come from the type; buttons are added by the caller. Lang lists the app's
 * languages and reports the pick to languageListener.
 */
class StatusDialog(
    context: Context,
    type: DialogType,
    update: Data.Update? = null,
    private val languageListener: LanguageListener? = null
) : Dialog(context) {

    enum class DialogType { Update, NoNet, Loading, Lang, DC, NotConnected }

    interface LanguageListener {
        fun onSelected(code: String, name: String)
    }

    private val densityHelper = DensityHelper(context)
    private val layout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(ContextCompat.getColor(context, R.color.blue_bg))
        gravity = Gravity.CENTER
        val padding = densityHelper.dpToPx(16)
        setPadding(padding, padding, padding, padding)
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val (title, message) = when (type) {
            DialogType.Update -> R.string.title_update to
                    context.getString(R.string.msg_update, update?.lastVersion ?: 0)
            DialogType.NoNet -> R.string.title_no_net to context.getString(R.string.msg_no_net)
            DialogType.Loading -> R.string.title_loading to context.getString(R.string.msg_loading)
            DialogType.Lang -> R.string.title_lang to null
            DialogType.DC -> R.string.title_dc to context.getString(R.string.msg_dc)
            DialogType.NotConnected -> R.string.title_not_connected to
                    context.getString(R.string.msg_not_connected)
        }
        layout.addView(createText(context.getString(title), 18f, true))
        if (message != null) layout.addView(createText(message, 15f, false))
        if (type == DialogType.Loading) layout.addView(ProgressBar(context))
        if (type == DialogType.Lang) {
            listOf(R.string.lang_fa to "fa", R.string.lang_en to "en").forEach { (name, code) ->
                addButton(context.getString(name)) {
                    dismiss()
                    languageListener?.onSelected(code, context.getString(name))
                }
            }
            addSpacer()
        }
        setContentView(layout)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.85).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    private fun createText(text: String, size: Float, bold: Boolean) = TextView(context).apply {
        this.text = text
        setTextColor(ContextCompat.getColor(context, R.color.white))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
        if (bold) typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        val padding = densityHelper.dpToPx(5)
        setPadding(padding, padding, padding, padding)
    }

    fun addButton(text: String, listener: View.OnClickListener) {
        val button = Button(context).apply {
            val padding = densityHelper.dpToPx(5)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(padding, padding, padding, padding) }
            setPadding(padding, padding, padding, padding)
            this.text = text
            setTextColor(ContextCompat.getColor(context, R.color.white))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTypeface(null, Typeface.BOLD)
            setBackgroundResource(R.drawable.round_btn)
            setOnClickListener(listener)
        }
        layout.addView(button)
    }

    fun addSpacer() {
        layout.addView(View(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, densityHelper.dpToPx(10)
            )
        })
    }
}
