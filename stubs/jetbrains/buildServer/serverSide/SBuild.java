// Stand-in for TeamCity's API (TeamCity is not rebuilt): only what Build Butler calls.
package jetbrains.buildServer.serverSide;

import java.util.Date;
import java.util.List;

public interface SBuild {
    long getBuildId();

    String getBuildTypeName();

    String getBuildNumber();

    String getAgentName();

    Date getQueuedDate();

    Date getStartDate();

    Date getFinishDate();

    Branch getBranch();

    List<BuildRevision> getRevisions();

    BuildStatistics getBuildStatistics(BuildStatisticsOptions options);

    BuildLog getBuildLog();

    boolean isInterrupted();

    /** TeamCity's StatusDescriptor; the stand-in's Status has what is read of it. */
    Status getStatusDescriptor();
}
