/*
 * Drives a device through an optional firmware upload and a reboot over its web interface, then
 * hands control back to the device connection. performOperation is the entry point. With firmware
 * info it builds a client through createHttpClient, restarts devices older than 3.3 with
 * waitForRestart, and then runs uploadFirmware, which posts the image, verifies it, records the
 * version and polls until the device answers. After that it opens and closes an SSH session, falls
 * back to requestReboot over HTTP if that fails, and ends with connection.run(). baseUrl is shared
 * state: the constructor sets it, createHttpClient may replace it, and every later request reads
 * it.
 */
package com.alvavia.service.device.firmware;

import com.jcraft.jsch.Session;
import com.alvavia.mc.FirmwareFileInfo;
import com.alvavia.mc.device.Device;
import com.alvavia.service.device.DeviceFeatures;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.a.a.a.a.a.b;
import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;

public class FirmwareUpgradeTask extends DeviceOperationJob {

	private static final LogProvider LOG = Logging.getLogProvider(FirmwareUpgradeTask.class);

	/**
	 * Starts at 2, one for the reboot and one for the final connection run. performOperation adds
	 * one for an upload and one more for the restart on versions below 3.3, giving 2, 3 or 4.
	 */
	private int totalSteps = 2;
	/**
	 * Advanced just before each step begins and returned by getAttempts. After a full run it
	 * equals totalSteps.
	 */
	private int stepIndex = 0;

	/**
	 * Supplies credentials, system settings, SSH sessions and the closing run().
	 */
	private DeviceConnection connection;

	private FirmwareFileInfo firmwareInfo;

	/**
	 * Root of every request URL. Requests built after createHttpClient use the redirect target if
	 * one was taken.
	 */
	private String baseUrl;

	@Override
	public int getTotalSteps() {
		return totalSteps;
	}

