// Stand-in for TeamCity's API (TeamCity is not rebuilt): only what Build Butler calls.
package jetbrains.buildServer.serverSide;

/** Server events; a listener overrides the ones it wants. */
public class BuildServerAdapter {
    public void agentRegistered(SBuildAgent agent, long currentlyRunningBuildId) {}

    public void agentUnregistered(SBuildAgent agent) {}

    public void buildStarted(SRunningBuild build) {}

    public void buildFinished(SRunningBuild build) {}

    public void buildInterrupted(SRunningBuild build) {}
}
