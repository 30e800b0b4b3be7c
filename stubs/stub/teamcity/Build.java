// Stand-in for the TeamCity server itself (the host, not rebuilt): a build, fed to the in-memory BuildServer.
package stub.teamcity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jetbrains.buildServer.serverSide.Branch;
import jetbrains.buildServer.serverSide.BuildLog;
import jetbrains.buildServer.serverSide.BuildRevision;
import jetbrains.buildServer.serverSide.BuildStatistics;
import jetbrains.buildServer.serverSide.BuildStatisticsOptions;
import jetbrains.buildServer.serverSide.LogMessage;
import jetbrains.buildServer.serverSide.SFinishedBuild;
import jetbrains.buildServer.serverSide.SRunningBuild;
import jetbrains.buildServer.serverSide.STestRun;
import jetbrains.buildServer.serverSide.Status;

/** Running until the server finishes or interrupts it, then in its history. */
public class Build implements SRunningBuild, SFinishedBuild {
    public final List<STestRun> tests = new ArrayList<>();
    public final List<LogMessage> messages = new ArrayList<>();
    public Status status = Status.NORMAL;
    public Date queued = new Date();
    public Date started;
    public Date finished;
    boolean interrupted;
    final Agent agent;
    private final long buildId;
    private final String buildTypeName;
    private final String buildNumber;
    private final String branch;
    private final String revision;

    public Build(long buildId, String buildTypeName, String buildNumber, Agent agent, String branch, String revision) {
        this.buildId = buildId;
        this.buildTypeName = buildTypeName;
        this.buildNumber = buildNumber;
        this.agent = agent;
        this.branch = branch;
        this.revision = revision;
    }

    @Override
    public long getBuildId() {
        return buildId;
    }

    @Override
    public String getBuildTypeName() {
        return buildTypeName;
    }

    @Override
    public String getBuildNumber() {
        return buildNumber;
    }

    @Override
    public String getAgentName() {
        return agent.getName();
    }

    @Override
    public Date getQueuedDate() {
        return queued;
    }

    @Override
    public Date getStartDate() {
        return started;
    }

    @Override
    public Date getFinishDate() {
        return finished;
    }

    @Override
    public Branch getBranch() {
        return branch == null ? null : new Branch(branch);
    }

    @Override
    public List<BuildRevision> getRevisions() {
        return revision == null ? List.of() : List.of(new BuildRevision(revision));
    }

    @Override
    public BuildStatistics getBuildStatistics(BuildStatisticsOptions options) {
        // The options argument is ignored here, so every test run comes back whatever is asked
        // for, whereas TeamCity uses BuildStatisticsOptions to choose what it loads.
        return new BuildStatistics(tests);
    }

    @Override
    public BuildLog getBuildLog() {
        return new BuildLog(messages);
    }

    @Override
    public boolean isInterrupted() {
        return interrupted;
    }

    @Override
    public Status getStatusDescriptor() {
        return status;
    }
}
