/*
 * Handles /admin/daltaVelConfig.html. A POST writes the submitted form fields into the shared
 * config and redirects to the admin tab with saved=true. Any other method renders the
 * configuration JSP with the config and the saved flag.
 */
package dev.daltavel.teamcity

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jetbrains.buildServer.controllers.BaseController
import jetbrains.buildServer.web.openapi.PluginDescriptor
import jetbrains.buildServer.web.openapi.WebControllerManager

import org.springframework.web.servlet.ModelAndView

/**
 * Serves the Build Butler config JSP + handles POST to save config.
 * Registered at /admin/daltaVelConfig.html.
 */
class DaltaVelConfigController(
    webManager: WebControllerManager,
    private val config: DaltaVelConfig,
    private val pluginDescriptor: PluginDescriptor,
) : BaseController() {

    init {
        webManager.registerController("/admin/daltaVelConfig.html", this)
    }

    override fun doHandle(request: HttpServletRequest, response: HttpServletResponse): ModelAndView? {
        // Redirecting after the POST means reloading the page does not resubmit the form.
        // Returning null tells the framework the response is already written.
        if (request.method == "POST") {
            handleSave(request)
            response.sendRedirect(
                request.contextPath + "/admin/admin.html?item=${DaltaVelAdminPage.TAB_ID}&saved=true"
            )
            return null
        }
        val model = ModelAndView(pluginDescriptor.getPluginResourcesPath("daltaVelConfig.jsp"))
        model.addObject("config", config)
        model.addObject("saved", request.getParameter("saved") == "true")
        return model
    }

    private fun handleSave(request: HttpServletRequest) {
        // A missing or blank URL falls back to the default.
        val serverUrl = request.getParameter("serverUrl")?.trim()?.takeIf { it.isNotBlank() }
            ?: DaltaVelConfig.DEFAULT_SERVER_URL
        // A missing key becomes "", which save treats as "keep the existing key".
        val apiKey = request.getParameter("apiKey")?.trim() ?: ""
        // An absent parameter, or any value other than "true", disables the plugin.
        val enabled = request.getParameter("enabled") == "true"
        config.save(serverUrl, apiKey, enabled)
    }
}