	// polls the url until it answers (and the markers match); fails when the wait time runs out
	private void pollUrl(HttpClient client, String url,
			int connectionTimeout, int maxRetries,
			String marker, String negativeMarker) throws Exception {

		long startTime = System.currentTimeMillis();
		// The window is connectionTimeout times maxRetries, multiplied as int before widening. For
		// example, 6000 ms × 20 gives 120000 ms in waitForRestart, and 10000 ms × 120 gives
		// 1200000 ms after an upload.
		long maxWaitTime = connectionTimeout * maxRetries;

		while (System.currentTimeMillis() - startTime < maxWaitTime) {

			// Share of the window used, floored at 1. For example, 30000 ms into a 120000 ms
			// window reports 25.
			int percentComplete = (int) (100 * (System.currentTimeMillis() - startTime)/maxWaitTime);
			setProgress(Math.max(1, percentComplete), getMessage());

			try {

				GetMethod get = new GetMethod(url);
				// The timeout and the retry handler, which allows maxRetries retries including
				// requests already sent, are set on the shared client, so they stay in effect for
				// its later requests.
				client.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);
				DefaultHttpMethodRetryHandler retryHandler =
					new DefaultHttpMethodRetryHandler(maxRetries, true);
				client.getParams().setParameter(unnamed.a.a(""), retryHandler);
				int statusCode = client.executeMethod(get);
				// A plain Exception is not caught by the IOException handler below, so a non-200
				// reply ends polling at once instead of retrying.
				if (statusCode != HttpStatus.SC_OK) {
					throw new Exception(String.format(unnamed.a.a(""), HttpStatus.getStatusText(statusCode), url));
				}
				// A page containing negativeMarker still shows the state being waited out, so the
				// loop sends another request straight away without pausing.
				if (negativeMarker != null) {
					String contents = get.getResponseBodyAsString();
					if (contents.indexOf(negativeMarker) >=0) {
						continue;
					}
				}
				// A 200 reply without marker fails immediately. With both markers null, any 200
				// reply returns.
				if (marker != null) {
					String contents = get.getResponseBodyAsString();
					if (contents.indexOf(marker) < 0) {
						throw new Exception(String.format(unnamed.a.a(""), marker, contents));
					}
				}
				return;

			} catch (IOException e) {
				long now = System.currentTimeMillis();
				// I/O failures are retried until the window is spent, and then the last one is
				// rethrown.
				if ((now - startTime) > maxWaitTime) {
					throw e;
				}

				// timeouts are expected while the device is down, just retry
				if (!(e instanceof ConnectTimeoutException ||
						e instanceof SocketTimeoutException)) {
					LOG.warn(String.format(unnamed.a.a(""), maxWaitTime, e.getMessage()), e);
				}

			}
		}
		// Reached when the window closes while negativeMarker keeps matching or while I/O failures
		// are being swallowed.
		throw new Exception(String.format("%s did not answer as expected within %d ms", url, maxWaitTime));
	}

	/**
	 * Builds the client for every device request and may rewrite baseUrl. Credentials are first
	 * scoped to the device IP and the default HTTP port.
	 */
	private HttpClient createHttpClient() {

		HttpClient client = new HttpClient();
		client.getState().setCredentials(new AuthScope(getDevice().getIpaddr(),
				connection.systemSettings.getDefaultDeviceHttpPort(), null), new UsernamePasswordCredentials(connection.username, connection.password));

		try {

			if (this.baseUrl.startsWith(unnamed.a.a(""))) {
				ProtocolSocketFactory sf = new b();

				Protocol https = new Protocol(unnamed.a.a(""), sf,
						connection.systemSettings.getDefaultDeviceHttpPort());
				// Protocol.registerProtocol changes the static registry of Commons HttpClient, so
				// the registration applies to every client in the JVM.
				Protocol.registerProtocol(unnamed.a.a(""), https);
			}

			// use the get to obtain redirected url

			GetMethod get = new GetMethod(this.baseUrl);
			// Redirects are read by hand so that a 301 can replace baseUrl. A followed redirect
			// would leave baseUrl unchanged.
			get.setFollowRedirects(false);
			client.executeMethod(get);

			if (get.getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY) {
				Header location = get.getResponseHeader(unnamed.a.a(""));
				if (location == null) {
					LOG.error(unnamed.a.a("") + get.getStatusCode() + unnamed.a.a(""));
				}

				String redirectUrl = location.getValue();
				URL url = new URL(redirectUrl);
				if (url.getProtocol().equals(unnamed.a.a(""))) {
					LOG.debug(unnamed.a.a("") + redirectUrl + unnamed.a.a(""));
					this.baseUrl = redirectUrl;

					ProtocolSocketFactory sf = new b();

					// A URL without an explicit port reports -1, so 443 is used. Credentials are
					// added again for that port because the first scope covers only the default
					// device port.
					int port = url.getPort() != -1 ? url.getPort() : 443;
					Protocol https = new Protocol(unnamed.a.a(""), sf, port);
					Protocol.registerProtocol(unnamed.a.a(""), https);

					AuthScope authScope = new AuthScope(getDevice().getIpaddr(),
							port, null);
					client.getState().setCredentials(authScope, new UsernamePasswordCredentials(connection.username, connection.password));
				}
			}

			return client;

		} catch (Exception e) {
			// Any failure here, including the probing GET, becomes an unchecked exception that
			// names baseUrl.
			throw new RuntimeException(unnamed.a.a("") + baseUrl + unnamed.a.a(""), e);
		}
	}

	/**
	 * Posts a three-field form whose last field is delay, and a non-200 reply raises IOException
	 * carrying the body. It then sends a GET whose status is only logged. Finally it opens an SSH
	 * session through connectWithRetry and closes it; an interruption there is logged, not
	 * rethrown.
	 */
	public void requestReboot(HttpClient client, int delay) throws IOException {
		PostMethod post = new PostMethod(this.baseUrl + unnamed.a.a(""));
		Part[] parts = { new StringPart(unnamed.a.a(""), unnamed.a.a("")),
				new StringPart(unnamed.a.a(""), unnamed.a.a("")),
				new StringPart(unnamed.a.a(""), String.valueOf(delay))
		};

		post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));

		client.executeMethod(post);
		String output = post.getResponseBodyAsString();
		if (post.getStatusCode() != HttpStatus.SC_OK) {
			throw new IOException(unnamed.a.a("") + output);
		}

		GetMethod get = new GetMethod(this.baseUrl + unnamed.a.a(""));
		client.executeMethod(get);
		LOG.info(get.getURI() + unnamed.a.a("") + get.getStatusCode());

		Session session;
		try {
			session = connection.connectWithRetry(15000L, 3000, null);
			if (session != null) {
				session.disconnect();
			}
		}
		catch(InterruptedException e) {
			LOG.error(unnamed.a.a(""));
		}
	}

	public FirmwareUpgradeTask(DeviceConnection conn, FirmwareFileInfo info) {
		this.connection = conn;
		this.firmwareInfo = info;
		this.entityManager = conn.entityManager;
		this.systemSettings = conn.systemSettings;
		this.setDevice(conn.getDevice());

		// The scheme is one of two strings chosen by isDeviceWebUiUsesHttps, followed by the
		// device IP and the default port.
		this.baseUrl = (conn.systemSettings.isDeviceWebUiUsesHttps()  ?
				unnamed.a.a("") : unnamed.a.a("")) + unnamed.a.a("") +
				conn.getDevice().getIpaddr() + unnamed.a.a("") + conn.systemSettings.getDefaultDeviceHttpPort();
	}

	@Override
	protected void performOperation() throws Exception {

		HttpClient client = null;

		// With null firmware info the job only reboots and runs the connection, and totalSteps
		// stays 2.
		if (firmwareInfo != null) {

			if (firmwareInfo.getVersion() == null) {
				throw new IllegalArgumentException(unnamed.a.a(""));
			}

			totalSteps += 1;

			client = createHttpClient();

			DeviceFeatures df = DeviceFeatures.fromVersion(getDevice().getVersion());
			int major = df.getMajor();
			int minor = df.getMinor();

			// Versions below 3.3, such as 3.2 or 2.9, get a restart before the upload and one
			// extra step. Version 3.3 and later go straight to the upload.
			if ((major < 3) || (major == 3 && minor < 3)) {
				totalSteps += 1;
				stepIndex += 1;
				waitForRestart(client);
			}

			if (firmwareInfo.getId() != null) {
				// Info with an id is replaced by the entity that the entity manager returns for
				// that id. Info without an id is used as passed.
				firmwareInfo = entityManager.find(FirmwareFileInfo.class, firmwareInfo.getId());
			}

			stepIndex += 1;
			uploadFirmware(client, firmwareInfo,
					connection.username, connection.password);
		}

		stepIndex += 1;

		// Any exception from opening the SSH session switches to the HTTP reboot. The client is
		// created here only when no upload ran.
		try {
			// first try to soft reboot using ssh
			setProgress(getProgress(), unnamed.a.a(""));
			Session session = connection.openSession();
			session.disconnect();
			LOG.info(unnamed.a.a("") + getDevice());
		}
		catch (Exception e) {
			// fallback to http reboot
			if (client == null) {
				// get a fresh client
				client = createHttpClient();
			}
			setProgress(getProgress(), unnamed.a.a(""));
			requestReboot(client, connection.getRebootDelay());
		}

		setProgress(1, unnamed.a.a(""));

		// The last step is connection.run(), which begins after progress has been reset to 1.
		stepIndex += 1;

		connection.run();

	}

	/**
	 * Posts a one-field form and fails with IOException on a non-200 reply. It then waits 10 s and
	 * polls baseUrl without markers, so the first 200 within 120000 ms ends the wait.
	 */
	public void waitForRestart(HttpClient client) throws Exception {
		// reboot

		PostMethod post = new PostMethod(this.baseUrl + unnamed.a.a(""));
		Part[] parts = {
				new StringPart( unnamed.a.a(""), unnamed.a.a("") )
		};

		post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));

		client.executeMethod(post);
		String output = post.getResponseBodyAsString();
		if (post.getStatusCode() != HttpStatus.SC_OK) {
			throw new IOException(unnamed.a.a("") + output);
		}

		Thread.sleep(10000L);

		int maxRetries = 20;
		int connectTimeout = 6000;

		setProgress(1, unnamed.a.a(""));
		pollUrl(client, this.baseUrl, connectTimeout, maxRetries, null, null);

	}

	@Override
	public int getAttempts() {
		return stepIndex;
	}

	@Override
	public String getLabel() {
		return this.getClass().getName();
	}

	/**
	 * Sends the image, checks that the reply names the new version, and sends an empty
	 * verification form. It then stores the version on the device entity and polls a status page
	 * until it shows the new version.
	 */
	public void uploadFirmware(HttpClient client,
							   FirmwareFileInfo fwInfo,
							   String user,
							   String password) throws Exception {

		byte[] data = fwInfo.getFirmwareFile().getData();

		PostMethod post = null;

		try {
			// use the post to update firmware
			post = new PostMethod(this.baseUrl + unnamed.a.a(""));
			post.getParams().setBooleanParameter(unnamed.a.a(""), true);

			ByteArrayPartSource partSource =
				new ByteArrayPartSource(unnamed.a.a(""), data);

			Part[] parts = {
					new StringPart(unnamed.a.a(""), unnamed.a.a("")),
					new StringPart(unnamed.a.a(""), fwInfo.getFileName()),
					new FilePart(unnamed.a.a(""), partSource)
			};

			// versions before 3 get only the file part

			DeviceFeatures df = DeviceFeatures.fromVersion(getDevice().getVersion());
			int major = df.getMajor();
			// Devices with a major version below 3 get a form holding only the file part, with
			// both string fields dropped.
			if (major < 3) {
				parts = new Part[] {
						new FilePart(unnamed.a.a(""), partSource)
				};
			}

			post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));

			// Firmware is uploaded and validated here
			// need to extend the connection timeout for this
			client.getHttpConnectionManager().getParams().setConnectionTimeout(1000 * 30);
			setProgress(1, unnamed.a.a(""));
			int statusCode = client.executeMethod(post);
			if (post.getStatusCode() != HttpStatus.SC_OK) {
				throw new Exception(String.format(unnamed.a.a(""), HttpStatus.getStatusText(statusCode)));
			}
			String response = post.getResponseBodyAsString();

			String expected = fwInfo.getVersion();
			// The upload counts as accepted only with a 200 status and a body that contains the
			// expected version string.
			if (response.indexOf(expected) < 0) {
				throw new Exception(String.format(unnamed.a.a(""), expected, response));
			}
			LOG.debug(unnamed.a.a("") + response);
		}
		catch (IOException e) {
			// rethrow with a message
			throw new Exception(String.format(unnamed.a.a(""), e.getMessage()), e);
		}
		finally {
			if (post != null) {
				// Released in every outcome so that the client's connection manager can reuse the
				// connection.
				post.releaseConnection();
			}
			post = null;
			Runtime runtime = Runtime.getRuntime();
			runtime.gc();
		}

		// next we send a final verification

		PostMethod verifyPost = new PostMethod(this.baseUrl + unnamed.a.a(""));

		Part[] verifyParts = new Part[0];

		verifyPost.setRequestEntity(new MultipartRequestEntity(verifyParts, verifyPost.getParams()));
		// The verification request has zero retries and no resend. The setting is on the shared
		// client, so it replaces whatever handler was there until pollUrl installs its own.
		client.getParams().setParameter(unnamed.a.a(""), new DefaultHttpMethodRetryHandler(0, false));

		try {
			setProgress(2, unnamed.a.a(""));
			LOG.debug(verifyPost + unnamed.a.a(""));
			client.executeMethod(verifyPost);
			String output = verifyPost.getResponseBodyAsString();
			String expected = unnamed.a.a("");
			if (output.indexOf(expected) < 0) {
				throw new Exception(String.format(unnamed.a.a(""), expected, output));
			}
			LOG.debug(verifyPost.getURI() + unnamed.a.a("") + output);

		}
		catch (IOException e) {
			throw new Exception(String.format(unnamed.a.a(""), e.getMessage()), e);
		}

		// The status is checked after the body, so a wrong body is reported before a non-200
		// status.
		if (verifyPost.getStatusCode() != HttpStatus.SC_OK) {
			throw new Exception(String.format(unnamed.a.a(""), verifyPost.getStatusCode()));
		}

		Device managedRouter = entityManager.find(Device.class, getDevice().getId());
		// The version is written on the entity found through the entity manager, not on the device
		// object held by the job.
		managedRouter.setVersion(fwInfo.getVersion());

		setProgress(1, unnamed.a.a(""));

		Thread.sleep(10000L);

		// Drops the first character of the version, so "v2.1" gives "2.1". Pages containing
		// getDevice().getVersion() keep the poll going for up to 1200000 ms.
		String marker = fwInfo.getVersion().substring(1);
		String statusUrl = this.baseUrl + unnamed.a.a("");

		int connectTimeout = 10000;
		int maxRetries = 120;

		this.pollUrl(client, statusUrl, connectTimeout, maxRetries, marker, getDevice().getVersion());
	}

}
