// Stand-in for the TeamCity server itself (the host, not rebuilt): loads the plugin as TeamCity does.
package stub.teamcity;

import jetbrains.buildServer.serverSide.ServerPaths;
import jetbrains.buildServer.web.openapi.PagePlaces;
import jetbrains.buildServer.web.openapi.PluginDescriptor;
import jetbrains.buildServer.web.openapi.WebControllerManager;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public final class TeamCityHost {
    private TeamCityHost() {}

    /** The host's beans in a parent context, the plugin's own descriptor in a child context; closing it stops the plugin. */
    public static ClassPathXmlApplicationContext start(String dataDirectory, String rootUrl) {
        GenericApplicationContext host = new GenericApplicationContext();
        host.registerBean(BuildServer.class, rootUrl);
        host.registerBean(ServerPaths.class, dataDirectory);
        host.registerBean(PagePlaces.class);
        host.registerBean(WebControllerManager.class);
        host.registerBean(PluginDescriptor.class, "daltavel");
        host.refresh();
        return new ClassPathXmlApplicationContext(new String[] {"META-INF/build-server-plugin-daltavel.xml"}, host);
    }
}
