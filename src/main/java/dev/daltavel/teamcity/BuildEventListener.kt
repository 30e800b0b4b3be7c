/*
 * Turns TeamCity build lifecycle callbacks into map payloads pushed through the ingest client.
 * When a build starts, it sends one agent snapshot marking the agent as building. When a build
 * finishes or is interrupted, reportBuild makes a fresh id and sends, in order, the build record,
 * one payload per test suite, a capped log excerpt and an agent snapshot marking it online. Each
 * step has its own try, so one failure doesn't skip the others, and the shared id links build,
 * tests and log. The payload builders read only the build and the server root URL, and no mutable
 * state is kept between calls.
 */
package dev.daltavel.teamcity

import java.time.Instant
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger

import jetbrains.buildServer.serverSide.BuildServerAdapter
import jetbrains.buildServer.serverSide.BuildStatisticsOptions
import jetbrains.buildServer.serverSide.SBuildServer
import jetbrains.buildServer.serverSide.SRunningBuild
import jetbrains.buildServer.serverSide.STestRun

/**
 * Listens to TeamCity build events and sends build metadata, test results, build logs
 * and agent status through the [IngestClient].
 *
 * Registers itself with the build server; only active when [DaltaVelConfig.enabled] is `true`.
 */
class BuildEventListener(
    private val buildServer: SBuildServer,
    private val config: DaltaVelConfig,
    private val client: IngestClient,
) : BuildServerAdapter() {

    companion object {
        private val LOGGER = Logger.getLogger(BuildEventListener::class.java.name)
        /**
         * The log loop counts characters of message text, not encoded bytes, and skips the
         * newlines. It checks the limit before appending, so one message can push the total past
         * this value.
         */
        private const val MAX_LOG_BYTES = 2 * 1024 * 1024
    }

    init {
        // Registration happens on construction, and the enabled flag is checked inside each
        // callback rather than here.
        buildServer.addListener(this)
    }

    override fun buildStarted(build: SRunningBuild) {
        if (!config.enabled) return
        try {
            // The build type name becomes the agent's current job. A failure here is logged only
            // at FINE level.
            sendAgentStatus(build.agentName, "BUILDING", build.buildTypeName)
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "[Build Butler] Error on buildStarted agent snapshot", e)
        }
    }

    override fun buildFinished(build: SRunningBuild) {
        if (!config.enabled) return
        // Finished and interrupted builds share one path; mapStatus tells them apart through
        // isInterrupted.
        reportBuild(build)
    }

    override fun buildInterrupted(build: SRunningBuild) {
        if (!config.enabled) return
        reportBuild(build)
    }

    private fun reportBuild(build: SRunningBuild) {
        // This random id, not TeamCity's build id, links the build, test and log payloads. Each
        // call gets a new id, so reporting the same build twice produces two separate records.
        val buildId = UUID.randomUUID().toString()

        // --- Build payload ---
        try {
            client.sendBuild(buildPayload(build, buildId))
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "[Build Butler] Error sending build ${build.buildTypeName} #${build.buildNumber}", e)
        }

        // --- Test payloads ---
        try {
            // A failure partway through stops the remaining suites, but suites sent before it stay
            // sent.
            for (testPayload in testPayloads(build, buildId)) {
                client.sendTests(testPayload)
            }
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "[Build Butler] Error sending tests for ${build.buildTypeName} #${build.buildNumber}", e)
        }

        // --- Build log ---
        try {
            val logContent = fetchBuildLog(build)
            // fetchBuildLog returns null when the log can't be read or holds nothing kept, so no
            // log payload is sent.
            if (logContent != null) {
                client.sendBuildLog(buildLogPayload(build, buildId, logContent))
            }
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "[Build Butler] Error sending build log for ${build.buildTypeName} #${build.buildNumber}", e)
        }

        // --- Agent status ---
        try {
            sendAgentStatus(build.agentName, "ONLINE", null)
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "[Build Butler] Error on post-build agent snapshot", e)
        }

        // This is logged even when some of the sends above failed.
        LOGGER.info("[Build Butler] Reported ${build.buildTypeName} #${build.buildNumber} status=${mapStatus(build)} id=$buildId")
    }

    // ── Build payload ─────────────────────────────────────────────────────────

    private fun buildPayload(build: SRunningBuild, buildId: String): Map<String, Any?> {
        // Missing dates fall back to the current time, so a build with neither date reports a
        // duration near 0.
        val startDate = build.startDate?.time ?: System.currentTimeMillis()
        val finishDate = build.finishDate?.time ?: System.currentTimeMillis()
        val queueDate = build.queuedDate?.time

        // A trailing slash is trimmed from the root URL; a null root URL gives the literal
        // "teamcity".
        val instanceId = buildServer.rootUrl?.trimEnd('/') ?: "teamcity"

        // A non-numeric build number such as "1.2.3" becomes 0. queueDuration is start minus
        // queued time, or null if there is no queue date.
        return mapOf(
            "id" to buildId,
            "source" to "teamcity",
            "externalRunId" to build.buildId.toString(),
            "jobName" to build.buildTypeName,
            "buildNumber" to (build.buildNumber.toIntOrNull() ?: 0),
            "status" to mapStatus(build),
            "duration" to (finishDate - startDate),
            "startedAt" to Instant.ofEpochMilli(startDate).toString(),
            "completedAt" to Instant.ofEpochMilli(finishDate).toString(),
            "branch" to build.branch?.displayName,
            "commitSha" to build.revisions.firstOrNull()?.revisionDisplayName,
            "jenkinsInstanceId" to instanceId,
            "queueDuration" to queueDate?.let { startDate - it },
            "nodeInfo" to mapOf(
                "nodeName" to build.agentName,
                "isBuiltIn" to false,
                "executorCount" to 1,
            ),
        )
    }

    // ── Test payload ──────────────────────────────────────────────────────────

    private fun testPayloads(build: SRunningBuild, buildId: String): List<Map<String, Any?>> {
        // If statistics can't be read, no tests are sent and nothing is logged.
        val stats = try {
            build.getBuildStatistics(BuildStatisticsOptions.ALL_TESTS_NO_DETAILS)
        } catch (e: Exception) {
            return emptyList()
        }
        val allTests: List<STestRun> = stats.allTests

        if (allTests.isEmpty()) return emptyList()

        // Group by suite name
        val bySuite = allTests.groupBy { it.test.name.suite ?: "default" }

        // groupBy keeps suites in first-seen order; tests whose suite is null are collected under
        // "default".
        return bySuite.map { (suiteName, runs) ->
            val testCases = runs.map { run ->
                val status = when {
                    // Ignored is checked first, so an ignored run counts as SKIPPED whatever its
                    // status.
                    run.isIgnored -> "SKIPPED"
                    run.status.isSuccessful -> "PASSED"
                    else -> "FAILED"
                }
                // Duration is divided by 1000.0, so 1500 becomes 1.5. The error message is cut to
                // 2000 characters and the stack trace to 5000.
                mapOf(
                    "className" to (run.test.name.className ?: "unknown"),
                    "testName" to (run.test.name.testMethodName ?: run.test.name.testNameWithoutPrefix ?: "unknown"),
                    "status" to status,
                    "duration" to run.duration / 1000.0,
                    "errorMessage" to run.failureInfo?.stacktraceMessage?.take(2000),
                    "stackTrace" to run.failureInfo?.shortStacktrace?.take(5000),
                )
            }
            // Each case gets exactly one of the three statuses, so passCount plus failCount plus
            // skipCount always equals totalCount.
            mapOf(
                "buildId" to buildId,
                "name" to suiteName,
                "totalCount" to testCases.size,
                "passCount" to testCases.count { it["status"] == "PASSED" },
                "failCount" to testCases.count { it["status"] == "FAILED" },
                "skipCount" to testCases.count { it["status"] == "SKIPPED" },
                "duration" to runs.sumOf { it.duration / 1000.0 },
                "testCases" to testCases,
            )
        }
    }

    // ── Build log ─────────────────────────────────────────────────────────────

    private fun fetchBuildLog(build: SRunningBuild): String? {
        return try {
            val iter = build.buildLog.messagesIterator
            val sb = StringBuilder()
            var bytes = 0
            // For example, with 2,097,000 counted, a 500-character message is still appended,
            // giving 2,097,500, and then the loop stops.
            while (iter.hasNext() && bytes < MAX_LOG_BYTES) {
                val msg = iter.next()
                // Internal and blank messages are skipped and don't count toward the limit.
                if (msg.isInternal) continue
                val text = msg.text
                if (text.isBlank()) continue
                sb.append(text).append('\n')
                bytes += text.length
            }
            // If no message was kept, the result is null rather than an empty string.
            sb.toString().takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            // Read failures are logged only at FINE and return null, so reportBuild skips the log
            // without a warning.
            LOGGER.log(Level.FINE, "[Build Butler] Could not read build log for ${build.buildTypeName}", e)
            null
        }
    }

    private fun buildLogPayload(build: SRunningBuild, buildId: String, logContent: String): Map<String, Any?> {
        // These use the same fallbacks as buildPayload but are computed separately, so when dates
        // are missing the "now" values can differ slightly between the two payloads.
        val startDate = build.startDate?.time ?: System.currentTimeMillis()
        val finishDate = build.finishDate?.time ?: System.currentTimeMillis()
        val instanceId = buildServer.rootUrl?.trimEnd('/') ?: "teamcity"
        return mapOf(
            "buildId" to buildId,
            "jobName" to build.buildTypeName,
            "buildNumber" to (build.buildNumber.toIntOrNull() ?: 0),
            "status" to mapStatus(build),
            "jenkinsInstanceId" to instanceId,
            "branch" to build.branch?.displayName,
            "duration" to (finishDate - startDate),
            "startedAt" to Instant.ofEpochMilli(startDate).toString(),
            "completedAt" to Instant.ofEpochMilli(finishDate).toString(),
            "logContent" to logContent,
        )
    }

    // ── Agent status ─────────────────────────────────────────────────────────

    private fun sendAgentStatus(agentName: String?, status: String, currentJob: String?) {
        val instanceId = buildServer.rootUrl?.trimEnd('/') ?: "teamcity"
        // Each snapshot describes a single agent with a fixed executor count of 1; a null agent
        // name is sent as "unknown".
        client.sendAgents(
            mapOf(
                "jenkinsInstanceId" to instanceId,
                "agents" to listOf(
                    mapOf(
                        "name" to (agentName ?: "unknown"),
                        "status" to status,
                        "currentJob" to currentJob,
                        "executors" to 1,
                    ),
                ),
            ),
        )
    }

    // ── Status mapping ────────────────────────────────────────────────────────

    private fun mapStatus(build: SRunningBuild): String = when {
        // Interruption is checked first, so an interrupted build is ABORTED whatever its status
        // descriptor says.
        build.isInterrupted -> "ABORTED"
        build.statusDescriptor.isSuccessful -> "SUCCESS"
        else -> "FAILURE"
    }
}
