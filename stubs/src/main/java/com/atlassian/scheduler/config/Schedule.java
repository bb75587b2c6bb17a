// Stand-in for the scheduler's Schedule: when a job runs (here: once, at a time).
package com.atlassian.scheduler.config;

import java.util.Date;

public final class Schedule {
    private final Date runOnceDate;

    private Schedule(Date runOnceDate) {
        this.runOnceDate = runOnceDate;
    }

    /** Once at the date; a null date means now. */
    public static Schedule runOnce(Date date) {
        return new Schedule(date);
    }

    public Date getRunOnceDate() {
        return runOnceDate;
    }
}
