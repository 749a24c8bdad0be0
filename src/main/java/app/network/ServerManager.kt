/*
 * Keeps the VPN app's server state in one SharedPreferences file: the ad and version config, the
 * raw server list and the chosen config are stored there as JSON and loaded into fields.
 * fetchConfigs downloads the config and then the server file named by versionConfig.
 * prepareServers turns serverConfig into the decrypted parsedConfig once and picks a starting
 * config from the default category. connectWithRetry later moves through configs and categories,
 * using usedConfigs and the three blacklists to decide what to try next. Results go back through
 * the listener interfaces; callbacks are posted with runOnUiThread, so those paths need the
 * context to be an Activity.
 */
package app.network

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.util.DisplayMetrics
import android.util.Log
import app.feedback.NetworkUtils
import app.feedback.PingUtil
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.R
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.ServersActivity.ServersListener
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.SplashActivity.SplashListener
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.api.Data
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.random.Random

/**
 * Constructing an instance at once loads every stored JSON value, so the fields show whatever
 * preferences held at that moment until loadConfig or a fetch reloads them.
 */
class ServerManager(private val context: Context) {

    val configFetcher = ServerApi(context)
    /**
     * Raw server list stored under the servers key; a missing key reads as an empty string, which
     * Gson turns into null.
     */
    var serverConfig: Data.ServerConfig? = null
        private set
    private var adConfig : Data.Ad? = null
    /**
     * Set only by applyAdVersionConfig, from one of the three configs inside adConfig.
     */
    var versionConfig : Data.VersionConfig? = null
        private set
    var selectedConfig: Data.StrConfig? = null
        private set
    /**
     * Starts with null settings and an empty categories list; prepareServers fills it, and a
     * non-null default marks it as already parsed.
     */
    var parsedConfig: Data.ParsedServerConfig? = Data.ParsedServerConfig(null,null,null,null,null,null,null,mutableListOf())
        private set
    private var serversListener : ServersListener?= null
    private var openCount:Int = 0
    private val prefs: SharedPreferences = context.getSharedPreferences("VpnApp-Shared", Context.MODE_PRIVATE)
    /**
     * Decrypted strings of configs already tried by connectWithRetry; its size drives the retry
     * rule in selectCategory.
     */
    private var usedConfigs = mutableListOf<String>()
    /**
     * Tried configs of types other than 1; its size modulo o decides when selectMode switches back
     * to type 1.
     */
    private var otherBlacklist = mutableListOf<String>()
    /**
     * Tried type 1 configs; its size modulo s decides when selectMode switches to type 2.
     */
    private var serverBlacklist = mutableListOf<String>()
    /**
     * Names of categories already handed out by the rotation in selectCategory.
     */
    private var categoryBlacklist = mutableListOf<String>()

    // key for the encrypted server entries and p1
    private val decryptKey = "bacada6deaec3acd_fceda6dea`d5cfb2eafgcgbhf`dgfdd4cfdadfd4c`fdchdgfbegb7c6efb_fec_bcd5cbdbd_fed`cbc7c5c4cfc3egf"


    /**
     * setLocale runs first so resources resolve in the Persian locale, and loadAdConfig must come
     * before applyAdVersionConfig, which reads adConfig.
     */
    init {
        Log.i("mtest","init called")
        setLocale("fa")
        loadAdConfig()
        loadServers()
        loadSelectedConfig()
        applyAdVersionConfig()
        openCount++
    }

    /**
     * Reads again what init reads from preferences, then re-applies the version config.
     */
    fun loadConfig(){
        loadAdConfig()
        loadServers()
        loadSelectedConfig()
        applyAdVersionConfig()
    }

