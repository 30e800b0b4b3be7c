/*
 * Reports the state of the server's build agents to an ingest client: a full snapshot of all
 * registered agents on a fixed schedule, plus a one-agent message whenever an agent registers or
 * unregisters. Every path turns agents into maps with agentPayload and sends them through
 * postAgents, which adds the instance id. Each entry point checks config.enabled when it runs, so
 * toggling the setting takes effect without restarting. Errors are logged at FINE and never
 * escape. Construction starts the schedule at once, and shutdown stops it.
 */
package dev.daltavel.teamcity

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

import jetbrains.buildServer.serverSide.BuildServerAdapter
import jetbrains.buildServer.serverSide.SBuildAgent
import jetbrains.buildServer.serverSide.SBuildServer

/**
 * Watches agent pool changes and sends the full fleet snapshot to Build Butler
 * every 60 seconds. Also sends individual agent-registered / agent-unregistered
 * events as they happen.
 */
class AgentEventListener(
    private val buildServer: SBuildServer,
    private val config: DaltaVelConfig,
    private val client: IngestClient,
) : BuildServerAdapter() {

    companion object {
        private val LOGGER: Logger = Logger.getLogger(AgentEventListener::class.java.name)
    }

    /**
     * Uses one daemon thread, so snapshot runs never overlap and the thread does not keep the JVM
     * alive.
     */
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "daltavel-agent-telemetry").apply { isDaemon = true }
    }

    /**
     * Registering and scheduling happen in the constructor, so the object is live as soon as it is
     * built.
     */
    init {
        buildServer.addListener(this)
        // First snapshot after 60 seconds, then every 60 seconds
        scheduler.scheduleAtFixedRate(::sendFleetSnapshot, 60, 60, TimeUnit.SECONDS)
    }

    /**
     * Status comes from the agent's current flags, so an agent that re-registers while running a
     * build reports BUILDING.
     */
    override fun agentRegistered(agent: SBuildAgent, currentlyRunningBuildId: Long) {
        if (!config.enabled) return
        try {
            sendSingleAgent(agent)
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "[Build Butler] Error on agentRegistered", e)
        }
    }

    /**
     * Status is forced to OFFLINE here rather than derived, because the agent is leaving the pool.
     */
    override fun agentUnregistered(agent: SBuildAgent) {
        if (!config.enabled) return
        try {
            postAgents(listOf(agentPayload(agent, "OFFLINE")))
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "[Build Butler] Error on agentUnregistered", e)
        }
    }

    /**
     * Catching every exception matters here: an exception escaping a fixed-rate task would cancel
     * all later runs.
     */
    private fun sendFleetSnapshot() {
        if (!config.enabled) return
        try {
            val agents = buildServer.buildAgentManager
                .getRegisteredAgents(true)
                .map { agent -> agentPayload(agent, agentStatus(agent)) }
            // An empty fleet sends nothing rather than an empty list.
            if (agents.isEmpty()) return
            postAgents(agents)
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "[Build Butler] Error sending fleet snapshot", e)
        }
    }

    private fun sendSingleAgent(agent: SBuildAgent) {
        postAgents(listOf(agentPayload(agent, agentStatus(agent))))
    }

    /**
     * Order matters: unregistered and disabled agents both map to OFFLINE before the running build
     * is checked, so a disabled agent still finishing a build reports OFFLINE.
     */
    private fun agentStatus(agent: SBuildAgent): String = when {
        !agent.isRegistered -> "OFFLINE"
        !agent.isEnabled -> "OFFLINE"
        agent.runningBuild != null -> "BUILDING"
        else -> "ONLINE"
    }

    /**
     * Each lookup is guarded on its own. If reading parameters fails, arch is null. If reading run
     * types fails, labels is null. For example, run types Ant and Maven2 give "Ant,Maven2".
     */
    private fun agentPayload(agent: SBuildAgent, status: String): Map<String, Any?> {
        val params = try { agent.availableParameters } catch (e: Exception) { emptyMap() }
        val runnerIds = try {
            agent.availableRunTypeIds.joinToString(",")
        } catch (e: Exception) { null }

        return mapOf(
            "name" to agent.name,
            "status" to status,
            "currentJob" to agent.runningBuild?.buildTypeName,
            "labels" to runnerIds,
            "os" to agent.operatingSystemName,
            "arch" to params["teamcity.agent.jvm.os.arch"],
            "executors" to 1,
        )
    }

    private fun postAgents(agents: List<Map<String, Any?>>) {
        val instanceId = buildServer.rootUrl?.trimEnd('/') ?: "teamcity"
        client.sendAgents(
            mapOf(
                "jenkinsInstanceId" to instanceId,
                "agents" to agents,
            )
        )
    }

    /**
     * shutdownNow interrupts a snapshot in progress and drops pending runs.
     */
    fun shutdown() {
        scheduler.shutdownNow()
    }
}
