package app.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import bazaar.freevpn.bazar.bazarvpn.fastvpn.proxy.vpn.R
import java.net.HttpURLConnection
import java.net.URL

/**
 * HTTP GET off the main thread; the callback runs on the main thread. A non-2xx answer is a
 * failure.
 */
class ServerApi(private val context: Context) {

    private val handler = Handler(Looper.getMainLooper())

    fun getConfigUrl(name: String): String = context.getString(R.string.config_base_url) + name

    fun getServerFileUrl(file: String): String = context.getString(R.string.config_base_url) + file

    fun request(url: String, callback: ServerManager.ConfigCallback) {
        Thread {
            val body = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                try {
                    if (connection.responseCode in 200..299)
                        connection.inputStream.bufferedReader().use { it.readText() }
                    else null
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                null
            }
            handler.post {
                if (body != null) callback.onSuccess(body) else callback.onFailure()
            }
        }.start()
    }
}
