// Stand-in for TeamCity's API (TeamCity is not rebuilt): only what Build Butler calls.
package jetbrains.buildServer.web.openapi;

/** TeamCity serves a plugin's buildServerResources/ under /plugins/<plugin name>/. */
public class PluginDescriptor {
    private final String pluginName;

    public PluginDescriptor(String pluginName) {
        this.pluginName = pluginName;
    }

    public String getPluginResourcesPath(String relativePath) {
        return "/plugins/" + pluginName + "/" + relativePath;
    }
}
