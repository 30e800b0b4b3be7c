/*
 * Posts JSON payloads to four ingest paths on the configured server. Each public send method hands
 * its map to one private post, which serializes it with Gson, attaches the API key header and
 * reports the outcome as a Boolean instead of throwing. One shared OkHttp client and its
 * connection pool serve every call until shutdown releases them.
 */
package dev.daltavel.teamcity

import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP client that sends build/test data to the DaltaVel backend API.
 * All requests are fire-and-forget (logged on failure, not thrown).
 */
class IngestClient(private val config: DaltaVelConfig) {

    companion object {
        private val LOGGER = Logger.getLogger(IngestClient::class.java.name)
    }

    /**
     * Calls block the calling thread for up to these limits: 10 seconds to connect, and 30 seconds
     * each for writing the body and reading the response.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    private val json = "application/json".toMediaType()

    /**
     * POST build data to /api/v1/ingest/builds
     */
    fun sendBuild(payload: Map<String, Any?>): Boolean =
        post("/api/v1/ingest/builds", payload)

    /**
     * POST test results to /api/v1/ingest/tests
     */
    fun sendTests(payload: Map<String, Any?>): Boolean =
        post("/api/v1/ingest/tests", payload)

    /**
     * POST agent status to /api/v1/ingest/agents
     */
    fun sendAgents(payload: Map<String, Any?>): Boolean =
        post("/api/v1/ingest/agents", payload)

    /**
     * POST collected build/test log content to /api/v1/ingest/build-logs
     */
    fun sendBuildLog(payload: Map<String, Any?>): Boolean =
        post("/api/v1/ingest/build-logs", payload)

    private fun post(path: String, payload: Any): Boolean {
        if (!config.enabled) return true  // silently skip when disabled — not a failure
        // A blank key fails every call before any request is built, and logs a warning each time.
        if (config.apiKey.isBlank()) {
            LOGGER.warning("[Build Butler] API key not configured — skipping $path")
            return false
        }

        // The path is appended verbatim to serverUrl, so the configured URL supplies the scheme,
        // host and any base path.
        val url = "${config.serverUrl}$path"
        val body = gson.toJson(payload).toRequestBody(json)

        val request = Request.Builder()
            .url(url)
            .header("X-API-Key", config.apiKey)
            .header("Content-Type", "application/json")
            .post(body)
            .build()

        return try {
            // execute is synchronous, and use closes the response body on every branch, so pooled
            // connections are returned.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    LOGGER.fine("[Build Butler] POST $path → ${response.code}")
                    true
                } else {
                    LOGGER.warning("[Build Butler] POST $path failed (HTTP ${response.code})")
                    false
                }
            }
        } catch (e: Exception) {
            // The full stack trace goes only to the fine level, while the warning carries just the
            // exception class name to keep routine logs short.
            LOGGER.log(Level.FINE, "[Build Butler] Network error posting to $path", e)
            LOGGER.warning("[Build Butler] Network error posting to $path — ${e.javaClass.simpleName}")
            false
        }
    }

    fun shutdown() {
        // This stops the dispatcher's executor and drops idle pooled connections. Synchronous
        // calls still in progress are not interrupted.
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }
}
