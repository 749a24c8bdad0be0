/*
 * Unit-tests ServerManager against the stub server list. The tests cover config-type detection,
 * the config string built for each kind of server, the ping results and which configs are ready or
 * missing. Update checks, the ad schedule, version-config precedence, retry rotation and the
 * string cipher are also covered. manager() seeds prefs with the stub servers and builds a new
 * ServerManager for each test. prepare() turns the SplashListener callbacks into true or false,
 * and most checks need prepared() first so parsedConfig and selectedConfig exist.
 */
package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn

import android.app.Activity
import android.net.Uri
import app.network.ServerManager
import app.network.StringCipher
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.SplashActivity
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.mainApp.api.Data
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class ServerManagerTest {
    private fun manager(): ServerManager {
        // commit() writes synchronously, so the new ServerManager sees the servers entry.
        prefs.edit().putString("servers", File("stubs/config-server/servers").readText()).commit()
        return ServerManager(Robolectric.buildActivity(Activity::class.java).setup().get())
    }

    private fun ServerManager.prepare(): Boolean? {
        // Stays null if neither callback arrives before waitFor gives up.
        var ready: Boolean? = null
        prepareServers(object : SplashActivity.SplashListener {
            override fun onConfigReady() { ready = true }
            override fun onNoConfig() { ready = false }
        })
        waitFor { ready != null }
        return ready
    }

    private fun ServerManager.prepared() = apply { assertEquals(true, prepare()) }

    private fun ServerManager.category(name: String) = parsedConfig!!.categories!!.first { it.name == name }.configs!!
    private fun ServerManager.config(label: String) = parsedConfig!!.categories!!.flatMap { it.configs!! }.first { it.label == label }

    @Test
    fun configTypeAndConfigString() {
        val sm = manager()
        // With nothing selected, the type is 0 and the config string is empty.
        assertEquals(0, sm.getConfigType())
        assertEquals("", sm.getCurrentConfigString())
        assertEquals(1, sm.getConfigType("1.2.3.4:80"))
        assertEquals(1, sm.getConfigType("vless://a@b"))
        // A remote line with a certificate, or host and port split by a space, is type 2.
        assertEquals(2, sm.getConfigType("remote a:1\n-----BEGIN CERTIFICATE-----"))
        assertEquals(2, sm.getConfigType("1.2.3.4 80"))
        sm.prepared()
        // Identity check: the selected config is the same object as in the Germany list, so ping
        // results written there show on it.
        assertTrue(sm.category("Germany").any { it === sm.selectedConfig }) // the one the pings fill in
        assertTrue(waitFor { sm.category("Germany").all { it.ip != null } })
        val p1 = sm.parsedConfig!!.p1
        // p1 is the Base64 of the "method:password" pair.
        assertEquals(Base64.getEncoder().encodeToString("chacha20-ietf-poly1305:pass".toByteArray()), p1)
        // Selects the config, then returns its string; decode=true gives the display name.
        fun str(label: String, decode: Boolean = false) = sm.run { selectConfig(config(label), true); getCurrentConfigString(decode) }
        assertTrue(str("Netherlands-2").run { startsWith("vmess://eyJ") && !contains("#") })
        assertEquals(sm.config("Germany-1").decrypted, str("Germany-1"))
        assertTrue(str("Germany-1").endsWith("#Germany-1"))
        assertEquals("ss://$p1@127.0.0.1:8765#" + Uri.encode("Germany・Germany-3"), str("Germany-3"))
        // Germany-5 becomes two remote lines followed by p1.
        assertEquals("remote 127.0.0.1 8765\nremote 127.0.0.1 9\n$p1", str("Germany-5"))
        assertEquals(sm.config("Germany-4").decrypted, str("Germany-4"))
        assertEquals("Germany・Germany-1", str("Germany-1", true))
    }

    @Test
    fun pingBranches() = ConfigServer().use {
        val sm = manager().prepared()
        // Pinging one category still ends with every config in both categories given an ip.
        sm.pingCategoryByName("Netherlands", 0)
        assertTrue(waitFor { sm.parsedConfig!!.categories!!.all { c -> c.configs!!.all { it.ip != null } } })
        fun ping(label: String) = sm.config(label).run { ping!! to ip }
        // ip holds the port "8765" for Germany-1 and Germany-3, the whole decrypted string for
        // Germany-4, "9" for the failing Netherlands-1, and "" for Netherlands-2, whose ping lies
        // in 100..300.
        assertTrue(ping("Germany-1").run { first >= 0 && second == "8765" })
        assertTrue(ping("Germany-3").run { first >= 0 && second == "8765" })
        assertTrue(ping("Germany-4").run { first >= 0 && second == sm.config("Germany-4").decrypted })
        assertTrue(ping("Germany-5").first >= 0)
        assertTrue(ping("Netherlands-1").run { first < 0 && second == "9" })
        assertTrue(ping("Netherlands-2").run { first in 100..300 && second == "" })
        assertTrue(ping("Netherlands-3").first < 0)
        assertTrue(ping("Netherlands-5").first >= 0)
    }

    @Test
    fun noServerListOrServerFileIsNoConfig() = ConfigServer(mapOf("config" to """{"commonVersions":[1]}""")).use {
        val sm = ServerManager(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertEquals(false, sm.prepare())
        var noConfig = false
        sm.fetchConfigs(object : SplashActivity.SplashListener {
            override fun onConfigReady() {}
            override fun onNoConfig() { noConfig = true }
        })
        assertTrue(waitFor { noConfig })
    }

    @Test
    fun adDue() {
        val sm = manager()
        // Open counts 3, 20 and 40 are due; 0, 2 and 21 are not.
        for ((open, due) in listOf(0 to false, 2 to false, 3 to true, 20 to true, 21 to false, 40 to true)) {
            prefs.edit().putInt("open", open).commit()
            // The message names the open count, so a failure shows which case broke.
            assertEquals("open $open", due, sm.isAdDue())
        }
    }

    @Test
    fun versionPrecedenceAndUpdate() {
        val sm = manager()
        // The three configs differ only in shareText, which shows which one loadConfig picked.
        fun load(black: Int, play: Int, common: Int, update: String = "{}"): String? {
            val conf = { n: String -> """{"shareText":"$n","switch":true,"update":$update}""" }
            sm.savePref("""{"blackVersions":[$black],"playVersions":[$play],"commonVersions":[$common],
                "blackConfig":${conf("black")},"playConfig":${conf("play")},"commonConfig":${conf("common")}}""", "config")
            sm.loadConfig()
            return sm.versionConfig?.shareText
        }
        // A version list holding 100 wins in the order black, play, common; if none matches,
        // common still applies.
        assertEquals("black", load(100, 100, 100))
        assertEquals("play", load(1, 100, 100))
        assertEquals("common", load(1, 1, 100))
        assertEquals("common", load(1, 1, 1))
        fun update(u: String): Int? {
            load(1, 1, 100, u)
            // Starts at -1 so a missing callback shows; with no wait here, checkUpdate must call
            // back synchronously.
            var r: Int? = -1
            sm.checkUpdate(object : ServerManager.UpdateListener {
                override fun onUpdateAvailable(update: Data.Update) { r = update.lastVersion }
                override fun onNoUpdate() { r = null }
            })
            return r
        }
        // An update is reported only with switch on and lastVersion 101; switch off, no
        // lastVersion, or lastVersion 100 give none.
        assertNull(update("""{"switch":false,"lastVersion":101}"""))
        assertNull(update("""{"switch":true}"""))
        assertNull(update("""{"switch":true,"lastVersion":100}"""))
        assertEquals(101, update("""{"switch":true,"lastVersion":101}"""))
    }

    @Test
    fun retryRotatesTypeAndCategory() {
        val sm = manager().prepared()
        fun retry(): Pair<String?, Int> {
            var done = false
            sm.connectWithRetry(object : ServerManager.DoneListener { override fun onDone() { done = true } })
            assertTrue(waitFor { done })
            return sm.selectedConfig!!.name to sm.getConfigType()
        }
        // Collects the decrypted string of each config used, to check that later retries avoid
        // them.
        val used = mutableListOf(sm.selectedConfig!!.decrypted)
        assertEquals("Germany" to 1, sm.selectedConfig!!.name to sm.getConfigType())
        assertEquals("Germany" to 1, retry())
        used += sm.selectedConfig!!.decrypted
        assertEquals("Netherlands" to 2, retry()) // s = 2 type-1 tries, then type 2 in the next category
        assertEquals("Netherlands" to 1, retry()) // o = 1, back to type 1; retry = 2 keeps the category
        assertEquals("Germany" to 1, retry())
        // The third Germany pick is a config not used before.
        assertFalse(sm.selectedConfig!!.decrypted in used)
        assertEquals("Netherlands", retry().first) // nothing left: lists reset
    }

    @Test
    fun decrypt() {
        assertEquals("hi!", StringCipher.decrypt("090b40", "ab"))
        assertEquals("é", StringCipher.decrypt("a2c8", "a"))
        // A null input decrypts to an empty string.
        assertEquals("", StringCipher.decrypt(null, "ab"))
    }
}