    // same operator as last time: stay in the selected category until the retry count is reached, then rotate categories
    private fun selectCategory() : Data.ParsedCategory? {
        // The saved operator is written only on mobile data, so on Wi-Fi with nothing saved both
        // sides are null and count as the same operator.
        if (getSavedOperator() == getSimOperator()){
            var category : Data.ParsedCategory? = null
            if(parsedConfig?.categories!=null && parsedConfig !=null)
                // Needs a category whose name matches the selected config's name; first throws
                // NoSuchElementException when there is none.
                category = parsedConfig?.categories?.first { it.name == selectedConfig?.name}
            // With retry 3, a usedConfigs size of 1 or 2 keeps the current category while it has
            // more configs than have been used; a size of 3 gives 3 % 3 == 0 and moves on to
            // rotation.
            if (parsedConfig?.retry != null && usedConfigs.size % parsedConfig?.retry!! != 0){
                if (category?.configs?.size!! > usedConfigs.size){
                    return category
                }
            }
            // Rotation walks the categories in order and returns the first one not yet listed.
            // With categories A, B and C the calls give A, B, C, then clear the list and return A
            // without listing it, so the next call gives A again.
            if (parsedConfig?.categories?.size!! > 1){
                parsedConfig?.categories!!.forEach {
                    if (!categoryBlacklist.contains(it.name)){
                        categoryBlacklist.add(it.name!!)
                        return it
                    }
                }
                categoryBlacklist.clear()
                category = parsedConfig?.categories?.get(0)
                return category // first category
            }
            return category
        }else{
            // The operator changed since the last selection, so it starts over from the default
            // category for the current network.
            val defaultName = getDefaultConfig()
            var category : Data.ParsedCategory? = null
            parsedConfig?.also {
                it.categories?.also {
                    category = it.first { it.name == defaultName}
                }
            }
            return category
        }
    }

    // picks the config type to try next, switching after every s (type 1) or o (other types) attempts
    private fun selectMode() : Int{
        // Records the current config as used. If s or o is missing, the current type is kept. For
        // type 1 with s = 2, the first failure gives a blacklist size of 1 and stays on 1; the
        // second gives size 2 and switches to 2. Type 0 (nothing selected) takes the non-1 branch.
        val type : Int = getConfigType()
        selectedConfig?.decrypted?.also { usedConfigs.add(it) }
        return if(parsedConfig?.s == null || parsedConfig?.o == null) type else{
            if (type==1){
                selectedConfig?.decrypted?.also { serverBlacklist.add(it) }
                if (serverBlacklist.size!=0 && serverBlacklist.size % parsedConfig?.s!! == 0)2 else 1
            }else{
                selectedConfig?.decrypted?.also { otherBlacklist.add(it) }
                if (otherBlacklist.size!=0 && otherBlacklist.size % parsedConfig?.o!! == 0)1 else 2
            }
        }
    }

