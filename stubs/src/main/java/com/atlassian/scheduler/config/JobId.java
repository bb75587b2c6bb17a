// Stand-in for the scheduler's JobId: a job's name.
package com.atlassian.scheduler.config;

public final class JobId {
    private final String id;

    private JobId(String id) {
        this.id = id;
    }

    /**
     * A null id is accepted here and fails only later, in equals or hashCode, unlike the scheduler
     * library, whose JobId rejects null when it is created.
     */
    public static JobId of(String id) {
        return new JobId(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobId && ((JobId) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
