/*
 * Adds a tab under the Integrations group of the TeamCity administration area. The tab includes
 * the plugin's configuration JSP and passes it the shared config plus a saved flag. The page
 * registers itself on construction and is available for every request.
 */
package dev.daltavel.teamcity

import javax.servlet.http.HttpServletRequest

import jetbrains.buildServer.controllers.admin.AdminPage
import jetbrains.buildServer.web.openapi.PagePlaces
import jetbrains.buildServer.web.openapi.PluginDescriptor

class DaltaVelAdminPage(
    pagePlaces: PagePlaces,
    private val pluginDescriptor: PluginDescriptor,
    private val config: DaltaVelConfig,
) : AdminPage(pagePlaces) {

    companion object {
        const val TAB_ID = "daltaVel"
    }

    init {
        setPluginName(TAB_ID)
        setTabTitle("Build Butler")
        setIncludeUrl(pluginDescriptor.getPluginResourcesPath("daltaVelConfigTab.jsp"))
        register()
    }

    override fun getGroup(): String = "Integrations"

    override fun fillModel(model: MutableMap<String, Any>, request: HttpServletRequest) {
        model["config"] = config
        // True only when the query has saved=true, which the config controller's redirect adds
        // after a POST.
        model["saved"] = request.getParameter("saved") == "true"
    }

    override fun isAvailable(request: HttpServletRequest): Boolean = true
}
