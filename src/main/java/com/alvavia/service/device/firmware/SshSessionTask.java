/*
 * Runs a device job over SSH using JSch: performOperation opens a session from the task's
 * username, password or key identity, checks the remote device's hardware address, then hands the
 * session to the subclass's executeOnSession and disconnects it afterwards. Static helpers open
 * sessions, run remote commands by polling an exec channel until it closes, and upload files with
 * an SCP-style acknowledge exchange over an exec channel. connectWithRetry keeps probing the
 * device's SSH port until a session opens or a wall-clock budget runs out, reporting each attempt
 * to a callback. The device, its SSH port and progress reporting come from DeviceOperationJob.
 */
package com.alvavia.service.device.firmware;

import com.veltavo.util.BinaryUtils;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;
import com.alvavia.mc.EventLog;
import com.alvavia.mc.device.Device;
import com.alvavia.service.ServiceRegistry;
import com.alvavia.service.device.heartbeat.HeartbeatMessageParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;

import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;

import unnamed.MessageStrings;

/**
 * Subclasses supply executeOnSession and set username together with either password or identity
 * before performOperation runs.
 */
public abstract class SshSessionTask extends DeviceOperationJob {
	/**
	 * Receives the cumulative bytes written so far, the declared total, and the destination name
	 * after each buffer is sent.
	 */
	public static interface ScpProgressCallback {
		public void onProgress(long bytesCompleted, long bytesTotal, String message);
	}
	/**
	 * Called before each connection attempt with the remaining budget, the original budget and the
	 * number of failed attempts so far.
	 */
	public static interface ConnectAttemptCallback {
		public void onAttempt(long timeoutMillis, long initialTimeoutMillis, int attempt);
	}
	/**
	 * Maps the time elapsed since its own construction to a percentage of the timeout it was
	 * given, ignoring the values passed to onAttempt; 15000 ms into a 60000 ms budget gives
	 * 100*15000/60000 = 25.
	 */
	protected class ConnectAttemptListener implements ConnectAttemptCallback {
		final long timeoutMillis, startTime;
		final String label;
		public ConnectAttemptListener(final String label, final long timeoutMillis) {
			this.startTime = System.currentTimeMillis();
			this.label = label;
			this.timeoutMillis = timeoutMillis;
		}		
		@Override
		public void onAttempt(long timeoutMillis, long initialTimeoutMillis, int attempt) {
			final int progress = (int)(100 * (System.currentTimeMillis() - startTime) / this.timeoutMillis);
			setProgress(progress, label);
		}
	}
	
	/**
	 * When password is null, openSshSession authenticates with identity instead; username is
	 * required in both cases.
	 */
	protected String password = null, username;
	private static LogProvider log = Logging.getLogProvider(SshSessionTask.class);
	/**
	 * Holds raw key bytes for public-key login; the constructor takes the private key first, then
	 * the public key.
	 */
	public static class IdentitySource {
		final byte[] publicKey, privateKey;
		public IdentitySource(byte[] privateKey, byte[] publicKey) {
			this.privateKey = privateKey;
			this.publicKey = publicKey;
		}		
	}
	protected IdentitySource identity;
	
	protected static final String EMPTY_STRING = "";
	
	/**
	 * Stores the CRC32 checksum of the public key, written in decimal, in the session
	 * configuration; does nothing if any argument is null.
	 */
	private static void applyIdentityConfig(final JSch jsch, final Session s, final IdentitySource identity) {
		if (jsch == null || s == null || identity == null) {
			return;
		}
		
		final CRC32 crc;
		(crc = new CRC32()).update(identity.publicKey);
	
		final long pubKeyId = crc.getValue();
		s.setConfig(EMPTY_STRING, EMPTY_STRING + pubKeyId);
	}

