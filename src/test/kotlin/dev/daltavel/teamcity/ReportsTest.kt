package dev.daltavel.teamcity

import com.google.gson.Gson
import java.io.File
import java.util.Date
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import jetbrains.buildServer.serverSide.LogMessage
import jetbrains.buildServer.serverSide.STestRun
import jetbrains.buildServer.serverSide.Status
import jetbrains.buildServer.serverSide.TestFailureInfo
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.springframework.context.support.ClassPathXmlApplicationContext
import stub.ingest.IngestServer
import stub.teamcity.Agent
import stub.teamcity.Build
import stub.teamcity.BuildServer
import stub.teamcity.TeamCityHost

/** The plugin, started from its descriptor on the TeamCity host, reporting to the ingest stand-in; no API key at first. */
class ReportsTest {
    /**
     * This must match the key given to IngestServer. Any other X-API-Key value gets 401.
     */
    private val key = "test-key-0123456789"
    /**
     * Port 0 lets the system pick a free port, which connect reads back through port().
     */
    private val ingest = IngestServer(0, key)
    private val agent = Agent("agent-1", "Linux")
    private val passes = STestRun("unit: com.acme.FooTest.passes", Status.NORMAL, false, 1500, null)
    private lateinit var plugin: ClassPathXmlApplicationContext
    private lateinit var server: BuildServer

    @BeforeEach
    fun start(@TempDir dataDir: File) {
        plugin = TeamCityHost.start(dataDir.path, "http://teamcity.local/")
        server = plugin.getBean(BuildServer::class.java)
        // Every test starts with no key, so each one that expects accepted reports calls connect()
        // first.
        connect(apiKey = "")
    }

    @AfterEach
    fun stop() {
        plugin.close()
        ingest.stop()
    }

    /**
     * save is given URL, key and enabled together, so every call replaces all three settings.
     */
    private fun connect(apiKey: String = key, enabled: Boolean = true) =
        plugin.getBean(DaltaVelConfig::class.java).save("http://localhost:${ingest.port()}/", apiKey, enabled)

    /**
     * Only accepted posts (status 200) to the exact path are kept. Gson reads every JSON number as
     * a Double, which is why counts are compared as 17.0, 3.0 and so on.
     */
    @Suppress("UNCHECKED_CAST")
    private fun reports(path: String) = ingest.reports.filter { it.path == "/api/v1/$path" && it.status == 200 }
        .map { Gson().fromJson(it.body, Map::class.java) as Map<String, Any?> }

    @Suppress("UNCHECKED_CAST")
    private fun agents(report: Map<String, Any?>) = report["agents"] as List<Map<String, Any?>>

    /**
     * Returns the values in the order the keys are given, with null for a missing key, so one
     * assertEquals checks several fields.
     */
    private fun Map<String, Any?>.pick(vararg keys: String) = keys.map { this[it] }

    /** Runs the method that a scheduler of the plugin runs. */
    private fun runScheduled(type: Class<*>, method: String) =
        type.getDeclaredMethod(method).apply { isAccessible = true }.invoke(plugin.getBean(type))

    private fun build(id: Long, vararg tests: STestRun) =
        Build(id, "App :: Test", "$id", agent, "main", "abc123").apply { this.tests += tests }

    /**
     * startBuild then finishBuild is the whole lifecycle of a build that is not interrupted.
     */
    private fun play(build: Build) {
        server.startBuild(build)
        server.finishBuild(build)
    }

    /**
     * The unit suite holds passes, breaks and the ignored later, giving total 3, pass 1, fail 1
     * and skip 1. The ignored run counts as a skip even though its status is NORMAL.
     */
    @Test
    fun `a finished build sends its record, a tests report per suite, its log and the agent back online`() {
        connect()
        val build = build(
            17,
            passes,
            STestRun("unit: com.acme.FooTest.breaks", Status.FAILURE, false, 20, TestFailureInfo("boom", "at Foo")),
            STestRun("unit: com.acme.FooTest.later", Status.NORMAL, true, 0, null),
            STestRun("integration: com.acme.ApiIT.up", Status.NORMAL, false, 300, null),
        )
        // The message flagged internal and the whitespace-only one are expected to be dropped from
        // the log, leaving "compiling\ndone\n".
        build.messages += listOf("compiling", "internal", " ", "done").map { LogMessage(it, it == "internal") }
        build.status = Status.FAILURE
        play(build)

        val record = reports("ingest/builds").single()
        assertEquals(listOf("FAILURE", 17.0, "17", "main", "abc123", "http://teamcity.local", mapOf("nodeName" to "agent-1", "isBuiltIn" to false, "executorCount" to 1.0)),
            record.pick("status", "buildNumber", "externalRunId", "branch", "commitSha", "jenkinsInstanceId", "nodeInfo"))
        val suites = reports("ingest/tests").associateBy { it["name"] }
        val counts = arrayOf("totalCount", "passCount", "failCount", "skipCount")
        assertEquals(listOf(3.0, 1.0, 1.0, 1.0), suites["unit"]!!.pick(*counts))
        assertEquals(listOf(1.0, 1.0, 0.0, 0.0), suites["integration"]!!.pick(*counts))
        @Suppress("UNCHECKED_CAST")
        val failed = (suites["unit"]!!["testCases"] as List<Map<String, Any?>>).single { it["status"] == "FAILED" }
        assertEquals(listOf("com.acme.FooTest", "breaks", "boom"), failed.pick("className", "testName", "errorMessage"))
        val log = reports("ingest/build-logs").single()
        assertEquals("compiling\ndone\n", log["logContent"])
        // The tests reports and the log report name the build through the id of the build record
        // sent with them, so this set holds exactly one value.
        assertEquals(setOf(record["id"]), (suites.values + log).map { it["buildId"] }.toSet())
        assertEquals("ONLINE", agents(reports("ingest/agents").last()).single()["status"])
    }

