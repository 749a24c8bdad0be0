package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.util

import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.dto.ServerConfig
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import java.util.UUID

object MmkvManager {
    const val ID_MAIN = "MAIN"
    const val ID_SERVER_CONFIG = "SERVER_CONFIG"
    const val ID_SERVER_RAW = "SERVER_RAW"
    const val ID_SETTING = "SETTING"
    const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    private const val KEY_ANG_CONFIGS = "ANG_CONFIGS"

    private val mainStorage by lazy { MMKV.mmkvWithID(ID_MAIN, MMKV.MULTI_PROCESS_MODE) }
    private val serverStorage by lazy { MMKV.mmkvWithID(ID_SERVER_CONFIG, MMKV.MULTI_PROCESS_MODE) }
    private val serverRawStorage by lazy { MMKV.mmkvWithID(ID_SERVER_RAW, MMKV.MULTI_PROCESS_MODE) }
    private val gson = Gson()

    fun decodeServerList(): MutableList<String> {
        val json = mainStorage.decodeString(KEY_ANG_CONFIGS) ?: return mutableListOf()
        return gson.fromJson(json, Array<String>::class.java).toMutableList()
    }

    fun decodeServerConfig(guid: String): ServerConfig? {
        val json = serverStorage.decodeString(guid) ?: return null
        return gson.fromJson(json, ServerConfig::class.java)
    }

    fun decodeSelectedServer(): ServerConfig? =
        decodeServerConfig(mainStorage.decodeString(KEY_SELECTED_SERVER).orEmpty())

    /** Stores config under guid (a new key when blank), lists it, and selects it if none is. */
    fun encodeServerConfig(guid: String, config: ServerConfig): String {
        val key = guid.ifBlank { UUID.randomUUID().toString().replace("-", "") }
        serverStorage.encode(key, gson.toJson(config))
        val list = decodeServerList()
        if (key !in list) {
            list.add(key)
            mainStorage.encode(KEY_ANG_CONFIGS, gson.toJson(list))
        }
        if (mainStorage.decodeString(KEY_SELECTED_SERVER).isNullOrEmpty()) {
            mainStorage.encode(KEY_SELECTED_SERVER, key)
        }
        return key
    }

    fun removeAllServer() {
        mainStorage.removeValueForKey(KEY_ANG_CONFIGS)
        mainStorage.removeValueForKey(KEY_SELECTED_SERVER)
        serverStorage.clearAll()
        serverRawStorage.clearAll()
    }
}
