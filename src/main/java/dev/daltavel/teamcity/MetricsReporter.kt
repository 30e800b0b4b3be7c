/*
 * On a single daemon thread, runs once an hour and walks TeamCity's build history. It counts
 * builds and their tests, both in total and since local midnight, then posts the four counts in a
 * hand-built JSON body to the metrics daily-report path. A counting or network failure is logged
 * and that run is dropped, and the next run recomputes everything from scratch. shutdown stops the
 * schedule and releases the HTTP client.
 */
package dev.daltavel.teamcity

import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.logging.Logger
import jetbrains.buildServer.serverSide.BuildStatisticsOptions
import jetbrains.buildServer.serverSide.SBuildServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Periodically counts all builds and tests in TeamCity and sends the totals
 * to the DaltaVel backend daily-report endpoint.
 *
 * Also counts today's builds/tests.
 *
 * Runs once per hour, starting 60 minutes after construction.
 */
class MetricsReporter(
    private val buildServer: SBuildServer,
    private val config: DaltaVelConfig
) {
    companion object {
        private val LOGGER = Logger.getLogger(MetricsReporter::class.java.name)
    }

    /**
     * The thread is a daemon, so it does not keep the JVM alive. Runs execute one at a time, and a
     * slow run delays the next.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "daltavel-metrics-reporter").apply { isDaemon = true }
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Scheduling starts in the constructor. If an exception escaped report, scheduleAtFixedRate
     * would cancel all later runs, so the counting and sending steps each catch their own
     * failures.
     */
    init {
        // First report after 60 minutes, then hourly
        scheduler.scheduleAtFixedRate(this::report, 60, 60, TimeUnit.MINUTES)
    }

    private fun report() {
        // Unlike IngestClient, a disabled config or missing key returns silently, with no log.
        if (!config.enabled) return
        if (config.apiKey.isBlank()) return

        val today = LocalDate.now()
        // This is midnight in the JVM's default zone, in epoch milliseconds. A build that started
        // one millisecond before it counts only toward the totals, not today.
        val todayStartMs = today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

        var totalBuilds = 0L
        var todayBuilds = 0L
        var totalTests = 0L
        var todayTests = 0L

        try {
            // Cap the number of builds counted
            val MAX_BUILDS_TO_COUNT = 500_000
            // At most 500,000 entries are kept, in whatever order getEntries returns them, so
            // totalBuilds never exceeds 500,000.
            val entriesList = buildServer.history.getEntries(false).take(MAX_BUILDS_TO_COUNT)
            totalBuilds = entriesList.size.toLong()

            for (entry in entriesList) {
                // An entry with no start date still counts in totalBuilds, because that is the
                // list size, but it is skipped for today's count and for test counting.
                val startDate = entry.startDate ?: continue
                val startMs = startDate.time
                if (startMs >= todayStartMs) {
                    todayBuilds++
                }

                // Count tests per build
                try {
                    // A failure here skips only this build's tests, which lowers the test totals
                    // instead of aborting the run.
                    val testCount = entry.getBuildStatistics(BuildStatisticsOptions.ALL_TESTS_NO_DETAILS).allTests.size.toLong()
                    totalTests += testCount
                    if (startMs >= todayStartMs) {
                        todayTests += testCount
                    }
                } catch (e: Exception) {
                    // Skip tests for this build if stats unavailable
                }
            }
        } catch (e: Exception) {
            // Nothing is sent for this hour, so partial counts never reach the backend.
            LOGGER.info("[Build Butler] Error counting builds for daily metrics — will retry next hour: ${e.message}")
            return
        }

        // Trailing slashes are trimmed so the absolute path below does not produce a double slash.
        val backendUrl = config.serverUrl.trimEnd('/')
        // reportDate uses LocalDate's ISO form. The Slack and email counts are always sent as 0,
        // and the source is always teamcity.
        val json = """
            {
                "reportDate": "$today",
                "totalBuilds": $totalBuilds,
                "todayBuilds": $todayBuilds,
                "totalTests": $totalTests,
                "todayTests": $todayTests,
                "totalSlack": 0,
                "todaySlack": 0,
                "totalEmails": 0,
                "todayEmails": 0,
                "source": "teamcity"
            }
        """.trimIndent()

        try {
            val request = Request.Builder()
                .url("$backendUrl/api/v1/metrics/daily-report")
                .header("X-API-Key", config.apiKey)
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()

            // This runs synchronously on the scheduler thread. A non-success status is only
            // logged, and use closes the response.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    LOGGER.info("[Build Butler] Daily metrics report returned HTTP ${response.code} — will retry next hour")
                }
            }
        } catch (e: Exception) {
            // DNS failure, connection refused, etc. — not fatal, will retry next hour
            LOGGER.info("[Build Butler] Daily metrics report skipped (network unavailable or API unreachable) — will retry next hour: ${e.message}")
        }
    }

    fun shutdown() {
        // shutdownNow cancels future runs and interrupts a run in progress before the client is
        // released.
        scheduler.shutdownNow()
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }
}
