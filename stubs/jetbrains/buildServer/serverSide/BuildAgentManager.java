// Stand-in for TeamCity's API (TeamCity is not rebuilt): only what Build Butler calls.
package jetbrains.buildServer.serverSide;

import java.util.List;

public interface BuildAgentManager {
    List<SBuildAgent> getRegisteredAgents(boolean includeUnauthorized);
}
