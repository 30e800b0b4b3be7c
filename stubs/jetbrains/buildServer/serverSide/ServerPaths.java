// Stand-in for TeamCity's API (TeamCity is not rebuilt): only what Build Butler calls.
package jetbrains.buildServer.serverSide;

import java.io.File;

/** Where the server keeps its data: the config dir lies in the data directory. */
public class ServerPaths {
    private final String dataDirectory;

    public ServerPaths(String dataDirectory) {
        this.dataDirectory = dataDirectory;
    }

    public String getConfigDir() {
        return dataDirectory + File.separator + "config";
    }
}