	/**
	 * Upload a stream to an SCP-enabled device
	 * @param s
	 * Ssh Session
	 * @param is
	 * Stream to upload
	 * @param fileLength
	 * Size of file in bytes
	 * @param destFileName
	 * Destination file name on the device
	 * @param cb
	 * Progress callback
	 * @throws IOException
	 */
	public static void scpUploadStream(final Session s, InputStream is, final long fileLength, 
			final String destFileName, ScpProgressCallback cb) throws IOException {	
		// The exchange is strictly sequential: each step waits for a zero acknowledgement byte
		// before the next, and any other answer aborts the upload.
		ChannelExec c = null;
		try {
			final String cmd = MessageStrings.get("") + destFileName;
			c = (ChannelExec) s.openChannel(MessageStrings.get(""));
			c.setCommand(cmd);
			final OutputStream os = c.getOutputStream();
			final InputStream channelIn = c.getInputStream();
			c.connect();
			int ack = readScpAck(channelIn);
			if (ack != 0) {
				throw new IOException(MessageStrings.get("") + cmd);
			}
	
			// send the file header
			final String header = MessageStrings.get("") + fileLength + MessageStrings.get("") + MessageStrings.get("") + MessageStrings.get("");
			// The header carries fileLength, so the stream is expected to deliver that many bytes
			// for the remote side to accept the upload.
			os.write(header.getBytes());
			os.flush();
			ack = readScpAck(channelIn);
			if (ack != 0) {
				throw new IOException(MessageStrings.get("") + header);
			}
	
			long progress = 0;
			    
			// send the file content
			final byte[] buf = new byte[1024];
			// Progress is reported after every buffer of up to 1024 bytes, so a 2500-byte stream
			// gives callbacks at 1024, 2048 and 2500.
			for (int bytesRead;(bytesRead = is.read(buf, 0, buf.length)) > 0;) {
				os.write(buf, 0, bytesRead);
				progress += bytesRead;
				if (cb != null) {
					cb.onProgress(progress, fileLength, destFileName);
				}
			}
			// Setting is to null keeps the finally block from closing the stream a second time.
			is.close();
			is = null;
	
			// send '\0'
			buf[0] = 0; os.write(buf, 0, 1); os.flush();
			// If the final acknowledgement is not zero, everything left on the channel is read to
			// end of stream and put into the exception message.
			ack = readScpAck(channelIn);
			if (ack != 0) {
				final StringBuffer errMessage = new StringBuffer();
				int ch;
				do {
					if ((ch = channelIn.read()) != -1) {
						errMessage.append((char)ch);
					}
				} while (ch != -1);
				throw new IOException(String.format(MessageStrings.get(""), ack, errMessage.toString()));
			}
			os.close();
			c.disconnect();
		} catch(Exception e) {
			// Every failure, including the IOExceptions thrown above for bad acknowledgements, is
			// rethrown as a new IOException that keeps the original as its cause.
			throw new IOException(MessageStrings.get("") + e.getMessage(), e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception ignore) {}
			// The channel is disconnected on both the success and the failure path.
			if (c != null) {
				c.disconnect();
			}
		}
	}

	/**
	 * The declared length is the array length, so the whole array is uploaded.
	 */
	public static void scpUploadBytes(final Session s, final byte[] buf, final String destFileName, ScpProgressCallback cb) throws IOException {
		SshSessionTask.scpUploadStream(s, new ByteArrayInputStream(buf), buf.length, destFileName, cb);
	}
	
	/**
	 * Returns 0 for success, -1 at end of stream, and any other byte except 1 and 2 unchanged for
	 * the caller to reject; 1 or 2 means the remote side sent an error line, which is read up to a
	 * newline or end of stream and thrown.
	 */
	private static int readScpAck(final InputStream is) throws IOException {
		final int ack = is.read();
		if (ack == 0) {
			return ack;
		}
		if (ack == -1) {  // EOF
			return ack;
		}
		if (ack != 1 && ack != 2) {
			return ack;
		}
		
		final StringBuffer sb = new StringBuffer(); 
		int c;
		do {
			c = is.read();
			sb.append((char)c); 
		} while (c != (int)'\n' && c != -1);
		throw new IOException(String.format(MessageStrings.get(""), ack, sb.toString()));
	}
	
	/**
	 * Supplies no password or passphrase and answers every yes/no prompt with true, so login
	 * relies only on what is set on the session and the JSch identity.
	 */
	private static class MyUserInfo implements UserInfo {
		public String getPassphrase() { return null; }
		public String getPassword() { return null; }
		public boolean promptPassphrase(String message) { return false; }
		public boolean promptPassword(String message) { return false; }
		public boolean promptYesNo(String message) { return true; }
		public void showMessage(String message) { System.out.println(message); }
	}
	
