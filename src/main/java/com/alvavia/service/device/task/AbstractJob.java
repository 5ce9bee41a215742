package com.alvavia.service.device.task;

import com.alvavia.service.device.firmware.Job;

/**
 * Base of the jobs that the {@link com.alvavia.service.device.firmware.JobManager} keeps while they
 * are pending or running.
 */
public abstract class AbstractJob implements Job {
}
