package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.dto

enum class EConfigType(val scheme: String) {
    VMESS("vmess://"),
    CUSTOM(""),
    SHADOWSOCKS("ss://"),
    VLESS("vless://"),
    TROJAN("trojan://")
}
