// Example: plays TeamCity's part for Build Butler on the stand-in host in stubs/, with no more of TeamCity than that.
// Not in the plugin zip. Usage: mvn -q test-compile exec:java -Dexec.args="DATA_DIR [PORT]"

import java.io.File
import java.nio.file.Files
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jetbrains.buildServer.serverSide.LogMessage
import jetbrains.buildServer.serverSide.STestRun
import jetbrains.buildServer.serverSide.Status
import jetbrains.buildServer.serverSide.TestFailureInfo
import jetbrains.buildServer.web.openapi.PagePlaces
import jetbrains.buildServer.web.openapi.WebControllerManager

import org.apache.catalina.startup.Tomcat
import org.apache.catalina.webresources.DirResourceSet
import org.apache.catalina.webresources.StandardRoot
import org.springframework.web.servlet.ModelAndView

import stub.teamcity.Agent
import stub.teamcity.Build
import stub.teamcity.BuildServer
import stub.teamcity.TeamCityHost

fun main(args: Array<String>) {
    // The first argument, the data directory, is required, and args[0] throws if it is missing.
    // The port is optional and defaults to 8111, and the host's root URL is built from it.
    val port = args.getOrNull(1)?.toInt() ?: 8111
    val plugin = TeamCityHost.start(args[0], "http://localhost:$port/")
    val pagePlaces = plugin.getBean(PagePlaces::class.java)
    val controllers = plugin.getBean(WebControllerManager::class.java)

    val tomcat = Tomcat()
    tomcat.setBaseDir(Files.createTempDirectory("teamcity").toString())
    tomcat.setPort(port)
    // Reading connector makes Tomcat create its default HTTP connector. Without this line the
    // server would start with nothing listening on the port.
    tomcat.connector
    val webapp = tomcat.addWebapp("", Files.createTempDirectory("webapp").toString())
    // Code run inside the webapp, such as the JSP the servlet forwards to, then loads classes
    // through the loader that holds the host and the plugin.
    webapp.parentClassLoader = TeamCityHost::class.java.classLoader
    // TeamCity serves a plugin's buildServerResources/ under /plugins/<name>/
    webapp.resources = StandardRoot(webapp).apply {
        // The resources must be on disk. A missing folder fails here at the `!!`, and a jar: URI
        // is not accepted by File.
        val resources = File(TeamCityHost::class.java.getResource("/buildServerResources")!!.toURI()).path
        // This mounts buildServerResources at /plugins/daltavel, so the tab's include URL
        // /plugins/daltavel/daltaVelConfigTab.jsp resolves.
        addPreResources(DirResourceSet(this, "/plugins/daltavel", resources, "/"))
    }
    Tomcat.addServlet(webapp, "teamcity", object : HttpServlet() {
        override fun service(request: HttpServletRequest, response: HttpServletResponse) {
            val view: ModelAndView? = if (request.requestURI == "/admin/admin.html") {
                val page = pagePlaces.getAdminPage(request.getParameter("item"))
                // A missing item parameter, an unknown one, or a page that reports itself
                // unavailable all give 404.
                if (page == null || !page.isAvailable(request)) return response.sendError(404)
                // The page fills the model, which is then copied into request attributes and
                // forwarded to its include URL as a JSP would expect.
                ModelAndView(page.includeUrl).also { page.fillModel(it.model, request) }
            } else {
                val controller = controllers.getController(request.requestURI) ?: return response.sendError(404)
                // The whole request URI is the lookup key, which works because the webapp sits at
                // the root context. A null result means the controller wrote the response itself,
                // for example a redirect.
                controller.handleRequest(request, response)
            }
            if (view == null) return
            view.model.forEach(request::setAttribute)
            request.getRequestDispatcher(view.viewName).forward(request, response)
        }
    })
    webapp.addServletMappingDecoded("/admin/*", "teamcity")
    tomcat.start()
    println("Build Butler tab: http://localhost:$port/admin/admin.html?item=daltaVel")
    println("Each line typed plays a build; end of input stops.")

    val server = plugin.getBean(BuildServer::class.java)
    val agent = Agent("example-agent", "Linux").apply { runTypeIds += "Maven2" }
    var number = 0
    // The text of each line is ignored, and only end of input, where readLine gives null, ends the
    // loop.
    while (readLine() != null) {
        number++
        server.registerAgent(agent)
        // The agent is registered again before every build. The revision is the build number as
        // seven hex digits, so build 26 gets "000001a".
        val build = Build(number.toLong(), "Example :: Build", "$number", agent, "main", "%07x".format(number))
        build.tests += STestRun("unit: com.example.CalculatorTest.adds", Status.NORMAL, false, 12, null)
        build.tests += STestRun("unit: com.example.CalculatorTest.divides", Status.FAILURE, false, 8,
            TestFailureInfo("expected 2 but was 3", "at com.example.CalculatorTest.divides(CalculatorTest.kt:20)"))
        build.tests += STestRun("integration: com.example.ApiIT.starts", Status.NORMAL, false, 950, null)
        build.messages += LogMessage("Step 1/1: mvn verify", false)
        build.messages += LogMessage("Tests run: 3, Failures: 1", false)
        // The build status is set to FAILURE to agree with the failing divides test.
        build.status = Status.FAILURE
        server.startBuild(build)
        server.finishBuild(build)
        println("Played build #$number")
    }
    // The plugin context is closed before Tomcat stops, which shuts the plugin's schedulers down.
    plugin.close()
    tomcat.stop()
    tomcat.destroy()
}
