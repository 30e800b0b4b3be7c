package dev.daltavel.teamcity

import java.io.File
import java.util.concurrent.ExecutorService
import jetbrains.buildServer.web.openapi.PagePlaces
import jetbrains.buildServer.web.openapi.WebControllerManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stub.teamcity.BuildServer
import stub.teamcity.TeamCityHost

class PluginStartTest {

    @Test
    fun `the descriptor starts the plugin on the TeamCity host and closing it ends the schedulers`(@TempDir dataDir: File) {
        val plugin = TeamCityHost.start(dataDir.path, "http://localhost:8111/")

        val listeners = plugin.getBean(BuildServer::class.java).listeners
        // The listeners are compared as a set of classes, so the order in which they were added is
        // not checked. Two listeners of one class would pass as one, but a listener of any other
        // class fails the test.
        assertEquals(setOf(BuildEventListener::class, AgentEventListener::class), listeners.map { it::class }.toSet())
        assertInstanceOf(DaltaVelConfigController::class.java, plugin.getBean(WebControllerManager::class.java).getController("/admin/daltaVelConfig.html"))
        val page = plugin.getBean(PagePlaces::class.java).getAdminPage("daltaVel")
        assertEquals("Build Butler", page.tabTitle)
        assertEquals("/plugins/daltavel/daltaVelConfigTab.jsp", page.includeUrl)

        // This reads a private field named scheduler from the bean of each type, so renaming that
        // field breaks the test. getBean returns the same instance that close later shuts down.
        val schedulers = listOf(AgentEventListener::class.java, MetricsReporter::class.java).map { type ->
            type.getDeclaredField("scheduler").apply { isAccessible = true }.get(plugin.getBean(type)) as ExecutorService
        }
        assertFalse(schedulers.any { it.isShutdown })
        plugin.close()
        // This passes only if closing the context reaches both beans' shutdown code. The check
        // before close proves the executors were live until then.
        assertTrue(schedulers.all { it.isShutdown })
    }
}
