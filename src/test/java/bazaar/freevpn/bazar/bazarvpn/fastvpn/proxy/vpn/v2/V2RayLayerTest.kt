/*
 * Exercises the V2Ray layer: batch import of share links into the MMKV-backed server list, the
 * base64 decoder, and the V2RayVpnService message loop. The service tests start the service with
 * one VLESS server on localhost, send it keys through MessageUtil and collect the answers it
 * broadcasts as key/content pairs. A ServerSocket that is open, or closed before the start,
 * decides whether that server answers.
 */
package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.app
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.dto.EConfigType.*
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.service.V2RayVpnService
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.v2.util.*
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class V2RayLayerTest {
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
    /**
     * One tuple per stored config, in list order.
     */
    private fun stored() = MmkvManager.decodeServerList().map { MmkvManager.decodeServerConfig(it)!! }
        .map { listOf(it.configType, it.address, it.port, it.remarks, it.subscriptionId) }

    @Test
    fun importParsesEachSchemeAndRejectsUnreadableText() {
        // Both shadowsocks forms appear: one with only the user part in base64, and one with the
        // whole link in base64.
        val links = listOf(
            "vmess://" + b64("""{"add":"vm.example","port":"443","ps":"Vm"}"""),
            "vless://id@vl.example:8443?security=tls#My%20Vless",
            "ss://" + b64("aes-256-gcm:pw") + "@ss.example:8388#SS",
            "ss://" + b64("aes-256-gcm:pw@old.example:8389") + "#Old",
            "trojan://pw@[::1]:443?sni=x#Tr"
        )
        // The leading junk line is skipped, so the count is 5, one for each link.
        assertEquals(5, AngConfigManager.importBatchConfig(links.joinToString("\n", "junk\n"), "sub", false))
        assertEquals(listOf(
            listOf(VMESS, "vm.example", 443, "Vm", "sub"),
            listOf(VLESS, "vl.example", 8443, "My Vless", "sub"),
            listOf(SHADOWSOCKS, "ss.example", 8388, "SS", "sub"),
            listOf(SHADOWSOCKS, "old.example", 8389, "Old", "sub"),
            listOf(TROJAN, "::1", 443, "Tr", "sub")
        ), stored())
        // The first imported config becomes the selected server.
        assertEquals("vm.example", MmkvManager.decodeSelectedServer()!!.address)
        // Each bad link or a null input imports 0 and stores nothing, so the list still holds 5.
        for (bad in listOf("hello", "vmess://%%%", "vless://no-host", "ss://!!!", "trojan://pw@h:99999", null))
            assertEquals(0, AngConfigManager.importBatchConfig(bad, "", false))
        assertEquals(5, stored().size)
        // After this import only the new config remains; the five earlier entries are gone.
        assertEquals(1, AngConfigManager.importBatchConfig("trojan://p@t.example:1", "", false))
        assertEquals(listOf(listOf(TROJAN, "t.example", 1, "", "")), stored())
    }

    @Test
    fun decodeAcceptsUrlSafeAndMissingPaddingElseEmpty() {
        assertEquals("??>???", Utils.decode("Pz8+Pz8/"))
        // The URL-safe alphabet gives the same text as the standard one.
        assertEquals("??>???", Utils.decode("Pz8-Pz8_"))
        // A newline inside the text and missing padding are both accepted.
        assertEquals("ab", Utils.decode("YW\nI"))
        assertEquals("", Utils.decode("@@@"))
        assertEquals("", Utils.decode(null))
    }

    /**
     * Filled by the receiver in arrival order; a missing key reads 0 and missing content reads -1.
     */
    private val answers = mutableListOf<Pair<Int, Int>>()

    @Before
    fun listen() {
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                answers += i.getIntExtra("key", 0) to i.getIntExtra("content", -1)
            }
        }, IntentFilter(MessageUtil.ACTION_ACTIVITY), Context.RECEIVER_NOT_EXPORTED)
    }

    private fun startService(port: Int?) {
        if (port == null) MmkvManager.removeAllServer()
        else AngConfigManager.importBatchConfig("vless://id@127.0.0.1:$port#L", "", false)
        Robolectric.buildService(V2RayVpnService::class.java).create().startCommand(0, 1)
    }

    private fun send(key: Int, expected: Int) {
        MessageUtil.sendMsg2Service(app, key, "")
        // Waits until exactly expected answers have arrived.
        assertTrue(waitFor { answers.size == expected })
    }

    @Test
    fun serviceAnswersForAServerThatAnswers() {
        // Port 0 picks a free port that stays open, so a connect to it succeeds.
        ServerSocket(0).use { server ->
            startService(server.localPort)
            assertTrue(waitFor { answers.isNotEmpty() })
            // The first answer after the start is 31 with content 0.
            assertEquals(31 to 0, answers[0])
            // Key 1 gives 11; key 6 gives 61 with a positive content.
            send(1, 2)
            send(6, 3)
            assertEquals(61, answers[2].first)
            assertTrue(answers[2].second > 0)
            // Key 9 adds no answer: the list holds only 11, 61 and 41 after key 4.
            MessageUtil.sendMsg2Service(app, 9, "")
            send(4, 4)
            assertEquals(listOf(11, 61, 41), answers.drop(1).map { it.first })
        }
    }

    @Test
    fun serviceReportsZeroDelayForAServerThatDoesNotAnswer() {
        // The socket is closed before the start, so nothing listens on that port and the only
        // answer is 61 with 0.
        startService(ServerSocket(0).use { it.localPort })
        assertTrue(waitFor { answers.isNotEmpty() })
        assertEquals(listOf(61 to 0), answers)
        // With no servers stored, the next answer is 32.
        startService(null)
        assertTrue(waitFor { answers.size == 2 })
        assertEquals(32, answers[1].first)
    }
}
