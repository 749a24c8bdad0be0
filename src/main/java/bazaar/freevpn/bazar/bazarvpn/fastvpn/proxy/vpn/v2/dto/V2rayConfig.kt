package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.dto

/** The part of a V2Ray JSON config that names the server: its outbounds. */
data class V2rayConfig(val outbounds: List<Outbound>? = null) {
    data class Outbound(val protocol: String? = null, val settings: Settings? = null)

    /** vmess and vless list servers under "vnext", shadowsocks and trojan under "servers". */
    data class Settings(val vnext: List<Server>? = null, val servers: List<Server>? = null)

    data class Server(val address: String? = null, val port: Int = 0)

    fun getServer(): Server? = outbounds?.firstNotNullOfOrNull {
        it.settings?.vnext?.firstOrNull() ?: it.settings?.servers?.firstOrNull()
    }
}