	/**
	 * Opens a new ssh session. If password is provided, authentication will be based on
	 * password. Otherwise, authentication will be based on public/private key
	 * @param host
	 * Hostname or dotted ipv4/ipv6 address
	 * @param port
	 * TCP Port of SSHd
	 * @param user
	 * SSHd Username
	 * @param password
	 * SSHd Password (can be null for key-based credentials)
	 * @throws Exception
	 */
	public static Session openSshSession(final String host, final int port, final String user, final String password,
			final IdentitySource identitySource) throws Exception {
		// A user is required, and at least one of password or identity must be given.
		if (user == null) {
			throw new IllegalArgumentException(MessageStrings.get(""));
		}
		if (password == null && identitySource == null) {
			throw new IllegalArgumentException(MessageStrings.get(""));
		}
		final JSch jsch = new JSch();
		final String authenticationMethod = (password != null) ? MessageStrings.get("") : MessageStrings.get("");
		
		log.info(String.format(MessageStrings.get(""), user, host, port, authenticationMethod));
		if (password == null && identitySource != null) {
			// The private key is passed to JSch as a copy, so the IdentitySource keeps its own
			// array.
			final byte[] prvKey = Arrays.copyOf(identitySource.privateKey, identitySource.privateKey.length);
			jsch.addIdentity(MessageStrings.get(""), prvKey, identitySource.publicKey, null);
		}
		
		final Session s = jsch.getSession(user, host, port);
		// Sets a 30-second socket timeout and allows at most 2 unanswered keep-alive messages.
		s.setTimeout(30 * 1000);
		s.setServerAliveCountMax(2);
		s.setPassword(password);
		applyIdentityConfig(jsch, s, identitySource);
		
		s.setUserInfo(new MyUserInfo());
		// connect blocks until the handshake and authentication finish and throws if either fails.
		s.connect();
		return s;
	}
	
	/**
	 * Falls back to 16 random bytes rendered as 32 hex characters when there is no session or its
	 * configuration holds no non-empty value, so the result is never null or empty.
	 */
	protected String getSessionId(final Session s) {
		String id = null;
		if (s != null) {
			id = s.getConfig("");
		}
		if (id == null || id.length() == 0) {
			final byte[] nonce = new byte[16];
			new Random().nextBytes(nonce);
			id = BinaryUtils.bytesToHex(nonce);
		}
		return id;
	}
	
	/**
	 * Executes an operation over an authenticated ssh session
	 * @param s
	 * Invoked with a valid, authenticated session bound to the task's device
	 * @throws Exception
	 */
	protected abstract void executeOnSession(final Session s) throws Exception;
	
	/**
	 * Connects to the task device's address and port with the task's current credentials.
	 */
	protected Session openSession() throws Exception {
		return openSshSession(getDevice().getIpaddr(), getSshPort(), username, password, identity);
	}
	
	/**
	 * Execute a command on an existing jsch ssh session
	 * @param s
	 * @param command
	 * @return
	 * exit status
	 * @throws Exception
	 */
	protected int runRemoteCommand(final Session s, final String command, OutputStream os, OutputStream es) throws Exception {
		// Resets progress to 0 with a message naming the command before the blocking call.
		setProgress(0, String.format(MessageStrings.get(""), command));
		return execCommand(s, command, os, es);
	}
	
	/**
	 * Only failures raised while opening the session are reported through fail as a connection
	 * failure; once a session exists, errors from verifyDevice or executeOnSession propagate
	 * unchanged.
	 */
	@Override
	public final void performOperation() throws Exception {
		Session s = null;
		try {
			s = openSession();
			verifyDevice(s);
			super.setProgress(100, MessageStrings.get(""));
			executeOnSession(s);
		} catch (Exception ex) {
			if (s != null) {
				throw ex;
			}
			
			String errMessage = String.format(MessageStrings.get(""), 
					getDevice().getIpaddr(), 
					getSshPort(), 
					ex.getMessage()
			);
			
			// When the cause is a ConnectException, its message replaces the formatted one.
			if (ex.getCause() instanceof ConnectException) {
				// use the cause's message for connection errors
				errMessage = MessageStrings.get("") + ex.getCause().getMessage();
			}
			
			fail(EventLog.EventType.DEVICE_CONNECT_FAILURE, errMessage, ex);
		} finally {
			// Disconnect errors are logged, not thrown, so they cannot replace the operation's own
			// outcome.
			try {
				if (s != null) {
					s.disconnect();
				}
			} catch (Throwable t) {
				log.error(MessageStrings.get(""), t);
			}
		}
	}
	
