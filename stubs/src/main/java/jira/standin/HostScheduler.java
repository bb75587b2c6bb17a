// Stand-in for the scheduler: jobs kept in memory, run on an executor at their schedule time by the runner their key has then.
package jira.standin;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostScheduler implements SchedulerService {
    private static final Logger log = LoggerFactory.getLogger(HostScheduler.class);
    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, JobDetails> jobs = new LinkedHashMap<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "standin-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
    }

    /** A job of the same id is replaced. */
    @Override
    public void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        if (executor.isShutdown()) throw new SchedulerServiceException("The scheduler is stopped");
        JobDetails job = new JobDetails(jobId, jobConfig);
        synchronized (jobs) {
            jobs.put(jobId, job);
        }
        // Each job runs once, at its run-once date or at once when there is none, and is then
        // dropped, whereas the Atlassian scheduler keeps running jobs that have an interval or
        // cron schedule.
        Date at = jobConfig.getSchedule().getRunOnceDate();
        long delay = at == null ? 0 : Math.max(0, at.getTime() - System.currentTimeMillis());
        executor.schedule(() -> run(job, jobConfig), delay, TimeUnit.MILLISECONDS);
    }

    private void run(JobDetails job, JobConfig config) {
        synchronized (jobs) {
            if (jobs.get(job.getJobId()) != job) return;
        }
        JobRunner runner = runners.get(config.getJobRunnerKey());
        try {
            if (runner == null) {
                log.warn("No runner for job {} under {}", job.getJobId(), config.getJobRunnerKey());
            } else {
                Thread.currentThread().setContextClassLoader(runner.getClass().getClassLoader());
                runner.runJob(new JobRunnerRequest(job.getJobId(), config));
            }
        } catch (RuntimeException e) {
            log.error("Job " + job.getJobId() + " failed", e);
        } finally {
            synchronized (jobs) {
                jobs.remove(job.getJobId(), job);
            }
        }
    }

    @Override
    public List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey jobRunnerKey) {
        List<JobDetails> out = new ArrayList<>();
        synchronized (jobs) {
            for (JobDetails job : jobs.values()) {
                if (job.getJobRunnerKey().equals(jobRunnerKey)) out.add(job);
            }
        }
        return out;
    }

    void stop() {
        executor.shutdownNow();
    }
}