    /**
     * Returns a ping and a second string whose meaning depends on the branch: the port for type 1,
     * the whole config for text with BEGIN, and generated remote lines otherwise. Calls can block,
     * so callers run it on worker threads.
     */
    private fun measurePing(configString : String?): PingIP {
        if(getConfigType(configString) == 1){
            Log.d("vtest", "config str")
            if(configString?.contains("vmess") == true || configString?.contains("file://") == true){
                // Configs of this kind are not pinged: a random delay of 100 to 299 ms is slept
                // and reported as the ping.
                val randomLong = Random.nextInt(100, 300)
                TimeUnit.MILLISECONDS.sleep(randomLong.toLong())
                return PingIP(randomLong, "")
            }else{
                val ipPattern = Regex("((@(.*)):(.\\d*))")
                val result = ipPattern.find(configString!!)
                val ip = result?.groupValues?.get(3)
                val portString = result?.groupValues?.getOrElse(4) { "80" }
                val port = portString?.toInt()
                return if (ip != null && port != null) {
                    Log.d("vtest", "ip: $ip, port: $port")
                    PingIP(PingUtil.pingPort(ip, port).toInt(),port.toString())
                } else {
                    // Without an '@', substringAfter returns the whole string, so the host is
                    // everything before the first colon.
                    val host = configString.substringAfter("@").substringBefore(':')
                    val fallbackPort = configString.replace("://", "").substringAfter(":","80").substringBefore("#").toInt()
                    PingIP(PingUtil.pingPort(host, fallbackPort).toInt(),fallbackPort.toString())
                }
            }
        }else{
            if (configString == null) return PingIP(-1, "")
            return if(configString.contains("BEGIN")){
                Log.i("mtest", "getting ping - ip : \$, port : \$")
                var host = ""
                for (line in configString.lines()) {
                    if(line.startsWith("remote ")){
                        host = line.substringAfter(" ").substringBefore(" ")
                        break
                    }
                }  // get remote ip
                PingIP(PingUtil.pingHost(host).toInt(),configString)
            }else{
                var remotes = ""
                val firstLine = configString.substringBefore("\n")  // first line holds host and port
                firstLine.substringAfter(" ").toInt() // port must be numeric
                val ping = PingUtil.pingHost(firstLine.substringBefore(" ")).toInt()
                configString.lines().forEach { line ->
                    if(!line.contains("#")){
                        remotes += "remote $line\n"
                    } // every line without '#' becomes a remote entry
                }
                PingIP(ping,remotes)
            }
        }
    }

    /**
     * Locking on the shared counter keeps increments from parallel ping threads from being lost.
     * With size 12, the listener is told at counts 5, 10 and 12, always with the list position
     * rather than the count.
     */
    private fun countProgress(progress: Ref.IntRef, manager: ServerManager, position: Int, size:Int) = synchronized(progress) {
        progress.element++
        if ((progress.element) % 5 == 0 || progress.element == size)
        {
            (manager.context as Activity).runOnUiThread {
                manager.serversListener?.onProgress(position)
            }
        }
    }

    /**
     * A malformed value is swallowed and leaves the previous adConfig; a missing key gives null.
     */
    private fun loadAdConfig(){
        val jsonString = readPref("config")
        try {
            adConfig = Gson().fromJson(jsonString, Data.Ad::class.java)
        }catch (e : Exception){}
    }

    private fun loadSelectedConfig(){
        val jsonString = readPref("selected")
        try {
            selectedConfig = Gson().fromJson(jsonString, Data.StrConfig::class.java)
        }catch (e : Exception){}
    }

    /**
     * Same handling as loadAdConfig, except parse errors are logged.
     */
    private fun loadServers(){
        val jsonString = readPref("servers")
        Log.i("mtest","servers from shared $jsonString")
        try {
            serverConfig = Gson().fromJson(jsonString, Data.ServerConfig::class.java)
        }catch (e: Exception){
            Log.e("mtest", "error: $e")
        }
    }

    /**
     * Off mobile data the previously saved operator stays, and selectCategory compares against it.
     */
    private fun saveOperator(){
        if (NetworkUtils.getNetworkType(context)=="mobile"){
            val simOp = NetworkUtils.getSimOperator(context)
            savePref(simOp,"operator")
        }
    }

    private fun getSimOperator(): String?{
        if (NetworkUtils.getNetworkType(context)=="mobile")return NetworkUtils.getSimOperator(context)
        else return null
    }

    private fun getSavedOperator(): String? = prefs.getString("operator",null)

    private fun readPref(key: String) : String?{
        return prefs.getString(key,"")
    }

    /**
     * Needs parsedConfig.default to be set, so it belongs after prepareServers has filled it. An
     * operator with no entry in defaults, or a null entry, falls back to default.
     */
    private fun getDefaultConfig() : String {
        return if (NetworkUtils.getNetworkType(context)=="mobile"){
            val simOp = NetworkUtils.getSimOperator(context)
            if (parsedConfig?.defaults?.contains(simOp) == true)parsedConfig?.defaults!![simOp!!] ?: parsedConfig?.default!!
            else parsedConfig?.default!!
        }else parsedConfig?.default!!
    }

