/*
 * Pings a list of devices in the background and stores each reachable device's average latency as
 * a runtime attribute value. pingDevices resolves the target attribute, then hands one PingTask
 * per device to the ping executor. Each task runs the static ping, and a successful result goes as
 * a WriterTask to the separate writer executor, which writes it through the report service. The
 * pingTasks map is shared by all tasks so that a device already being pinged is skipped rather
 * than pinged twice.
 */
package com.alvavia.service.device.archive;

import com.alvavia.mc.device.Device;
import com.alvavia.service.device.Attribute;
import com.alvavia.service.device.DeviceReportService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.task.TaskExecutor;

import unnamed.MessageStrings;

public class PingService {
	private static final Logger LOG = LoggerFactory.getLogger(PingService.class);

	private TaskExecutor pingExecutor;

	private TaskExecutor writerExecutor;

	/**
	 * Maps a device to the task currently pinging it; an entry exists only while that task runs.
	 */
	private ConcurrentMap<Device, PingTask> pingTasks;
	
	/**
	 * Filled lazily in pingDevices; while it stays null, writer tasks drop their results and each
	 * later pingDevices call searches again.
	 */
	private Attribute runtimeAttribute = null;
	
	private DeviceReportService attributeService;

	public PingService(TaskExecutor pingExecutor,
			TaskExecutor writerExecutor, DeviceReportService attributeService) {
		pingTasks = new ConcurrentHashMap<Device, PingTask>();
		this.pingExecutor = pingExecutor;
		this.writerExecutor = writerExecutor;
		this.attributeService = attributeService;
	}

	public void pingDevices(List<Device> devices) {
		// The search repeats on every call until an attribute of the RUNTIME category with the
		// matching name is found; if several match, the last one in the list wins.
		if (runtimeAttribute == null) {
			// Looking for correct base attribute one time
			for (Attribute attr : attributeService
					.getAttributesByCategory(Attribute.DeviceAttributeCategory.RUNTIME)) {
				if ("".equals(attr.getName())) {
					runtimeAttribute = attr;
				}
			}
		}
		for (Device device : devices) {
			pingExecutor.execute(new PingTask(device));
		}
	}

	/**
	 * Runs a ping command as a child process and parses its output; the command template and
	 * pattern depend on a system property check. The template is split on whitespace before each
	 * token is formatted with the address as argument {0}, so the address goes inside tokens and
	 * can never add extra arguments.
	 */
	public static PingResult ping(String address) throws IOException {
		String system = MessageStrings.get("");
		String regex = MessageStrings
				.get("");
		if (System.getProperty(MessageStrings.get(""), "")
				.toLowerCase()
				.contains(MessageStrings.get(""))) {
			system = MessageStrings.get("");
			regex = MessageStrings
					.get("");
		}

		// Validation runs before any process is started, so a rejected address throws IOException
		// without executing anything.
		checkAddress(address);
		StringTokenizer tokens = new StringTokenizer(system);
		String[] cmdarray = new String[tokens.countTokens()];
		for (int i = 0; tokens.hasMoreTokens(); i++) {
			cmdarray[i] = MessageFormat.format(tokens.nextToken(), address);
		}
		Process p = Runtime.getRuntime().exec(cmdarray);
		InputStream in = p.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));

		// Output lines are joined without separators, so the pattern is matched against one
		// continuous string.
		String line = reader.readLine();
		StringBuilder result = new StringBuilder();
		while (line != null) {
			result.append(line);
			line = reader.readLine();
		}
		// Streams are closed and the process destroyed only after standard output reaches end of
		// stream.
		reader.close();
		p.getErrorStream().close();
		p.getOutputStream().close();
		p.destroy();

		PingResult ret = new PingResult();
		Pattern pattern = Pattern.compile(regex);
		Matcher m = pattern.matcher(result);

		// Groups 1 to 3 of the first match are read as packets transmitted, packets received and
		// average latency; with no match the result keeps zero counts and success false.
		if (m.find()) {
			ret.success = true;
			ret.transmitted = Integer.parseInt(m.group(1));
			ret.received = Integer.parseInt(m.group(2));
			ret.averageLatency = Integer.parseInt(m.group(3));

			LOG.info(MessageStrings
					.get(""),
					address, ret.transmitted, ret.received, ret.averageLatency);
		} else {
			ret.success = false;
			LOG.info(MessageStrings
					.get(""),
					address);
		}
		return ret;
	}

	private static void checkAddress(String address) throws IOException {
		if (address == null || address.isEmpty() || address.startsWith("-")) {
			throw new IOException("Invalid address: " + address);
		}
		for (int i = 0; i < address.length(); i++) {
			char c = address.charAt(i);
			if (!Character.isLetterOrDigit(c) && ".:-_%".indexOf(c) < 0) {
				throw new IOException("Invalid address: " + address);
			}
		}
	}

	private class PingTask implements Runnable {
		final Device device;

		public PingTask(final Device device) {
			this.device = device;
		}

		@Override
		public void run() {
			// putIfAbsent acts as the per-device guard: if another task already holds this device,
			// this run only logs and returns.
			Object object = pingTasks.putIfAbsent(device, this);
			if (object != null && object != this) {
				LOG.info(
						MessageStrings
								.get(""),
						device);
				return;
			}

			try {
				PingResult pingResult = ping(device.getIpaddr());
				
				// Only successful pings are written, and the latency is handed to the writer
				// executor so the ping thread does not wait for the store.
				if (pingResult.success) {
					WriterTask task = new WriterTask(new Date(), device, (long) pingResult.averageLatency);
					writerExecutor.execute(task);
				} else {
					LOG.error(MessageStrings
							.get(""),
							device);
				}
			} catch (IOException ex) {
				LOG.error(
						MessageStrings
								.get(""),
						ex);
			} finally {
				// Being in finally, this runs after success, failure or IOException, so the device
				// can be pinged again whatever the outcome; the two-argument form removes the
				// entry only if it still maps to this task.
				pingTasks.remove(device, this);
			}
		}
	}

	private class WriterTask implements Runnable {

		final Date time;
		final Device device;
		final long latency;

		private WriterTask(Date time, Device device, Long latency) {
			this.time = time;
			this.device = device;
			this.latency = latency;
		}

		@Override
		public void run() {
			// Writes the latency as a BigDecimal value of the runtime attribute; any Throwable
			// from the service is logged with the device instead of reaching the executor.
			if (runtimeAttribute != null) {
				try {
					attributeService.setAttributeValue(device, runtimeAttribute,
					new BigDecimal(latency));
				} catch (Throwable t) {
					LOG.error(
							MessageStrings
									.get("") + device,
							t);
				}
			}
		}
	}

	/**
	 * Result of a ping command.
	 */
	public static class PingResult {
		public int transmitted;
		public int received;
		public boolean success;
		public int averageLatency;
	}
}
