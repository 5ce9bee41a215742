/*
 * Upgrades one device's firmware over SSH in two stages. Stage 1 uploads the image by SCP, and the
 * SCP callback feeds progress. Stage 2 runs the flash command with a reboot delay, waits at least
 * 60 seconds, then reconnects to confirm that the device is back. It then resets the device's
 * connect bookkeeping and reports success. When a GroupContext is set, every task of the group
 * waits after uploading until all have uploaded or the group is cancelled, and the last task to
 * finish records one summary event.
 */
package com.alvavia.service.device.firmware;

import com.jcraft.jsch.Session;
import com.alvavia.mc.EventLog;
import com.alvavia.mc.device.Device;
import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.device.task.DeviceOperationProgressInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;

import unnamed.MessageStrings;

public class SshFirmwareUpgradeTask extends SshSessionTask implements Runnable, SshSessionTask.ScpProgressCallback {
	/**
	 * Group firmware upgrade context
	 */
	public static class GroupContext {
		/**
		 * Counts down once per task as each reaches awaitAll; release counts down without waiting,
		 * so the others are not held by that task.
		 */
		private CountDownLatch latch;
		public List<DeviceOperationProgressInfo> tasks;
		private boolean cancelled = false;
		/**
		 * Tasks not yet finished; the constructor replaces the initial 1 with the task count.
		 */
		private AtomicInteger pending = new AtomicInteger(1);
		public GroupContext(int taskCount) {
			this.latch = new CountDownLatch(taskCount);
			this.pending = new AtomicInteger(taskCount);
		}
		public void onTaskFinished() {
			// Only the call that drops the count to zero writes the summary, and only for groups
			// of more than one. With 3 tasks, the third call sees 0. The group size comes from
			// tasks.size(), so tasks must be set first.
			final int remainingTasks = pending.decrementAndGet();
			if (getTaskCount() > 1 && remainingTasks == 0) {
				int failedTasks = 0;
				final Iterator<?> it = tasks.iterator();
				while (it.hasNext()) {
					final DeviceOperation op = (DeviceOperation) it.next();
					if (op.getStatus() == TaskStatus.FAILED) {
						failedTasks += 1;
					}
				}
				EventLog.EventType eventType = (failedTasks == 0) ? EventLog.EventType.DEVICE_FIRMWARE_UPGRADE_SUCCESS: EventLog.EventType.DEVICE_FIRMWARE_UPGRADE_FAILURE;
				String description = String.format(MessageStrings.get(""),  getTaskCount(), failedTasks);
				ServiceRegistry.getEventLogService().recordEvent(eventType, description, null);
			}
		}
		/**
		 * Drains the latch so every waiting task wakes, and the cancelled flag makes each of them
		 * throw.
		 */
		public void cancel() {
			this.cancelled = true;
			while (this.latch.getCount() > 0) {
				this.latch.countDown();
			}
		}
		protected int getTaskCount() {
			return tasks.size();
		}
		/**
		 * The check after await catches a cancel that happened while this task was waiting.
		 */
		protected void awaitAll() throws Exception {
			if (cancelled) {
				throw new InterruptedException(MessageStrings.get(""));
			}
			latch.countDown();
			latch.await();
			if (cancelled) {
				throw new InterruptedException(MessageStrings.get(""));
			}
		}
		public void release() {
			latch.countDown();
		}
	}
	
	/**
	 * Converts bytes to a percentage, for example 1048576 of 4194304 gives 25. With a zero total
	 * the previous progress is kept. Progress is set only when the percentage changes.
	 */
	@Override
	public void onProgress(long bytesCompleted, long bytesTotal, String message) {
		final String format = MessageStrings.get("");
		int progress = getProgress();
		message = String.format(format, message, bytesCompleted, bytesTotal);
		if (bytesTotal > 0) {
			progress = (int)(bytesCompleted * 100 / bytesTotal);
		}

		log.debug(String.format(MessageStrings.get(""), progress, message));
		
		if (progress != getProgress()) {
			setProgress(progress, message);
		}
	}	
	

	/**
	 * A failure while flashing is reported through fail and not rethrown.
	 */
	@Override
	protected void executeOnSession(Session s) throws Exception {
		try {
			flashFirmware(s);
		} catch (Exception ex) {
			final String description = String.format(MessageStrings.get(""), ex.getMessage(), getMessage());
			fail(EventLog.EventType.DEVICE_FIRMWARE_UPGRADE_FAILURE, description, ex);
			return;
		}
	}
	
	/**
	 * Output stream that buffers the flash command's response and,
	 * if enabled, updates the task progress from it.
	 */
	private class FirmwareFlashResponseStream extends OutputStream {
		private boolean parseEnabled = false;
		private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		public FirmwareFlashResponseStream(boolean parseEnabled) {
			this.parseEnabled = parseEnabled;
		}
		/**
		 * Each byte is appended and the whole buffer is decoded again. The progress number is
		 * taken from group 1 of the first match at or after the last marker. Any error is only
		 * logged, so the command's output keeps flowing.
		 */
		@Override
		public void write(int c) throws IOException {
			buffer.write(c);
			if (!parseEnabled) return;
			final String postWriteResponse = new String(buffer.toByteArray());
			int curProgress = getProgress();
			try {
				final int idx = postWriteResponse.lastIndexOf(MessageStrings.get(""));
				if (idx > 0) {
					final Matcher m = Pattern.compile(MessageStrings.get("")).matcher(postWriteResponse);
					if (m.find(idx)) {
						curProgress = Integer.parseInt(m.group(1));
						if (curProgress != getProgress()) {
							setProgress(curProgress, postWriteResponse);
							log.info(String.format(MessageStrings.get(""), curProgress, postWriteResponse));
						}
					}
				}
			} catch (Throwable t) {
				log.error(MessageStrings.get(""), t);
			}
		}
	}
	
