package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.dto

data class ServersCache(val guid: String, val config: ServerConfig)
