// Stand-in for TeamCity's API (TeamCity is not rebuilt): only what Build Butler calls.
package jetbrains.buildServer.serverSide;

/** Status of a build or of a test run. */
public record Status(boolean isSuccessful) {
    public static final Status NORMAL = new Status(true);
    public static final Status FAILURE = new Status(false);
}
