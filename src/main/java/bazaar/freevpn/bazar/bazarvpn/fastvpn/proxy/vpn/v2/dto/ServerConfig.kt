package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.dto

data class ServerConfig(
    val configType: EConfigType = EConfigType.CUSTOM,
    var remarks: String = "",
    var subscriptionId: String = "",
    var address: String = "",
    var port: Int = 0,
    var fullConfig: V2rayConfig? = null
) {
    /** A CUSTOM config names its server in fullConfig. */
    fun getServerAddress(): String = fullConfig?.getServer()?.address ?: address

    fun getServerPort(): Int = fullConfig?.getServer()?.port ?: port

    companion object {
        fun create(type: EConfigType) = ServerConfig(type)
    }
}
