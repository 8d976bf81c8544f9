/*
 * Runs an idle-time network quality survey as a JobService. onStartJob hands the job to a
 * background thread, and runSurvey fetches a node catalog, probes one node over HTTPS, and posts a
 * single timing sample back. runningParams marks the live job, and each step rechecks it so work
 * aborts once onStopJob clears it. request is the only network path, and it publishes its open
 * connection in activeConnection under the service lock, so onStopJob can take it and pass it to a
 * separate cancel thread. Shared preferences keep the last survey time and a rotating node cursor
 * between runs.
 */
package app.dorronex.lite

import android.app.job.JobParameters
import android.app.job.JobService
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.dorronex.xray.ConnectionOpener
import endpoint.NetworkEndpoints
import endpoint.SurveyTask
import format.HexFormatter
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject
import callbacks.TaskRunnable

class IdleSurveyJob : JobService() {
    /**
     * Volatile because the worker thread polls it between reads while onStopJob clears it from
     * another thread.
     */
    @Volatile
    private var runningParams: JobParameters? = null
    private var activeConnection: HttpsURLConnection? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onStartJob(params: JobParameters): Boolean {
        runningParams = params
        // Returning true tells the system the work goes on after this method returns, on the
        // thread started here.
        Thread(SurveyTask(this, params, 0), "rvpn-idle-quality").start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        val call = synchronized(this) {
            // Only the job that is still running may be stopped, so a different job id leaves all
            // state untouched.
            if (runningParams?.jobId != params.jobId) return false
            runningParams = null
            // Swaps the connection out under the same lock that request uses to publish it, so it
            // is handed off at most once.
            activeConnection.also { activeConnection = null }
        }
        if (call != null) Thread(TaskRunnable(4, call), "rvpn-idle-cancel").start()
        // Returning false asks the system not to reschedule this stopped run.
        return false
    }

    fun runSurvey(parameters: JobParameters) {
        val manager = getSystemService(ConnectivityManager::class.java)
        // Before API 28 the job parameters carry no network, so the active network is used
        // instead.
        val network = if (Build.VERSION.SDK_INT >= 28) parameters.network else manager.activeNetwork
        if (network == null || network != manager.activeNetwork) return
        val capabilities = manager.getNetworkCapabilities(network) ?: return
        // Only validated, non-VPN networks are surveyed, so results describe the underlying link
        // and not a tunnel.
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        ) return
        val transport = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
        val preferences = getSharedPreferences("rvpn_idle_quality_v1", MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val last = preferences.getLong("last", 0L)
        // Survey at most once per six hours, unless the stored time lies in the future
        if (now - last <= 21_599_999L && last <= now || runningParams != parameters) return
        // Stored before any request is made, so a survey that fails still waits the full interval
        // before the next try.
        preferences.edit().putLong("last", now).apply()
        val endpoint = NetworkEndpoints.baseUrl(ConnectionOpener(0, network)) + "/v1/auto/quality"
        val catalogResponse = request(parameters, network, "$endpoint/catalog?transport=$transport", 256 * 1024, null)
        val catalog = JSONObject(String(catalogResponse.second, Charsets.UTF_8))
        val ticket = catalog.getString("ticket")
        // The ticket must be exactly 32 URL-safe characters, and it is sent back with the sample.
        if (!TICKET_PATTERN.matches(ticket)) return
        val nodes = catalog.getJSONArray("nodes")
        if (nodes.length() !in 1..512) return
        // Rotates through the catalog. With a stored cursor of 5 and 3 nodes, index is 2 and the
        // next stored cursor is 0. The cursor advances before the probe, so a failing node is not
        // retried next time.
        val index = preferences.getInt("cursor", 0) % nodes.length()
        val node = nodes.getJSONObject(index)
        val host = node.getString("host")
        val id = node.getString("id")
        if (!HOST_PATTERN.matches(host) || !NODE_ID_PATTERN.matches(id)) return
        preferences.edit().putInt("cursor", (index + 1) % nodes.length()).apply()
        val started = SystemClock.elapsedRealtime()
        var latency: Int
        var transfer: Int
        var received = false
        try {
            val sample = request(parameters, network, "https://$host/.well-known/rvpn-quality-v1", 32 * 1024, null)
            val firstByte = sample.first
            val bytes = sample.second
            val finished = SystemClock.elapsedRealtime()
            // request returns the moment its status code was checked as firstByte. Latency
            // therefore spans from before the probe request to that point, transfer covers the
            // body read, and both are clamped to 1..15000 ms.
            latency = (firstByte - started).toInt().coerceIn(1, 15_000)
            transfer = (finished - firstByte).toInt().coerceIn(1, 15_000)
            // The probe only counts when it has the full size and the expected SHA-256 digest
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("", transform = HexFormatter(3))
            received = bytes.size == 32 * 1024 && digest ==
                "ec62faad68c02d55b906db71eda462d9cff5d1bce9d806bc8ed2343247a514cc"
        } catch (e: Exception) {
            // On failure, latency is the time until the exception, clamped to 0..15000, and
            // transfer is zero.
            latency = (SystemClock.elapsedRealtime() - started).toInt().coerceIn(0, 15_000)
            transfer = 0
        }
        // Rechecks the job and the network after the probe, so a sample taken on a network that
        // has since changed is not reported.
        if (runningParams != parameters || network != manager.activeNetwork) return
        val sample = JSONObject()
            .put("node", id)
            .put("tech", "https")
            .put("ok", received)
            .put("ms", latency)
            .put("bytes", if (received) 32 * 1024 else 0)
            .put("transfer_ms", if (received) transfer else 0)
        val body = JSONObject().put("ticket", ticket).put("samples", JSONArray().put(sample))
        // A maximumBytes of 0 means the body of the 204 response is never read.
        request(parameters, network, "$endpoint/samples", 0, body.toString())
    }

