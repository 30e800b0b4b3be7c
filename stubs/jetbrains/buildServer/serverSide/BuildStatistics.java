// Stand-in for TeamCity's API (TeamCity is not rebuilt): only what Build Butler calls.
package jetbrains.buildServer.serverSide;

import java.util.List;

public class BuildStatistics {
    private final List<STestRun> allTests;

    public BuildStatistics(List<STestRun> allTests) {
        this.allTests = allTests;
    }

    public List<STestRun> getAllTests() {
        return allTests;
    }
}