    fun getOpenCount() = prefs.getInt("open",0)

    /**
     * Counts 3, 20 and 40 give true; counts 0, 1, 4 and 21 give false.
     */
    fun isAdDue() : Boolean {
        val count = prefs.getInt("open",0)
        if (count == 3)return true
        if (count==0)return false
        return count % 20 == 0
    }

    /**
     * Kept in preferences so it survives restarts; selectConfig checks it before replacing the
     * selection.
     */
    var isConnected:Boolean
        get() = prefs.getBoolean("connected",false)
        set(value) {
            prefs.edit().apply(){
                putBoolean("connected",value)
                apply()
            }
        }

    /**
     * apply writes to disk later, but the in-memory preferences update at once, so getOpenCount
     * sees the new value right away.
     */
    fun incrementOpenCount(){
        val prevCount = prefs.getInt("open",0)
        prefs.edit().apply(){
            putInt("open",prevCount + 1)
            apply()
        }
    }

    fun getCurrentConfigString(decode:Boolean = false):String{
        val decrypted = selectedConfig?.decrypted
        return if (decrypted!=null){
            // With no '#', substringAfterLast returns the whole decrypted string as the label
            // part.
            val label = "${selectedConfig?.name}・${Uri.decode(decrypted.substringAfterLast("#"))}"
            if (decode) Uri.decode(label)
            else if (getConfigType()==1) {
                if (decrypted.contains("://")) {
                    if (decrypted.contains("vmess")) {
                        decrypted.substringBefore("#")
                    } else {
                        Log.d("vtest", "not dec")
                        decrypted
                    }
                } else "ss://${parsedConfig?.p1}@${decrypted.substringBefore("#")}#${Uri.encode(label)}"
            } else if (!decrypted.contains("BEGIN")){
                "${selectedConfig?.ip}${parsedConfig?.p1}"
            } else decrypted
        }else ""
    }

    fun getConfigType(str: String? = null) : Int{
        val content = str ?: selectedConfig?.decrypted
        return if (content!=null){
            if (!content.contains("BEGIN") && (content.contains(":") || content.contains("://"))) 1 else 2
        }else {
            Log.i("mtest","cant find core")
            0
        }
    }

    /**
     * The default category is skipped because prepareServers already pings it. The named category
     * is pinged one config after another on a single thread, writing ping and ip into the shared
     * config objects.
     */
    fun pingCategoryByName(selectedName : String, position: Int){
        val progress = Ref.IntRef()
        parsedConfig?.categories!!.forEach {
            if (it.name!=parsedConfig?.default)
                if (it.name == selectedName){
                    Thread {
                        for(config in it.configs!!){
                            val pingResult = measurePing(config.decrypted)
                            config.ping = pingResult.ping
                            config.ip = pingResult.ip
                            countProgress(progress,this,position,it.configs!!.size)
                        }
                    }.start()
                }
        }
    }

