package com.alvavia.service.device.firmware;

/**
 * A unit of work that the {@link JobManager} runs in a thread of its own, each run in its own
 * transaction.
 */
public interface Job extends Runnable {

    /**
     * Life cycle of a job.
     */
    public enum TaskStatus {
        /** added, not started yet */
        PENDING,
        /** running */
        IN_PROGRESS,
        /** finished without error */
        COMPLETED,
        /** finished with an error */
        FAILED
    }

    /**
     * How the {@link JobManager} schedules a job.
     */
    public enum ConcurrencyMode {
        /** runs at once in a thread of its own, whatever the number of running jobs */
        UNBOUNDED,
        /** waits for a thread of the manager's bounded executor */
        BOUNDED
    }

    /**
     * @return the current state of the job
     */
    TaskStatus getStatus();

    /**
     * @return how the job is to be scheduled
     */
    ConcurrencyMode getConcurrencyMode();
}
