// Stand-in for TeamCity's API (TeamCity is not rebuilt): only what Build Butler calls.
package jetbrains.buildServer.serverSide;

public interface SBuildServer {
    void addListener(BuildServerAdapter listener);

    String getRootUrl();

    BuildAgentManager getBuildAgentManager();

    BuildHistory getHistory();
}
