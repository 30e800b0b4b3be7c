// Stand-in for TeamCity's API (TeamCity is not rebuilt): only what Build Butler calls.
package jetbrains.buildServer.serverSide;

/** A test's full name, "suite: package.Class.method", with the suite optional. */
public class TestName {
    private final String suite;
    private final String nameWithoutPrefix;

    public TestName(String name) {
        int colon = name.indexOf(": ");
        suite = colon < 0 ? null : name.substring(0, colon);
        nameWithoutPrefix = name.substring(colon < 0 ? 0 : colon + 2);
    }

    public String getSuite() {
        return suite;
    }

    public String getTestNameWithoutPrefix() {
        return nameWithoutPrefix;
    }

    public String getClassName() {
        int dot = nameWithoutPrefix.lastIndexOf('.');
        return dot < 0 ? null : nameWithoutPrefix.substring(0, dot);
    }

    public String getTestMethodName() {
        return nameWithoutPrefix.substring(nameWithoutPrefix.lastIndexOf('.') + 1);
    }
}
