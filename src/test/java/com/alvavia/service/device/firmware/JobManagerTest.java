/*
 * Checks how JobManager schedules jobs and how DeviceOperationJob reports progress. WaitingJob
 * counts down one latch when it starts and blocks on another until the test releases it, so the
 * test can inspect the manager while a job is running. It also records whether it ran inside an
 * active transaction. Managers get either a real asynchronous executor or one that only queues
 * tasks, which shows which jobs go through the executor and which start some other way.
 */
package com.alvavia.service.device.firmware;

import static org.junit.Assert.*;

import com.alvavia.mc.device.Device;
import com.alvavia.service.device.firmware.Job.TaskStatus;
import com.alvavia.service.device.task.AbstractJob;
import com.alvavia.service.system.SystemSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.config.java.valuesource.PropertiesValueSource;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

public class JobManagerTest {

	/**
	 * Each manager gets a TransactionTemplate over an in-memory HSQLDB database, so a real
	 * transaction can be active while a job runs.
	 */
	private static TransactionTemplate transactions() {
		return new TransactionTemplate(new DataSourceTransactionManager(
				new DriverManagerDataSource("org.hsqldb.jdbcDriver", "jdbc:hsqldb:mem:jobs", "sa", "")));
	}

	/** a job that waits for its release; it tells whether it ran in a transaction */
	static class WaitingJob extends AbstractJob {
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		/**
		 * volatile because the job thread writes it and the test thread reads it; a test also sets
		 * it directly to mark a job as failed.
		 */
		volatile TaskStatus status = TaskStatus.PENDING;
		volatile boolean inTransaction;
		final ConcurrencyMode mode;

		WaitingJob(ConcurrencyMode mode) {
			this.mode = mode;
		}

		public void run() {
			status = TaskStatus.IN_PROGRESS;
			inTransaction = TransactionSynchronizationManager.isActualTransactionActive();
			started.countDown();
			try {
				// Waits at most five seconds, so a test that never releases the job does not hang;
				// after the wait the job completes either way.
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the interruption is not lost.
				Thread.currentThread().interrupt();
			}
			status = TaskStatus.COMPLETED;
		}

		public TaskStatus getStatus() {
			return status;
		}

		public ConcurrencyMode getConcurrencyMode() {
			return mode;
		}
	}

	private static void awaitGone(JobManager manager, String name) throws InterruptedException {
		// Polls every 20 ms, up to 100 times (about two seconds), until the name is gone and
		// nothing is running. It returns quietly when time runs out, and the asserts that follow
		// then fail.
		for (int i = 0; i < 100 && (manager.getJob(name) != null || manager.getRunningCount() > 0); i++)
			Thread.sleep(20);
	}

	/** a running job is counted and listed, runs in a transaction and is dropped when it ends */
	@Test
	public void runsJobInTransactionAndRefusesDuplicateName() throws Exception {
		JobManager manager = new JobManager(new SimpleAsyncTaskExecutor(), transactions());
		WaitingJob job = new WaitingJob(Job.ConcurrencyMode.BOUNDED);
		manager.addJob("upgrade", job);
		// Waits until run has begun on the executor's thread before looking at any state.
		assertTrue(job.started.await(5, TimeUnit.SECONDS));

		assertEquals(TaskStatus.IN_PROGRESS, job.getStatus());
		assertTrue(job.inTransaction);
		assertEquals(1, manager.getRunningCount());
		// getJobsOfType matches by type: WaitingJob and Job both find the job, while
		// DeviceOperationJob, which WaitingJob does not extend, finds none.
		assertEquals(1, manager.getJobsOfType(WaitingJob.class).size());
		assertEquals(1, manager.getJobsOfType(Job.class).size());
		assertTrue(manager.getJobsOfType(DeviceOperationJob.class).isEmpty());
		try {
			// While the first job is still running, a second job under the same name is refused.
			manager.addJob("upgrade", new WaitingJob(Job.ConcurrencyMode.BOUNDED));
			fail("a second job of the same name was taken");
		} catch (JobManager.DuplicateJobInstanceException expected) {
		}

		job.release.countDown();
		awaitGone(manager, "upgrade");
		assertEquals(TaskStatus.COMPLETED, job.getStatus());
		assertNull(manager.getJob("upgrade"));
		assertEquals(0, manager.getRunningCount());
	}

	/** bounded jobs wait for the manager's executor, unbounded ones do not; a finished job's name is free again */
	@Test
	public void schedulesByConcurrencyModeAndReplacesFinishedJob() throws Exception {
		final List<Runnable> queued = new ArrayList<Runnable>();
		// This executor never runs anything; it only records the tasks it is given.
		JobManager manager = new JobManager(new TaskExecutor() {
			public void execute(Runnable task) {
				queued.add(task);
			}
		}, transactions());

		WaitingJob unbounded = new WaitingJob(Job.ConcurrencyMode.UNBOUNDED);
		// Released in advance, so the unbounded job finishes as soon as it starts.
		unbounded.release.countDown();
		manager.addJob("scan", unbounded);
		assertTrue(unbounded.started.await(5, TimeUnit.SECONDS));
		// The unbounded job ran even though this executor runs nothing, and the queue stayed
		// empty, so the job did not go through the manager's executor.
		assertTrue(queued.isEmpty());

		WaitingJob bounded = new WaitingJob(Job.ConcurrencyMode.BOUNDED);
		manager.addJob("ping", bounded);
		// The bounded job went to the executor and, since it is never run, stays PENDING.
		assertEquals(1, queued.size());
		assertEquals(TaskStatus.PENDING, bounded.getStatus());

		// Marking the queued job FAILED makes it count as finished, so the retry may take its
		// name.
		bounded.status = TaskStatus.FAILED;
		WaitingJob retry = new WaitingJob(Job.ConcurrencyMode.BOUNDED);
		manager.addJob("ping", retry);
		assertSame(retry, manager.getJob("ping"));
	}

	static class StepOperation extends DeviceOperationJob {
		final List<String> seen = new ArrayList<String>();

		protected void performOperation() throws Exception {
			// The same progress is set twice in a row; the expected list holds only one entry for
			// it.
			setProgress(0, "connecting");
			setProgress(0, "connecting");
			setProgress(40, "uploading");
		}

		public int getAttempts() {
			return 0;
		}

		public String getLabel() {
			return null;
		}

		public int getTotalSteps() {
			return 100;
		}
	}

	/** progress changes reach the listeners once each, then the final status */
	@Test
	public void reportsProgressOfDeviceOperation() {
		final StepOperation op = new StepOperation();
		// The operation needs system settings and a device before it runs; empty properties are
		// enough here.
		op.systemSettings = new SystemSettings(new PropertiesValueSource(new Properties()));
		op.setDevice(new Device());
		op.addProgressListener(new DeviceOperation.DeviceOperationProgressListener() {
			public void onChange(DeviceOperation operation) {
				op.seen.add(operation.getStatus() + " " + operation.getProgress() + " " + operation.getMessage());
			}
		});
		assertEquals(TaskStatus.PENDING, op.getStatus());
		// run is called on the test thread, so every listener call has finished by the time it
		// returns.
		op.run();

		assertEquals(TaskStatus.COMPLETED, op.getStatus());
		assertEquals(40, op.getProgress());
		// The two identical connecting calls produce one entry, shown with progress 1. The
		// uploading step adds a second, and the final COMPLETED entry keeps progress 40 and the
		// last message.
		assertEquals(Arrays.asList("IN_PROGRESS 1 connecting", "IN_PROGRESS 40 uploading", "COMPLETED 40 uploading"),
				op.seen);
	}
}