    fun request(
        parameters: JobParameters,
        network: Network,
        url: String,
        maximumBytes: Int,
        postBody: String?,
    ): Pair<Long, ByteArray> {
        check(runningParams == parameters)
        // Opening through Network binds the connection to that network instead of the default
        // route.
        val connection = network.openConnection(URL(url)) as HttpsURLConnection
        NetworkEndpoints.configure(connection)
        synchronized(this) {
            // Rechecked inside the lock, so onStopJob cannot run between the check and the publish
            // and miss this connection.
            check(runningParams == parameters)
            activeConnection = connection
        }
        try {
            // A redirect is not followed, so it fails the status check. Identity encoding keeps
            // the byte count and digest on the raw body.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 4_000
            connection.readTimeout = 5_000
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Cache-Control", "no-cache")
            if (postBody != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(postBody.toByteArray(Charsets.UTF_8)) }
            }
            // GET expects 200 and POST expects 204. Any other code makes check throw
            // IllegalStateException.
            val expected = if (postBody == null) HttpURLConnection.HTTP_OK else HttpURLConnection.HTTP_NO_CONTENT
            check(connection.responseCode == expected)
            val started = SystemClock.elapsedRealtime()
            val firstByte = started
            val output = ByteArrayOutputStream()
            if (maximumBytes > 0) connection.inputStream.use { input ->
                val buffer = ByteArray(4096)
                // Stops at end of stream or once the job is no longer current. Each chunk must
                // keep the total within maximumBytes and finish within 8 s of the status check, or
                // check throws.
                while (runningParams == parameters) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    check(output.size() + read <= maximumBytes)
                    check(SystemClock.elapsedRealtime() - started <= 8_000)
                    output.write(buffer, 0, read)
                }
            }
            // Throws if the loop ended because the job was cancelled, so partial data is never
            // returned.
            check(runningParams == parameters)
            return Pair(firstByte, output.toByteArray())
        } finally {
            // Always disconnects, but clears the field only if onStopJob has not already taken
            // this connection.
            connection.disconnect()
            synchronized(this) { if (activeConnection === connection) activeConnection = null }
        }
    }

    companion object {
        /**
         * Server-supplied values are matched against these before use, and the host must end in
         * one of the two listed domains.
         */
        @JvmField val TICKET_PATTERN = Regex("[A-Za-z0-9_-]{32}")
        val NODE_ID_PATTERN = Regex("[a-z0-9-]{1,40}")
        val HOST_PATTERN = Regex("(?:[a-z0-9-]{1,63}\\.)+(?:alpha\\.example|beta\\.example)")
    }
}