    /**
     * If the first request fails, a stored server list is reused; the built-in list is written
     * only when nothing was loaded.
     */
    fun fetchConfigs(listener: SplashListener){
        configFetcher.request(configFetcher.getConfigUrl("config"),object : ConfigCallback {
            override fun onFailure() {
                if (serverConfig == null){
                    // built-in server list
                    savePref(StringCipher.decode("LQ5672F=EQiQ&?:E65 \$E2E6DQ[QAQiQa`a4`eg7_c7chfh45ahhhf536`5fe_efgbe_47226chh4`6_cba46h6cea6fcbd2hg622e5d4e7`g46edg4`2h`65`3cb765`f46gg3_7aa2h434Q[Q42E68@C:6DQi,LQG:D:3=6QiECF6[Q?2>6QiQ&?:E65 z:?85@>Q[Q:>8QiQ9EEADi^^8AC@:5]H63D:E6^7=28D^F<]H63AQ[Q4@?7:8DQi,Qd5ede4af4f4a`7f3_7ba_5_36bhbh3ggd5hc64cffcf3`h`a7c_aba_ae622dba55ec35ccbhd`6eea`Q[Qde`hg653c4h33cc352ef2c`g66c5c_7__b`63ff55a67gccc`7d`5fb47`3e7be`5ec35ccbhd`6eea`Q[Qcbecg25cbe_62c_352ef2c`g66c5c_7__b`63ff55a67gcccdbb`3336fd74b7ch5ec35ccbhd`6eea`Q[Q3_bhh64`6becc5d452ef2c`g66c5c_7__b`63ff55a67gcccgh4gh6735`e`2`h65ec35ccbhd`6eea`Q[Qdc32fb5d57`657fd_7ba_5_36bhbh3ggd5hc64cffcf3`h`a_b55be2277a5beba5ec35ccbhd`6eea`Q[Q54gfbdd5e436257652ef2c`g66c5c_7__b`63ff55a67gccc_5da56``d2chg6`35ec35ccbhd`6eea`Q[Qbbf3fb5g36gegbff_7ba_5_36bhbh3ggd5hc64cffcf3`h`a3c2h454_fgcb47`g5ec35ccbhd`6eea`Q[Q35gb567474cc5daf_7ba_5_36bhbh3ggd5hc64cffcf3`h`ag7_`4a473fe55`f25ec35ccbhd`6eea`Q[Qg4g`5b_gfgge6`c`_7ba_5_36bhbh3ggd5hc64cffcf3`h`a3bc5e65a_g45h4eg5ec35ccbhd`6eea`Q[Q6e7_6d6h463e3c_2_7ba_5_36bhbh3ggd5hc64cffcf3`h`a252chdbafb_f`c`45ec35ccbhd`6eea`Q.N[LQG:D:3=6QiECF6[Q?2>6QiQpFDEC:2Q[Q:>8QiQ9EEADi^^8AC@:5]H63D:E6^7=28D^2E]H63AQ[Q4@?7:8DQi,Q`3ahb_3a4_7_b77cb55`4e_gce_2ahgc6cee_d`47gfeg55d_77536d4e`ea_c236f5c`h2_df2352f3Q[Q5fgh6e`7fc2b4`_fe`f22`2f_2523fa_2h35667f5faa322chbe`ha6f26b3df676_fdb2ge5bcc6f37Q[Qde6c35bcaaff4c67e`f22`2f_2523fa_2h35667f5faa322cg4f353e3_2fb74c26_fdb2ge5bcc6f37Q[Q`4gacbb4_527d62de`f22`2f_2523fa_2h35667f5faa322cd_cfeffg_67`5f5g7_5b_`5e`f3f77hgQ[Qdfea_4a465`a36fgc647_h``6d`4g_5a6d5ag2fgdeeb74eb6226cca6abfh7f227_5b_`5e`f3f77hgQ[Qe457b_3bb_cdhac`e`f22`2f_2523fa_2h35667f5faa322c32hfa3cgh3dbb3_76_fdb2ge5bcc6f37Q[Qf5bc_d_effe44fe3b55`4e_gce_2ahgc6cee_d`47gfeg55dhcc7h72hge7`ge_56f5c`h2_df2352f3Q[Qb7g2a53af25a_`22e`f22`2f_2523fa_2h35667f5faa322cf3245bffd44b5_bg6_fdb2ge5bcc6f37Q[Qbc642dfcfg7e_767e`f22`2f_2523fa_2h35667f5faa322ca6a2g6dg6dce3fga6_fdb2ge5bcc6f37Q[Q6edacf6`fe_bdc3ae`f22`2f_2523fa_2h35667f5faa322c5fgg343ddh4g7e5c6_fdb2ge5bcc6f37Q.N[LQG:D:3=6QiECF6[Q?2>6QiQ&?:E65 \$E2E6DQ[Q:>8QiQ9EEADi^^8AC@:5]H63D:E6^7=28D^FD]H63AQ[Q4@?7:8DQi,Qaegh32526bc3bdg4dedd4a_e2_b`_cfhegc_2h`g55ff766faca7db`36_37e`ad6f5c`h2_df2352f3Q[Qh`d36c44ghfd`bah4g3dh3b6eea_gecah4e3bf7623h_b4chea`gda22cc_b5`3d226_4_7hcb65``6dQ[Q35ad65h5c7fe53dg4g3dh3b6eea_gecah4e3bf7623h_b4chehbedeagdh666ab5226_4_7hcb65``6dQ[Q3_bhh64`6becc5d4fhafd`2_fhgg766c`_e_c4_74423h4eh23_725d6a7``a756226_4_7hcb65``6dQ[Qagbfagb42fa74f2b`_h_53h2g33abc_c6afe_g2aaec367edc27c5dc233d7f22ghccg6c37`bhg5637Q[Q425e4eefh_h4fd674g3dh3b6eea_gecah4e3bf7623h_b4chcad`chf7b``_af73226_4_7hcb65``6dQ[Qgghb`h3gbf576ha2fhafd`2_fhgg766c`_e_c4_74423h4eh454aehfddh25c7h2226_4_7hcb65``6dQ[Q4bd34d`7_e33h6a7dedd4a_e2_b`_cfhegc_2h`g55ff766fhg667h`d572af2626f5c`h2_df2352f3Q[Qhd5`eh36`7437554`_h_53h2g33abc_c6afe_g2aaec367eda247c46`adcec5c`6_fdb2ge5bcc6f37Q[Qa`a4`eg7_c7chfh4cfg4b4e4`f2dfe4d`_h_53h2g33abc_c6afe_g2aaec367edf376d5dfhdhg7``bhccg6c37`bhg5637Q.N.N"),"servers")
                }
                loadServers()
                listener.onConfigReady()
            }
            override fun onSuccess(result:String){
                savePref(result,"config")
                // The server file URL comes from versionConfig, so the ad config must be reloaded
                // and applied before the second request; without a serverFile there is no config.
                loadAdConfig() // for ad
                applyAdVersionConfig() // apply config
                val serverFile = versionConfig?.serverFile ?: return listener.onNoConfig()
                configFetcher.request(configFetcher.getServerFileUrl(serverFile),
                    object : ConfigCallback{
                        override fun onFailure() {
                            listener.onNoConfig()
                        }
                        override fun onSuccess(result:String) {
                            savePref(result,"servers")
                            loadServers()
                            listener.onConfigReady()
                        }
                    })
            }
        })
    }