	private void flashFirmware(final Session s) throws Exception {
		stage = 1;
		setProgress(0, MessageStrings.get(""));
		String filename = MessageStrings.get("") + getSessionId(s) + MessageStrings.get("");
		scpUploadStream(s, new ByteArrayInputStream(firmwareImage), firmwareImage.length, filename, this);
		if (groupContext != null) {
			// Counts tasks that reached awaitAll before this one: with 5 tasks and a latch at 3,
			// this gives 2.
			setProgress(100, String.format(MessageStrings.get(""), groupContext.getTaskCount() - groupContext.latch.getCount()));
			groupContext.awaitAll();
		}
		
		stage = 2;
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		// Integer division: a group of 7 gives a delay of 10 + 3 = 13.
		int delay = 10;
		if (groupContext != null) {
			delay += groupContext.getTaskCount() / 2;
		}
		final String command = MessageStrings.get("") + filename + MessageStrings.get("") + delay;
		int exitStatus = runRemoteCommand(s, command, os, os);
		final String commandOutput = new String(os.toByteArray());
		if (exitStatus > 0) {
			final String description = String.format(MessageStrings.get(""), command, exitStatus, commandOutput);
			fail(EventLog.EventType.DEVICE_FIRMWARE_UPGRADE_FAILURE, description, new Exception(description));
			return;
		}

		// wait time in seconds taken from the command output; at least 60 seconds are waited
		final Pattern p = Pattern.compile(MessageStrings.get(""));
		final Matcher m = p.matcher(commandOutput);
		// Used when the command output holds no wait time.
		int waitTimeS = 300;
		if (m.find()) {
			waitTimeS = Integer.parseInt(m.group(1));
			log.info(String.format(MessageStrings.get(""), waitTimeS));
		}

		setProgress(100, commandOutput);

		// Enforces the 60-second floor: a parsed 45 s becomes 60000 ms, while 120 s stays 120000
		// ms. waitTimeS is then updated to the effective value for the error message.
		int minWaitTime = 60 * 1000;
		final int maxWaitTimeMs = Math.max(waitTimeS * 1000, minWaitTime);
		waitTimeS = maxWaitTimeMs / 1000;
		int connectTimeout = 30 * 1000;
		ConnectAttemptListener connectListener = new ConnectAttemptListener(MessageStrings.get(""), maxWaitTimeMs);
		connectListener.onAttempt(maxWaitTimeMs, maxWaitTimeMs, 1);

		// wait before the first reconnect attempt
		long delayTimer = 0L; 
		// Sleeps 60 s in 2 s steps, which gives 30 listener calls.
		while (delayTimer < minWaitTime) {
			Thread.sleep(2000L);
			connectListener.onAttempt(0, 0, 0);
			delayTimer += 2000L;
		}
		
		// The rest of the wait goes to retries: the default 300 s leaves 240000 ms. If that fails,
		// a second, shorter round is tried before giving up.
		final int retryDelayTimeMs = maxWaitTimeMs - minWaitTime;
		Session postReboot = connectWithRetry(retryDelayTimeMs, connectTimeout, connectListener);
		if (postReboot == null) {
			postReboot = connectWithRetry(connectTimeout, 3000, connectListener);
			if (postReboot == null) {
				String errorMessage = String.format(MessageStrings.get(""), waitTimeS);
				fail(EventLog.EventType.DEVICE_FIRMWARE_UPGRADE_FAILURE, errorMessage, new Exception(errorMessage));
				return;
			}
		}
		postReboot.disconnect();
		
		// Reloads the device in this task's persistence context so that the reset attempt count
		// and the cleared connect time are flushed.
		final Device device = entityManager.find(Device.class, getDevice().getId());
		device.setConnectAttemptCount(0);
		device.setLastConnectTime(null);
		entityManager.flush();
		
		String description = String.format(MessageStrings.get(""), firmwareName);
		reportEvent(EventLog.EventType.DEVICE_FIRMWARE_UPGRADE_SUCCESS, description);
	}


	/**
	 * Firmware image data (binary)
	 */
	private byte[] firmwareImage;

	/**
	 * Shared state of a group firmware upgrade
	 */
	private GroupContext groupContext;
	
	/**
	 * Logger
	 */
	private final LogProvider log = Logging.getLogProvider(SshFirmwareUpgradeTask.class);
	
	private String firmwareName;
	
	/**
	 * 0 before start, 1 while uploading, 2 while flashing and reconnecting; getAttempts reports
	 * it.
	 */
	private int stage = 0;
	
	public void setFirmwareImage(byte[] firmwareImage) {
		this.firmwareImage = firmwareImage;
	}
	public void setGroupContext(GroupContext groupContext) {
		this.groupContext = groupContext;
	}
    @Override
    public int getTotalSteps() {
        return 2;
    }
	public SshFirmwareUpgradeTask(String username, IdentitySource identity) {
		this.username = username;
		this.identity = identity;
	}

	public void setFirmwareName(String firmwareName) {
		this.firmwareName = firmwareName;
	}

	/**
	 * Group tasks block in awaitAll until all have uploaded, so they must run at the same time. A
	 * bounded executor with fewer threads than the group would leave them waiting.
	 */
	@Override
	public ConcurrencyMode getConcurrencyMode() {
		return ConcurrencyMode.UNBOUNDED;
	}

	@Override
	public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append(MessageStrings.get(""), getDevice());
        builder.append(MessageStrings.get(""), getMessage());
        builder.append(MessageStrings.get(""), stage);
        return builder.toString();
	}

	@Override
	public int getAttempts() {
		return stage;
	}
	
	@Override
	public String getLabel() {
		return MessageStrings.get("");
	}

}
