package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.util

import android.content.Context
import android.content.Intent

object MessageUtil {
    const val ACTION_SERVICE = "com.v2ray.ang.action.service"
    const val ACTION_ACTIVITY = "com.v2ray.ang.action.activity"

    fun sendMsg2Service(context: Context, what: Int, content: String) {
        context.sendBroadcast(
            Intent(ACTION_SERVICE).setPackage(context.packageName)
                .putExtra("key", what).putExtra("content", content)
        )
    }

    fun sendMsg2UI(context: Context, what: Int, content: Int = 0) {
        context.sendBroadcast(
            Intent(ACTION_ACTIVITY).setPackage(context.packageName)
                .putExtra("key", what).putExtra("content", content)
        )
    }
}