    /**
     * Takes the value first and the key second, the reverse of putString.
     */
    fun savePref(jsonString:String,key:String){
        prefs.edit().apply(){
            putString(key,jsonString)
            apply()
        }
    }

    fun saveParsed() {
        if (parsedConfig!=null)
        Gson().toJson(parsedConfig)
    }

    fun getAd(): Data.Ad? = adConfig

    fun setProgressListener(listener: ServersListener?){
        serversListener = listener
    }

    /**
     * Changes the context's resources configuration in place, so later resource lookups through
     * this context use the new locale.
     */
    fun setLocale(languageCode: String?) {
        val locale = Locale(languageCode)
        val contextResources = context.resources
        val displayMetrics: DisplayMetrics = contextResources.displayMetrics
        val configurationResources: Configuration = contextResources.configuration
        configurationResources.locale = locale
        contextResources.updateConfiguration(configurationResources, displayMetrics)
    }

    fun isOfficialBuild() : Boolean =
        StringCipher.decode("32K22C]7C66GA?]32K2C]32K2CGA?]72DEGA?]AC@IJ]GA?") ==
                "bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn"

    /**
     * The operator is saved with each accepted selection so that selectCategory can notice a
     * change of network.
     */
    fun selectConfig(selected:Data.StrConfig, conn: Boolean){
        if (conn || !isConnected){ // while connected, only a forced selection replaces the current one
            selectedConfig = selected
            Log.i("mtest","new server selected : ${selectedConfig?.name}")
            val json = Gson().toJson(selectedConfig)
            savePref(json,"selected")
            saveOperator()
        }
    }

