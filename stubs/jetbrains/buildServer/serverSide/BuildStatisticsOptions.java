// Stand-in for TeamCity's API (TeamCity is not rebuilt): only what Build Butler calls.
package jetbrains.buildServer.serverSide;

public class BuildStatisticsOptions {
    public static final BuildStatisticsOptions ALL_TESTS_NO_DETAILS = new BuildStatisticsOptions();
}
