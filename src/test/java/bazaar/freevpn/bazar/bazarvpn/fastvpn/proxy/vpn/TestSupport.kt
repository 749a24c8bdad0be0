package bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn

import android.content.Intent
import android.os.Looper
import android.app.Application
import com.sun.net.httpserver.HttpServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

/**
 * Serves stubs/config-server (the stand-in config server) on the port config_base_url names, and
 * answers ip_lookup_url (/json) with the caller's address as it sees it; [overrides] replace files by name.
 */
class ConfigServer(private val overrides: Map<String, String> = emptyMap()) : AutoCloseable {
    private val root = File("stubs/config-server")
    /**
     * The port is fixed, so only one ConfigServer can be open at a time and each must be closed
     * (use) before the next binds it; a second open one fails to bind.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 8765), 0).apply {
        createContext("/") { ex ->
            val name = ex.requestURI.path.removePrefix("/")
            val file = File(root, name)
            // An override wins over a file of the same name, and "json" is built from the caller's
            // address only when neither exists.
            val body = overrides[name]?.toByteArray() ?: if (file.isFile) file.readBytes()
                else if (name == "json") """{"query": "${ex.remoteAddress.address.hostAddress}"}""".toByteArray() else null
            // Anything else gets 404, and a length of -1 means the 404 has no body.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }

    /**
     * Stop with no delay; requests still in progress are not waited for.
     */
    override fun close() = server.stop(0)
}

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper in 50 ms steps, letting background threads work, until [done] or [timeoutMs] of real time. */
fun waitFor(timeoutMs: Long = 15_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        // Each step advances Robolectric's clock by 50 ms while real time also passes, so a 4 s
        // delay on the main looper needs 80 steps, that is at least 1.6 s of the 20 ms sleeps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return true
        Thread.sleep(20)
    }
    // One last check, so a condition met during the final sleep still counts.
    return done()
}

/** The next activity the app asked to start whose class is [cls], or null. */
fun nextStarted(cls: Class<*>): Intent? {
    val shadow = shadowOf(app)
    while (true) {
        // Intents of other classes are consumed and dropped, so a later call cannot find them; an
        // empty queue gives null.
        val intent = shadow.nextStartedActivity ?: return null
        if (intent.component?.className == cls.name) return intent
    }
}
