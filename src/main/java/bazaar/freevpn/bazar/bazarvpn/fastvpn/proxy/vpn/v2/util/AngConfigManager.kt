package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.util

import android.net.Uri
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.dto.EConfigType
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.dto.ServerConfig
import com.google.gson.JsonParser

object AngConfigManager {
    /**
     * Imports the share links in text, one a line, and returns how many it read. When append is
     * false they replace the stored servers.
     */
    fun importBatchConfig(text: String?, subscriptionId: String, append: Boolean): Int {
        val configs = text.orEmpty().lines().mapNotNull { parseLink(it.trim()) }
        if (configs.isEmpty()) return 0
        if (!append) MmkvManager.removeAllServer()
        for (config in configs) {
            config.subscriptionId = subscriptionId
            MmkvManager.encodeServerConfig("", config)
        }
        return configs.size
    }

    private fun parseLink(link: String): ServerConfig? {
        val type = EConfigType.values()
            .firstOrNull { it.scheme.isNotEmpty() && link.startsWith(it.scheme) } ?: return null
        val config = ServerConfig.create(type)
        val body = link.substring(type.scheme.length)
        if (type == EConfigType.VMESS) {
            // vmess://base64 of a JSON object with "add", "port" and "ps"
            val json = runCatching { JsonParser.parseString(Utils.decode(body)).asJsonObject }.getOrNull()
            if (json != null) return runCatching {
                config.address = json.get("add").asString
                config.port = json.get("port").asString.toInt()
                config.remarks = json.get("ps")?.asString.orEmpty()
                config.takeIf { it.address.isNotEmpty() && it.port in 1..65535 }
            }.getOrNull()
        }
        // user@host:port?query#remarks; a legacy ss link is base64 of method:password@host:port
        var main = body.substringBefore('#').substringBefore('?')
        if (type == EConfigType.SHADOWSOCKS && '@' !in main) main = Utils.decode(main)
        if ('@' !in main) return null
        val hostPort = main.substringAfterLast('@').substringBefore('/')
        config.address = hostPort.substringBeforeLast(':').removeSurrounding("[", "]")
        config.port = hostPort.substringAfterLast(':', "").toIntOrNull() ?: 0
        config.remarks = Uri.decode(body.substringAfter('#', ""))
        return config.takeIf { it.address.isNotEmpty() && it.port in 1..65535 }
    }
}
