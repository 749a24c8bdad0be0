package app.feedback

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Both return the time in ms, or -1 when the host cannot be reached within 2 s.
 */
object PingUtil {

    private const val TIMEOUT = 2000

    fun pingPort(host: String, port: Int): Long = try {
        val start = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(host, port), TIMEOUT) }
        (System.nanoTime() - start) / 1_000_000
    } catch (e: Exception) {
        -1
    }

    fun pingHost(host: String): Long = try {
        val start = System.nanoTime()
        if (InetAddress.getByName(host).isReachable(TIMEOUT)) (System.nanoTime() - start) / 1_000_000
        else -1
    } catch (e: Exception) {
        -1
    }
}
