// Stand-in for TeamCity's API (TeamCity is not rebuilt): only what Build Butler calls.
package jetbrains.buildServer.serverSide;

import java.util.List;
import java.util.Map;

public interface SBuildAgent {
    String getName();

    boolean isRegistered();

    boolean isEnabled();

    SRunningBuild getRunningBuild();

    Map<String, String> getAvailableParameters();

    List<String> getAvailableRunTypeIds();

    String getOperatingSystemName();
}
