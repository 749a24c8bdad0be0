package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.service

import android.content.Context
import android.content.Intent

object V2RayServiceManager {
    /** Starts the service, which runs the server selected in MmkvManager. */
    fun startV2Ray(context: Context) {
        context.startService(Intent(context, V2RayVpnService::class.java))
    }
}