    /**
     * The first list containing the constant wins, in the order black, play, common. If none
     * contains it, versionConfig keeps its old value.
     */
    fun applyAdVersionConfig(){
        val versionCode = 100
        Log.i("mtestad","vresion code : $versionCode")
        versionConfig = if (adConfig?.blackVersions?.contains(versionCode) == true)
            adConfig?.blackConfig
        else if (adConfig?.playVersions?.contains(versionCode) == true)
            adConfig?.playConfig
        else if (adConfig?.commonVersions?.contains(versionCode) == true)
            adConfig?.commonConfig
        else
            return
    }

    fun checkUpdate(updateListener: UpdateListener){
        val versionCode = 100
        // A missing lastVersion counts as 0, so no update is reported.
        if (versionConfig?.update?.switch == true && versionCode < (versionConfig?.update?.lastVersion ?: 0)){
            Log.i("mtestupdate","needs update")
            updateListener.onUpdateAvailable(versionConfig?.update!!)
        }
        else updateListener.onNoUpdate()
    }

    fun prepareServers(listener: SplashListener){ // decrypts the server list once and pings the default category
        val ready = Ref.BooleanRef()
        Log.d("vtest","dec and ping 1")
        // Parsing happens once per instance; later calls report ready at once.
        if (parsedConfig?.default != null) notifyListener(this,listener)
        else {
            Thread {
                Log.d("vtest","dec and ping 2  "+serverConfig)
                serverConfig?.apply {
                    parsedConfig?.default = default
                    parsedConfig?.p1 = StringCipher.decrypt(p1?.trim(),decryptKey)
                    parsedConfig?.type = type
                    parsedConfig?.o = o
                    parsedConfig?.s = s
                    parsedConfig?.retry = retry
                    parsedConfig?.defaults = defaults
                    // Only visible categories are kept. Each config keeps both its encrypted and
                    // its decrypted text, with ping and ip null until measured.
                    for (category in categories!!) {
                        if (category.visible == true) {
                            val lst: MutableList<Data.StrConfig> = mutableListOf()
                            category.configs!!.forEach {
                                val decConfig = StringCipher.decrypt(it.trim(), decryptKey)
                                lst.add(Data.StrConfig(it, decConfig, null, null, category.img, category.name, Uri.decode(decConfig.substringAfterLast("#"))))
                            }
                            parsedConfig?.categories?.add(Data.ParsedCategory(category.visible, category.name, category.img, lst))
                        }
                    }
                    // Categories end up in the reverse of the server list's order, which sets the
                    // rotation order and the fallback first category in selectCategory.
                    parsedConfig?.categories?.reverse()
                    val defaultName = getDefaultConfig()
                    Log.d("vtest","dec and ping 3  $defaultName")
                    parsedConfig?.categories!!.forEach {
                        if (it.name == defaultName) {
                            val temp : MutableList<Data.StrConfig> = mutableListOf()
                            it.configs!!.forEach { se ->
                                if (parsedConfig?.run{ getConfigType(se.decrypted)==type} ?: false) temp.add(se)
                            }
                            for (config in it.configs!!){
                                // Each ping gets its own thread and is not awaited, so the
                                // starting config is chosen before any ping result arrives.
                                Thread {
                                    val pingResult = measurePing(config.decrypted)
                                    config.ping = pingResult.ping
                                    config.ip = pingResult.ip
                                    Log.d("vtest","parsed server config type "+parsedConfig?.type)
                                }.start()
                            }
                            val lst = if (temp.size > 1) temp.shuffled()
                            else it.configs!!.shuffled() // use the whole category when fewer than two configs match the type
                            // The starting config is a random match, or a random config from the
                            // whole category.
                            markReady(ready,this@ServerManager, listener, lst.take(1)[0])
                        }
                    }
                }
                // nothing was picked: no stored server list, or no visible default category
                if (!ready.element) (context as Activity).runOnUiThread { listener.onNoConfig() }
            }.start()
        }
    }

