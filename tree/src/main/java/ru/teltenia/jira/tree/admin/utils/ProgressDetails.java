package ru.teltenia.jira.tree.admin.utils;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.util.Date;

import ru.teltenia.jira.tree.Constants;

/**
 * Progress of a background job, kept in its scheduler parameters: start time, passed time, total,
 * count and status. The job updates it while the REST resources read it.
 */
public abstract class ProgressDetails implements Serializable {

    public enum Status { WAITING, RUNNING, COMPLETE, ERROR }

    private final Date startTime = new Date();
    private volatile Date endTime;
    private volatile int total;
    private volatile int count;
    private volatile Status status = Status.WAITING;

    public Date getStartTime() {
        return startTime;
    }

    public String getStartTimeFormatted() {
        synchronized (Constants.dateFormat) {
            return Constants.dateFormat.format(startTime);
        }
    }

    /**
     * Milliseconds from the start to now, or to the end once the job has finished.
     */
    public long getPassedTime() {
        return (endTime == null ? System.currentTimeMillis() : endTime.getTime()) - startTime.getTime();
    }

    /**
     * The passed time as hours:minutes:seconds, e.g. "0:01:05".
     */
    public String getPassedTimeFormatted() {
        long s = getPassedTime() / 1000;
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getCount() {
        return count;
    }

    public void increment() {
        count++;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * COMPLETE and ERROR stop the passed time.
     */
    public void setStatus(Status status) {
        this.status = status;
        if (status == Status.COMPLETE || status == Status.ERROR) endTime = new Date();
    }

    /**
     * The i18n text of the status, key "tree.vm.status." plus the status in lower case.
     */
    public String getStatusName(I18nResolver i18n) {
        return i18n.getText("tree.vm.status." + status.name().toLowerCase());
    }

    /**
     * Count as a percentage of total, 0 while the total is unknown.
     */
    public double getPercent() {
        return total == 0 ? 0 : 100.0 * count / total;
    }

    public String getPercentFormatted() {
        synchronized (Constants.percentFormat) {
            return Constants.percentFormat.format(getPercent());
        }
    }
}
