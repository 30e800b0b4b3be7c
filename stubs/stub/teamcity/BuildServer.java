// Stand-in for the TeamCity server itself (the host, not rebuilt): an in-memory build server for the tests and the example.
package stub.teamcity;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jetbrains.buildServer.serverSide.BuildAgentManager;
import jetbrains.buildServer.serverSide.BuildHistory;
import jetbrains.buildServer.serverSide.BuildServerAdapter;
import jetbrains.buildServer.serverSide.SBuildAgent;
import jetbrains.buildServer.serverSide.SBuildServer;
import jetbrains.buildServer.serverSide.SFinishedBuild;

/** Keeps its listeners, registered agents and finished builds, and tells the listeners what happens. */
public class BuildServer implements SBuildServer, BuildAgentManager, BuildHistory {
    public final List<BuildServerAdapter> listeners = new CopyOnWriteArrayList<>();
    private final List<SBuildAgent> agents = new CopyOnWriteArrayList<>();
    private final List<SFinishedBuild> history = new CopyOnWriteArrayList<>();
    private final String rootUrl;

    public BuildServer(String rootUrl) {
        this.rootUrl = rootUrl;
    }

    @Override
    public void addListener(BuildServerAdapter listener) {
        listeners.add(listener);
    }

    @Override
    public String getRootUrl() {
        return rootUrl;
    }

    @Override
    public BuildAgentManager getBuildAgentManager() {
        return this;
    }

    @Override
    public BuildHistory getHistory() {
        return this;
    }

    @Override
    public List<SBuildAgent> getRegisteredAgents(boolean includeUnauthorized) {
        // The includeUnauthorized argument is ignored in this stub, so every registered agent is
        // returned whatever the flag, unlike TeamCity, which leaves unauthorized agents out when
        // the flag is false.
        return List.copyOf(agents);
    }

    @Override
    public List<SFinishedBuild> getEntries(boolean includeCanceled) {
        return history.stream().filter(build -> includeCanceled || !build.isInterrupted()).toList();
    }

    public void registerAgent(Agent agent) {
        agent.registered = true;
        agents.remove(agent);
        agents.add(agent);
        long runningBuildId = agent.runningBuild == null ? -1 : agent.runningBuild.getBuildId();
        listeners.forEach(listener -> listener.agentRegistered(agent, runningBuildId));
    }

    public void unregisterAgent(Agent agent) {
        agent.registered = false;
        agents.remove(agent);
        listeners.forEach(listener -> listener.agentUnregistered(agent));
    }

    public void startBuild(Build build) {
        build.started = new Date();
        build.agent.runningBuild = build;
        listeners.forEach(listener -> listener.buildStarted(build));
    }

    public void finishBuild(Build build) {
        end(build);
        listeners.forEach(listener -> listener.buildFinished(build));
    }

    public void interruptBuild(Build build) {
        build.interrupted = true;
        end(build);
        listeners.forEach(listener -> listener.buildInterrupted(build));
    }

    private void end(Build build) {
        build.finished = new Date();
        build.agent.runningBuild = null;
        history.add(build);
    }
}
