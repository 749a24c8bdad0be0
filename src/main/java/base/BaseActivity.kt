package base

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

/**
 * Applies the stored language to the activity's context and keeps the language choice.
 */
open class BaseActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        val locale = Locale(getLangCode(newBase))
        Locale.setDefault(locale)
        val configuration = Configuration(newBase.resources.configuration)
        configuration.setLocale(locale)
        super.attachBaseContext(newBase.createConfigurationContext(configuration))
    }

    fun getLangCode(context: Context): String = prefs(context).getString("lang", null) ?: "fa"

    fun setLangCode(context: Context, code: String) {
        prefs(context).edit().putString("lang", code).putBoolean("langDone", true).apply()
    }

    fun getLangDone(context: Context): Boolean = prefs(context).getBoolean("langDone", false)

    private fun prefs(context: Context) =
        context.getSharedPreferences("VpnApp-Lang", Context.MODE_PRIVATE)
}
