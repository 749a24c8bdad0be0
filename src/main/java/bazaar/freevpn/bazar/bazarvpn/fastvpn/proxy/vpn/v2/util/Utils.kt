package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.util

import android.content.Context
import java.util.Base64

object Utils {
    /** Base64, standard or URL-safe, padding optional; "" when the text is not base64. */
    fun decode(text: String?): String {
        val s = text.orEmpty().filterNot { it.isWhitespace() }
        for (decoder in listOf(Base64.getDecoder(), Base64.getUrlDecoder())) {
            try {
                return String(decoder.decode(s), Charsets.UTF_8)
            } catch (_: IllegalArgumentException) {
            }
        }
        return ""
    }

    fun stopVService(context: Context) {
        MessageUtil.sendMsg2Service(context, 4, "")
    }
}