	/**
	 * Returns null when the budget runs out before a session opens.
	 */
	protected Session connectWithRetry(long timeoutMillis, final int retryDelayMillis,
			final ConnectAttemptCallback cb) throws InterruptedException {
		Session s = null;
		int attempt = 0;
		final long initialTimeout = timeoutMillis, startTime = System.currentTimeMillis();
		for (;s == null && timeoutMillis > 0;) {
			if (cb != null) {
				cb.onAttempt(timeoutMillis, initialTimeout, attempt);
			}
			
			final InetSocketAddress isa = new InetSocketAddress(getDevice().getIpaddr(), getSshPort());
			final long attemptStartTime = System.currentTimeMillis();
			
			try {
				// A plain TCP connect, with retryDelayMillis as its timeout, checks that the port
				// is open before the heavier SSH handshake is tried.
				final Socket socket = new Socket();
				socket.connect(isa, retryDelayMillis);
				if (socket.isConnected()) {
					socket.close();
					s = openSshSession(getDevice().getIpaddr(), getSshPort(), username, password, identity);
				}
			} catch (Exception ignore) {
				log.error(EMPTY_STRING, ignore);
				// After a failure the loop sleeps for as long as the attempt took, but at least
				// one second; an attempt that failed after 300 ms is followed by a 1000 ms sleep.
				// With retryDelayMillis of 0 there is no sleep.
				if (retryDelayMillis > 0) {
					Thread.sleep(Math.max((System.currentTimeMillis() - attemptStartTime), 1000));
				}
				// attempt counts failures only, so the callback sees 0 on the first try.
				attempt += 1;
			}
			// The remaining time is recomputed from the start time rather than decremented, and
			// clamped at 0 so the loop ends; with a 60000 ms budget and 25000 ms elapsed it
			// becomes 35000.
			timeoutMillis = Math.max(startTime + initialTimeout - System.currentTimeMillis(), 0);
			log.info(String.format(MessageStrings.get(""), getDevice(), timeoutMillis / 1000));
		}
		return s;
	}
	
	/**
	 * Stdout and stderr of the command share one buffer, which serves both as error detail and as
	 * input to the device-id parser.
	 */
	protected void verifyDevice(final Session s) throws Exception {
		final String command = MessageStrings.get("");
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		int exitStatus = runRemoteCommand(s, command, baos, baos);
		// Only a positive exit status counts as failure.
		if (exitStatus > 0) {
			throw new Exception(String.format(MessageStrings.get(""),
					command, exitStatus, new String(baos.toByteArray()))
			);
		}
		
		final HeartbeatMessageParser parser = new HeartbeatMessageParser();
		final String hwaddr = parser.parseDeviceId(baos.toByteArray());
		if (!hwaddr.equals(getDevice().getHwaddr())) {
			Device knownDevice;
			// If another known device has the reported address, the task switches to it and copies
			// over the current IP and port, unless that device is already managed.
			if ((knownDevice = Device.findDeviceByHwaddrOrNull(entityManager, hwaddr)) != null) {
				if (knownDevice.getMcStatus().isManaged()) {
					throw new IllegalArgumentException(String.format(MessageStrings.get(""), 
						knownDevice.getHwaddr(), knownDevice.getHostname()));
				}
				knownDevice.setIpaddr(getDevice().getIpaddr());
				knownDevice.setSshPort(getDevice().getSshPort());
				setDevice(knownDevice);
			} else {
				// An unknown address is accepted only when the current device is not managed; the
				// device is reloaded by id, the discovery is logged with old and new addresses,
				// and only then is its hardware address overwritten.
				if (getDevice().getMcStatus().isManaged()) {
				    throw new IllegalArgumentException(String.format(
				            MessageStrings.get(""), hwaddr));
				}
				final Device unmanagedDevice = Device.findDeviceById(entityManager, getDevice().getId());
				String description = String.format(MessageStrings.get(""), unmanagedDevice.getHwaddr(), hwaddr);
				ServiceRegistry.getEventLogService().recordEvent(EventLog.EventType.DEVICE_DISCOVERED, description, unmanagedDevice);
				unmanagedDevice.setHwaddr(hwaddr);
			}
		}
	}

	/**
	 * Uses port 22 when the device has no SSH port set.
	 */
	protected int getSshPort() {
		return getDevice().getSshPort() != null ? getDevice().getSshPort() : 22;
	}
	
	/**
	 * Blocks, polling once per second until the channel closes, then returns the remote exit
	 * status; no input stream is attached for the remote command.
	 */
	public static int execCommand(final Session s, final String cmd, final OutputStream os, final OutputStream errs) throws Exception {
		log.debug(cmd);
		
		final ChannelExec channel = (ChannelExec) s.openChannel(MessageStrings.get(""));
		channel.setCommand(cmd);
		channel.setInputStream(null);
		channel.setOutputStream(os);
		channel.setErrStream(errs);
		channel.connect();
		
		int ret = 0;
		for (;;) {
			if (channel.isClosed()) {
				ret = channel.getExitStatus();
				log.debug(MessageStrings.get("") + ret);
				channel.disconnect();
				return ret;
			}
			try {
				// An interrupt disconnects the channel before it is rethrown, so the channel does
				// not stay open.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				channel.disconnect();
				throw e;
			}
		}
	}
}