    @Test
    fun `a started build shows its agent building and an interrupted build is aborted`() {
        connect()
        val build = build(2)
        server.startBuild(build)
        // Starting the build alone posts exactly one agents report, and its currentJob is the
        // build type name.
        assertEquals(listOf("agent-1", "BUILDING", "App :: Test"), agents(reports("ingest/agents").single()).single().pick("name", "status", "currentJob"))
        server.interruptBuild(build)
        assertEquals("ABORTED", reports("ingest/builds").single()["status"])
    }

    @Test
    fun `agents registering and unregistering, and the fleet snapshot`() {
        connect()
        val busy = Agent("busy", "Windows").apply {
            parameters["teamcity.agent.jvm.os.arch"] = "amd64"
            runTypeIds += listOf("Maven2", "gradle-runner")
        }
        val disabled = Agent("disabled", "Linux").apply { enabled = false }
        // ingest.reports is cleared right after this start, so the next assertion sees only the
        // three registration reports.
        server.startBuild(Build(3, "App :: Deploy", "3", busy, null, null))
        ingest.reports.clear()
        listOf(agent, busy, disabled).forEach(server::registerAgent)
        // Each registration posts one report for that agent only. An agent with a running build is
        // BUILDING, and a disabled one is OFFLINE even while registered.
        assertEquals(listOf("ONLINE", "BUILDING", "OFFLINE"), reports("ingest/agents").map { agents(it).single()["status"] })
        server.unregisterAgent(disabled)
        assertEquals("OFFLINE", agents(reports("ingest/agents").last()).single()["status"])

        ingest.reports.clear()
        runScheduled(AgentEventListener::class.java, "sendFleetSnapshot")
        val fleet = agents(reports("ingest/agents").single()).associateBy { it["name"] }
        // Only agent-1 and busy remain in the snapshot. The disabled agent unregistered above is
        // not listed.
        assertEquals(setOf("agent-1", "busy"), fleet.keys)
        // labels are the run type ids joined by a comma, and arch is the
        // teamcity.agent.jvm.os.arch parameter.
        assertEquals(listOf("BUILDING", "App :: Deploy", "Maven2,gradle-runner", "Windows", "amd64"),
            fleet["busy"]!!.pick("status", "currentJob", "labels", "os", "arch"))
    }

    @Test
    fun `the hourly metrics count total and today's builds and tests from the history`() {
        connect()
        play(build(1, passes, passes))
        val yesterday = build(2, passes)
        server.startBuild(yesterday)
        // The start date is moved back a day after start but before finish. The build then counts
        // toward the totals but not today's.
        yesterday.started = Date(System.currentTimeMillis() - 86_400_000)
        server.finishBuild(yesterday)
        val canceled = build(3, passes)
        server.startBuild(canceled)
        server.interruptBuild(canceled)

        runScheduled(MetricsReporter::class.java, "report")
        // Builds 1 and 2 give totalBuilds 2 and todayBuilds 1. Their tests, 2 plus 1, give
        // totalTests 3 and todayTests 2. The interrupted build 3 and its test are counted in
        // neither.
        assertEquals(listOf(2.0, 1.0, 3.0, 2.0, "teamcity"),
            reports("metrics/daily-report").single().pick("totalBuilds", "todayBuilds", "totalTests", "todayTests", "source"))
    }

    @Test
    fun `nothing is sent without a key or when switched off, and a refused report does not stop the rest`() {
        // The handler collects the messages the plugin logs under IngestClient's logger name while
        // a build plays with the blank key.
        val warnings = mutableListOf<String>()
        val logger = Logger.getLogger(IngestClient::class.java.name)
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { warnings += record.message }
            override fun flush() {}
            override fun close() {}
        }
        logger.addHandler(handler)
        play(build(1))
        logger.removeHandler(handler)
        // Build 1 has no tests and no messages, so only three posts are attempted: agents at
        // start, then builds, then agents at finish. Each is skipped with a warning rather than
        // sent.
        assertEquals(listOf("agents", "builds", "agents").map { "[Build Butler] API key not configured — skipping /api/v1/ingest/$it" }, warnings)

        // When switched off, nothing reaches the ingest server at all, not even a refused request.
        connect(enabled = false)
        play(build(2))
        assertEquals(emptyList<Any>(), ingest.reports)

        connect(apiKey = "wrong-key-0123456789")
        play(build(3, passes).apply { messages += LogMessage("done", false) })
        // With a wrong key, every post still goes out in order and each gets 401. A refused report
        // does not stop the ones after it.
        assertEquals(listOf("agents", "builds", "tests", "build-logs", "agents").map { "/api/v1/ingest/$it" to 401 },
            ingest.reports.map { it.path to it.status })
    }
}
