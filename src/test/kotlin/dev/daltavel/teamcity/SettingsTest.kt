/*
 * Posts the settings form to the controller the plugin registered, as the browser would. It checks
 * the redirect and the properties file written under the data directory's config dir. A second
 * post shows a blank key keeps the stored key, a blank URL falls back to the default, and an
 * absent enabled means false. A new DaltaVelConfig over the same directory must read the same
 * values back.
 */
package dev.daltavel.teamcity

import java.io.File
import java.util.Properties
import jetbrains.buildServer.serverSide.ServerPaths
import jetbrains.buildServer.web.openapi.WebControllerManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.springframework.mock.web.MockHttpServletRequest
import org.springframework.mock.web.MockHttpServletResponse
import stub.teamcity.TeamCityHost

class SettingsTest {

    @Test
    fun `the settings form saves through the controller, keeps a blank key and defaults a blank URL`(@TempDir dataDir: File) {
        val plugin = TeamCityHost.start(dataDir.path, "http://localhost:8111/")
        val controller = plugin.getBean(WebControllerManager::class.java).getController("/admin/daltaVelConfig.html")
        fun post(vararg params: Pair<String, String>): MockHttpServletResponse {
            // The context path /tc must reappear at the front of the redirect, so the controller
            // cannot build it from a fixed root.
            val request = MockHttpServletRequest("POST", "/tc/admin/daltaVelConfig.html").apply { contextPath = "/tc" }
            params.forEach { (name, value) -> request.addParameter(name, value) }
            // A null ModelAndView means the controller wrote the response itself, here a redirect.
            return MockHttpServletResponse().also { assertNull(controller.handleRequest(request, it)) }
        }
        val file = File(dataDir, "config/plugin-settings/daltavel.properties")
        fun saved() = Properties().apply { file.inputStream().use(::load) }.let { listOf(it["serverUrl"], it["apiKey"], it["enabled"]) }

        val response = post("serverUrl" to " http://localhost:9000/ ", "apiKey" to "key-0123456789abc", "enabled" to "true")
        assertEquals("/tc/admin/admin.html?item=daltaVel&saved=true", response.redirectedUrl)
        assertEquals(listOf("http://localhost:9000", "key-0123456789abc", "true"), saved())

        // No enabled parameter is sent, as a browser does for an unticked checkbox, so enabled
        // becomes false.
        post("serverUrl" to "", "apiKey" to "")
        val expected = listOf(DaltaVelConfig.DEFAULT_SERVER_URL, "key-0123456789abc", false)
        // Properties store only strings, so the expected values are compared in their text form.
        assertEquals(expected.map { "$it" }, saved())
        plugin.close()

        // init reads the file back into typed fields, so enabled is compared as the Boolean false
        // here.
        val reloaded = DaltaVelConfig(ServerPaths(dataDir.path)).apply { init() }
        assertEquals(expected, listOf(reloaded.serverUrl, reloaded.apiKey, reloaded.enabled))
    }
}
