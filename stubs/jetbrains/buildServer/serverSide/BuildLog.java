// Stand-in for TeamCity's API (TeamCity is not rebuilt): only what Build Butler calls.
package jetbrains.buildServer.serverSide;

import java.util.Iterator;
import java.util.List;

public record BuildLog(List<LogMessage> messages) {
    public Iterator<LogMessage> getMessagesIterator() {
        return messages.iterator();
    }
}