    /**
     * Synchronized on the manager, and the ready flag lets only the first pick select and notify.
     * The selection uses conn false, so while connected it is not replaced, but the listener is
     * still told.
     */
    @Synchronized
    private fun markReady(ready: Ref.BooleanRef, manager: ServerManager, listener: SplashListener, config:Data.StrConfig){
        Log.d("vtest","ready called")
        if (!ready.element) {
            Log.d("vtest","ready go ---")
            ready.element = true
            manager.selectConfig(config,false)
            notifyListener(manager,listener)
        }
    }

    /**
     * The cast needs the manager's context to be an Activity.
     */
    private fun notifyListener(manager: ServerManager, listener: SplashListener){
        (manager.context as Activity).runOnUiThread {
            listener.onConfigReady()
        }
    }

    fun connectWithRetry(listener : DoneListener){
        Thread {
            Log.i("mtest","catblack : $categoryBlacklist")
            Log.i("mtest","sblack : $serverBlacklist")
            Log.i("mtest","oblack : $otherBlacklist")
            // selectMode must run first: it adds the current config to usedConfigs, whose size
            // selectCategory uses.
            val mode = selectMode()
            val threadCat = selectCategory()
            var counter = 0
            // Shuffling a copy randomizes the try order without reordering the category's own
            // list.
            val shuffledConfigs = ArrayList(threadCat?.configs)
            Collections.shuffle(shuffledConfigs)
            for (s in shuffledConfigs) {
                counter++
                if (!usedConfigs.contains(s.decrypted) && (mode == getConfigType(s.decrypted) || mode == 0)) {
                    selectConfig(s,true)
                }else if (counter == shuffledConfigs.size){
                    serverBlacklist.clear()
                    otherBlacklist.clear()
                    usedConfigs.clear()
                    categoryBlacklist.clear()
                    val cfg = shuffledConfigs.random()
                    selectConfig(cfg,true)
                }  // nothing usable left: reset all lists and pick a random config
                else continue
                // onDone runs on this worker thread, not the UI thread; an empty category selects
                // nothing and never calls it.
                saveParsed()
                listener.onDone()
                break
            }
        }.start()
    }

    interface ConfigCallback{
        fun onFailure()
        fun onSuccess(result:String)
    }

    interface DoneListener{
        fun onDone()
    }

    interface UpdateListener{
        fun onUpdateAvailable(update:Data.Update)
        fun onNoUpdate()
    }

    interface IpListener{
        fun onIp(ip:String)
    }

    /**
     * ip holds whichever second string measurePing produced for the config's kind.
     */
    data class PingIP(val ping: Int, val ip: String)

    /**
     * The lookup URL comes from a string resource, and a failed request reports the placeholder
     * "----" instead of an address.
     */
    fun fetchIp(ipFetchListener: IpListener) {
        val url = context.getString(R.string.ip_lookup_url)
        configFetcher.request(url,object : ServerManager.ConfigCallback {
            override fun onSuccess(result:String){
                // The public IP is read from the query field of the lookup's response.
                val ip = JsonParser.parseString(result).asJsonObject.get("query").asString
                ipFetchListener.onIp(ip)
            }
            override fun onFailure(){
                ipFetchListener.onIp("----")
            }})
    }

    /**
     * Callers get the instance through SingletonHolder, which takes the constructor as its factory
     * and a Context as its argument.
     */
    companion object : SingletonHolder<ServerManager, Context>(::ServerManager)
}
