// Stand-in for TeamCity's API (TeamCity is not rebuilt): only what Build Butler calls.
package jetbrains.buildServer.serverSide;

/** One run of a test in a build; duration in milliseconds, failureInfo null unless it failed. */
public record STestRun(STest test, Status status, boolean isIgnored, int duration, TestFailureInfo failureInfo) {
    public STestRun(String name, Status status, boolean isIgnored, int duration, TestFailureInfo failureInfo) {
        this(new STest(new TestName(name)), status, isIgnored, duration, failureInfo);
    }
}
