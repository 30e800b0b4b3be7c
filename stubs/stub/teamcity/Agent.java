// Stand-in for the TeamCity server itself (the host, not rebuilt): a build agent, fed to the in-memory BuildServer.
package stub.teamcity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.serverSide.SBuildAgent;
import jetbrains.buildServer.serverSide.SRunningBuild;

public class Agent implements SBuildAgent {
    public final Map<String, String> parameters = new HashMap<>();
    public final List<String> runTypeIds = new ArrayList<>();
    public boolean enabled = true;
    boolean registered;
    Build runningBuild;
    private final String name;
    private final String operatingSystemName;

    public Agent(String name, String operatingSystemName) {
        this.name = name;
        this.operatingSystemName = operatingSystemName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isRegistered() {
        return registered;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public SRunningBuild getRunningBuild() {
        return runningBuild;
    }

    @Override
    public Map<String, String> getAvailableParameters() {
        return parameters;
    }

    @Override
    public List<String> getAvailableRunTypeIds() {
        return runTypeIds;
    }

    @Override
    public String getOperatingSystemName() {
        return operatingSystemName;
    }
}
