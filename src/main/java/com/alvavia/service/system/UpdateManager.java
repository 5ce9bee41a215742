/*
 * Checks a configured update location for a newer release, downloads and swaps in the update
 * package, and keeps system settings in the database. checkForUpdate reads a JSON list of releases
 * and keeps at most one as pendingUpdate. startUpdateTask later runs performUpdate on a new
 * thread, which needs that pending entry and the currentVersion parsed by an earlier check.
 * pendingUpdate, dismissed, currentVersion and task are plain fields shared by the caller's thread
 * and the update thread. On first start loadOrCreateInitData makes an SSH key pair and a
 * self-signed certificate, invokes JMX operations and runs a first update check.
 */
package com.alvavia.service.system;

import com.veltavo.util.ByteUtil;
import com.jcraft.jsch.JSch;
import com.alvavia.mc.EventLog;
import com.alvavia.mc.Settings;
import com.alvavia.service.device.firmware.Job;
import com.alvavia.service.eventlog.EventLogService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.DigestInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.config.java.valuesource.PropertiesValueSource;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.FileCopyUtils;

import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

import unnamed.MessageStrings;

public class UpdateManager implements SystemInfo {

	/**
	 * Parsed release number with major, minor and optional patch parts; the original text is kept
	 * for display, headers and file names.
	 */
	private static class Version {
		Version(String text) {
			this.text = text;
			// The pattern must expose numeric groups 1 and 2, an optional group 3 and a numeric
			// group 4 inside it; text that matches nowhere throws IllegalArgumentException, and a
			// non-numeric group would throw NumberFormatException.
			Pattern p = Pattern.compile(MessageStrings.get(""));
			Matcher m = p.matcher(text);
			if (!m.find())
				throw new IllegalArgumentException(MessageStrings.get("") + text);
			this.major = Integer.parseInt(m.group(1));
			this.minor = Integer.parseInt(m.group(2));
			// Patch defaults to zero, so a two-part version equals the same version with a zero
			// patch part.
			patch = 0;
			if (m.group(3) != null)
				this.patch = Integer.parseInt(m.group(4));
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Version))
				return false;
			return this.major == ((Version) obj).major
				&& this.minor == ((Version) obj).minor
				&& this.patch == ((Version) obj).patch;
		}

		/**
		 * Returns -1 when o is greater than this, 0 when all three parts are equal, and 1
		 * otherwise. For example, this 1.2.0 against o 1.3.0 sets greater through the minor test
		 * and gives -1, while this 2.0.0 against o 1.9.9 gives 1.
		 */
		int compareWith(Version o) {
			boolean greater = false;
			greater |= o.major > major;
			greater |= o.major == major && o.minor > minor;
			greater |= o.major == major && o.minor == minor && o.patch > patch;
			if (greater)
				return -1;
			return o.equals(this) ? 0 : 1;
		}

		final int major;
		final int minor;
		int patch;
		final String text;
	}

	/**
	 * One release entry from the update feed; the constructor throws IllegalArgumentException when
	 * the version or download path is missing or the version fails to parse.
	 */
	private static class UpdateInfo {
		Version minVersion;
		Version version;
		String downloadPath;
		String checksum;

		UpdateInfo(JSONObject state) {
			// The minimum version is optional; when it is absent, any current version may take
			// this update.
			String minVersionStr = state.optString(MessageStrings.get(""), null);
			if (minVersionStr != null)
				minVersion = new Version(minVersionStr);
			try {
				String version = state.getString(MessageStrings.get(""));
				this.version = new Version(version);
			} catch (Exception e) {
				throw new IllegalArgumentException(MessageStrings.get(""), e);
			}
			try {
				this.downloadPath = state.getString(MessageStrings.get(""));
				// The checksum is optional; a null checksum makes performUpdate skip digest
				// checking.
				this.checksum = state.optString(MessageStrings.get(""), null);
			} catch (Exception e) {
				throw new IllegalArgumentException(String.format(MessageStrings.get(""), MessageStrings.get("")));
			}
		}
	}

	private final Logger log = LoggerFactory.getLogger(UpdateManager.class);
	protected Properties updateConfig;
	protected Properties systemConfig;
	/**
	 * Shared settings object: loadState fills it, saveState replaces its values, and createState
	 * hands out a separate object built from it.
	 */
	protected SystemSettings state;
	/**
	 * Parsed lazily on the first checkForUpdate that gets past the update-file check, and reused
	 * after that; performUpdate reads it for the backup file name.
	 */
	private Version currentVersion;
	/**
	 * Set by dismissUpdate and cleared whenever a new pending update is chosen; while set,
	 * getPendingVersion reports nothing.
	 */
	private boolean dismissed;


	@Autowired(required = true)
	private EventLogService eventLogger;

	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * Non-null while an update job is running; the job clears it in its finally block, and its
	 * status is derived from it.
	 */
	private Job task;
	private UpdateInfo pendingUpdate;

	public UpdateManager(Properties updateConfig, Properties systemConfig) {
		super();
		this.pendingUpdate = null;
		this.currentVersion = null;
		this.dismissed = false;
		this.task = null;
		this.updateConfig = updateConfig;
		this.systemConfig = systemConfig;
		state = new PropertiesStateStore(new PropertiesValueSource(systemConfig));
	}

	@Override
	public String getPendingVersion() {
		// Returns null both when no update is pending and when the user dismissed the pending one.
		return pendingUpdate == null || dismissed ? null : pendingUpdate.version.text;
	}

	@Override
	public SystemSettings createState() {
		// Exports the shared state into a map and imports it into a new SystemSettings, so callers
		// get a separate object to edit before calling saveState.
		Map<String, Object> data = new HashMap<String, Object>();
		state.exportState(data);
		SystemSettings s = new SystemSettings(new PropertiesValueSource(systemConfig));
		s.importState(data);
		return s;
	}

	@Override
	public void checkForUpdate(String channel) {
		try {
			// Clean-up failures are only logged so that they never stop the update check.
			cleanOldFiles();
		} catch (Throwable e) {
			log.error(MessageStrings.get(""), e);
		}

		// Without a local update file there is nothing to replace, so the check ends before any
		// network access.
		if (!getUpdateFile().exists() || !getUpdateFile().isFile()) {
			log.info(MessageStrings.get(""));
			return;
		}

		if (currentVersion == null) {
			String vstr = updateConfig.getProperty("");
			if (vstr == null)
				throw new IllegalArgumentException(MessageStrings.get(""));
			currentVersion = new Version(vstr);
		}

		try {

			Resource resource = getUpdateResource();
			if (resource == null)
				return;

			// The feed is resolved relative to the configured update resource; a null resource
			// means no update location is configured and the check is skipped.
			resource = resource.createRelative(MessageStrings.get(""));
			byte[] data;

			// For one protocol the request goes through a URLConnection with caching off and a
			// header carrying the current version, three system properties, the default locale and
			// the channel; other resources are read directly.
			if (MessageStrings.get("").equals(resource.getURL().getProtocol())) {
				URLConnection c = resource.getURL().openConnection();
				c.setUseCaches(false);

				String headerValue = String.format(MessageStrings.get(""),
						currentVersion.text,
						System.getProperty(MessageStrings.get(""), MessageStrings.get("")),
						System.getProperty(MessageStrings.get(""), MessageStrings.get("")),
						System.getProperty(MessageStrings.get(""), MessageStrings.get("")),
						Locale.getDefault(), channel);
				c.setRequestProperty(MessageStrings.get(""), headerValue);

				data = FileCopyUtils.copyToByteArray(c.getInputStream());
			} else {
				data = FileCopyUtils.copyToByteArray(resource.getInputStream());
			}

			JSONObject updateState = new JSONObject(new String(data, Charset.forName("")));

			JSONArray updates = updateState.getJSONArray(MessageStrings.get(""));
			// Entries are scanned from last to first and the first one that passes every check
			// wins. With current 1.2.0, a last entry 1.4.0 with minimum 1.3.0 is skipped, then an
			// entry 1.3.0 with no minimum becomes pending.
			for (int i = updates.length() - 1; i >= 0; i--) {
				UpdateInfo update = new UpdateInfo(updates.getJSONObject(i));

				// check minimal version
				if (update.minVersion != null && currentVersion.compareWith(update.minVersion) < 0) {
					continue;
				}

				// check update version
				if (!(update.version.compareWith(currentVersion) > 0))
					continue;

				// check for being already dismissed
				if (pendingUpdate != null &&
						update.version.equals(pendingUpdate.version) &&
						dismissed)
					continue;

				// update is valid, overriding current pending update
				pendingUpdate = update;
				dismissed = false;

				eventLogger.recordEvent(EventLog.EventType.SYSTEM_UPDATE, MessageStrings.get("") + pendingUpdate.version.text, null);
				return;
			}
		} catch (Exception e) {
			log.error(MessageStrings.get(""), e);
		}
	}

	@Override
	public String getUpdatePath() {
		return getBaseDirectory() + MessageStrings.get("");
	}

	/**
	 * Writes the properties to a temporary file and packs it into an archive under the certificate
	 * directory; the temporary file is deleted only after packing succeeds.
	 */
	private void applyProperties(Properties props) throws IOException {
		File propsFile = File.createTempFile(MessageStrings.get("") + pendingUpdate.version.text, "");
		FileOutputStream os = new FileOutputStream(propsFile);
		props.store(os, null);
		os.close();

		File archive = new File(getCertDirectory() + MessageStrings.get(""));

		log.warn(MessageStrings.get("") + archive);

		UpdatePackager p = new UpdatePackager();
		p.setTarget(archive);
		p.setSource(propsFile);
		p.setBaseDir(new File(getCertDirectory()));
		p.pack();

		propsFile.delete();

	}

	@SuppressWarnings("deprecation")
	private void generateCertificate() {
		log.warn(MessageStrings.get(""));
		try {
			log.warn(MessageStrings.get(""));

			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(MessageStrings.get(""));
			keyGen.initialize(2048);
			KeyPair keyPair = keyGen.genKeyPair();
			PrivateKey privkey = keyPair.getPrivate();
			PublicKey pubkey = keyPair.getPublic();

			X500Name name = new X500Name(MessageStrings.get(""), "", MessageStrings.get(""), MessageStrings.get(""), MessageStrings.get(""), MessageStrings.get(""));
			Date from = new Date();
			// 10 * 365 * 86400 is 315,360,000 and fits in an int; multiplying by the long literal
			// 1000l moves the product to long arithmetic, giving 315,360,000,000 ms.
			Date to = new Date(from.getTime() + 10 * 365 * 86400 * 1000l); // 10 years
			CertificateValidity interval = new CertificateValidity(from, to);

			String algo = MessageStrings.get("");
			Signature sig = Signature.getInstance(algo);
			sig.initSign(privkey);
			X509CertInfo info = new X509CertInfo();
			info.set("", new CertificateVersion(CertificateVersion.V3));
			// The serial number is the current time in whole seconds since the epoch, narrowed to
			// an int.
			info.set(MessageStrings.get(""), new CertificateSerialNumber((int) (from.getTime() / 1000l)));
			AlgorithmId alg = AlgorithmId.get(algo);
			info.set(MessageStrings.get(""), new CertificateAlgorithmId(alg));
			info.set(MessageStrings.get(""), name);
			info.set(MessageStrings.get(""), new CertificateX509Key(pubkey));
			info.set(MessageStrings.get(""), interval);
			info.set(MessageStrings.get(""), name);

			X509CertImpl certificate = new X509CertImpl(info);
			certificate.sign(privkey, algo);

			char[] pwd = MessageStrings.get("").toCharArray();

			KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream creates an empty keystore before the single key entry is
			// added.
			keystore.load(null, null);
			keystore.setKeyEntry(MessageStrings.get(""), privkey, pwd, new X509Certificate[] { certificate });
			File keypath = new File(getCertDirectory(), MessageStrings.get(""));
			FileOutputStream os = new FileOutputStream(keypath);
			keystore.store(os, pwd);
			os.close();
			log.warn(MessageStrings.get("") + keypath + MessageStrings.get(""));

		} catch (Exception e) {
			log.error(MessageStrings.get(""), e);
		}
	}

	@Override
	public void dismissUpdate() {
		dismissed = true;
	}

	private String getCertDirectory() {
		return getBaseDirectory() + MessageStrings.get("");
	}

	@Override
	public Job startUpdateTask() {

		if (task != null)
			return task;

		Job job = new Job() {

			@Override
			public ConcurrencyMode getConcurrencyMode() {
				return ConcurrencyMode.UNBOUNDED;
			}

			@Override
			public void run() {

				try {
					// pendingUpdate is read here before performUpdate checks it for null.
					eventLogger.recordEvent(EventLog.EventType.SYSTEM_UPDATE, MessageStrings.get("") + pendingUpdate.version.text, null);
					performUpdate();
				} catch (Exception e) {
					log.error(MessageStrings.get(""), e);
					// Failures are logged and recorded as an event, and are not passed to the
					// caller, who sees them only through the event log.
					eventLogger.recordEvent(EventLog.EventType.SYSTEM_UPDATE, MessageStrings.get("") + e.getMessage(), e, null);
				} finally {
					task = null;
				}

			}

			@Override
			public TaskStatus getStatus() {
				return task == null ? TaskStatus.COMPLETED : TaskStatus.IN_PROGRESS;
			}
		};

		this.task = job;
		new Thread(job).start();
		return job;
	}

	private File getUpdateFile() {
		return new File(getBaseDirectory() + MessageStrings.get(""));
	}

	@Override
	public InitData loadOrCreateInitData(File keyFile) throws Exception {
		if (keyFile.exists()) {
			try {
				return InitData.fromBytes(FileCopyUtils.copyToByteArray(keyFile));
			} catch (Exception e) {
				// ignore
			}
		}
		InitData res = new InitData();

		com.jcraft.jsch.KeyPair kpair = com.jcraft.jsch.KeyPair.genKeyPair(new JSch(), com.jcraft.jsch.KeyPair.DSA);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		kpair.writePrivateKey(out);
		ByteArrayOutputStream pub = new ByteArrayOutputStream();
		kpair.writePublicKey(pub, MessageStrings.get(""));
		res.prvKey = out.toByteArray();
		res.pubKey = pub.toByteArray();
		res.keyFP = kpair.getFingerPrint();
		kpair.dispose();

		try {
			FileOutputStream os = new FileOutputStream(keyFile);
			InitData.save(res, os);
			log.info(MessageStrings.get(""));
		} catch (Exception e) {
			throw new RuntimeException(MessageStrings.get("") + keyFile, e);
		}

		generateCertificate();
		try {
			invokeJmxOperations();
		} catch (Exception e) {
			log.error(MessageStrings.get(""), e);
		}

		try {
			checkForUpdate(MessageStrings.get(""));
		} catch (Exception e) {
			log.error(MessageStrings.get(""), e);
		}

		// The result is read back from the written file instead of returning res, so the caller
		// gets exactly what was saved.
		return InitData.fromBytes(FileCopyUtils.copyToByteArray(keyFile));
	}

	@Override
	public Properties getUpdateConfig() {
		return updateConfig;
	}

	/**
	 * Builds two name patterns around the HTTPS port and uses the first MBean server whose query
	 * for the second pattern finds a match. It invokes two operations on that bean, waits one
	 * second, invokes one operation on the first match of the first pattern, then two more on the
	 * first bean.
	 */
	private void invokeJmxOperations() throws Exception {
		int port = state.getHttpsPort();
		ObjectName firstNamePattern = new ObjectName(MessageStrings.get("") + port + MessageStrings.get(""));
		ObjectName secondNamePattern = new ObjectName(MessageStrings.get("") + port + MessageStrings.get(""));

		MBeanServer server = null;

		ObjectName serverObjectName = null;
		for (MBeanServer s : MBeanServerFactory.findMBeanServer(null)) {
			if (s.queryNames(secondNamePattern, null).size() > 0) {
				server = s;
				serverObjectName = (ObjectName) s.queryNames(secondNamePattern, null).toArray()[0];
				break;
			}
		}
		server.invoke(serverObjectName, MessageStrings.get(""), null, null);
		server.invoke(serverObjectName, MessageStrings.get(""), null, null);

		Thread.sleep(1000);

		ObjectName otherObjectName = (ObjectName) server.queryNames(firstNamePattern, null).toArray()[0];
		server.invoke(otherObjectName, MessageStrings.get(""), null, null);

		server.invoke(serverObjectName, MessageStrings.get(""), null, null);
		server.invoke(serverObjectName, MessageStrings.get(""), null, null);
	}

	/**
	 * Returns null when the update location property is missing; callers treat null as updates
	 * being off.
	 */
	private Resource getUpdateResource() {
		String path = updateConfig.getProperty("");
		if (path == null)
			return null;
		return new DefaultResourceLoader().getResource(path);
	}

	/**
	 * Picks one of three ways to run the post-update step. When a system property contains a
	 * marker, it runs a command and, if the output contains a marker, a second one. Otherwise,
	 * when an environment variable ends with a marker, it runs a shell command. Otherwise it runs
	 * a script from a folder under the base directory.
	 */
	private void runUpdateScript() {
		String propertyValue = System.getProperty(MessageStrings.get(""), "").toLowerCase();
		if (propertyValue.contains(MessageStrings.get(""))) {

			try {
				String cmd = MessageStrings.get("");
				Process p = Runtime.getRuntime().exec(cmd);
				String output = new String(FileCopyUtils.copyToByteArray(p.getInputStream()));

				if (output.contains(MessageStrings.get(""))) {

					cmd = MessageStrings.get("");
					log.error(MessageStrings.get("") + cmd);

					p = Runtime.getRuntime().exec(cmd);
					String errMsg = new String(FileCopyUtils.copyToByteArray(p.getInputStream()));
					log.error(MessageStrings.get("") + errMsg);
				} else {
					log.warn(MessageStrings.get("") + output);
					log.error(MessageStrings.get(""));
				}
			} catch (IOException e) {
				log.error(MessageStrings.get(""), e);
			}

		} else {

			String envValue = System.getenv(MessageStrings.get(""));
			if (envValue != null && envValue.endsWith(MessageStrings.get(""))) {
				// The command writes into a temporary log file, whose contents are logged after
				// waitFor returns.
				File logFile = createTempFile(MessageStrings.get(""), "");
				String[] cmd = new String[] { MessageStrings.get(""),
						MessageStrings.get(""),
						MessageStrings.get("") + logFile.getAbsolutePath() + MessageStrings.get("") + logFile.getAbsolutePath()
				};
				try {
					log.warn(MessageStrings.get("") + Arrays.toString(cmd));
					Runtime.getRuntime().exec(cmd).waitFor();
					log.warn(MessageStrings.get("") + new String(FileCopyUtils.copyToByteArray(logFile)));
				} catch (Exception e1) {
					log.error(MessageStrings.get("") + Arrays.toString(cmd), e1);
				}
			} else {
				// The script runs with its own folder as the working directory, and its output is
				// captured in a temporary log file.
				File cwd = new File(getBaseDirectory() + MessageStrings.get(""));
				File scriptFile = new File(cwd, MessageStrings.get(""));
				File logFile = createTempFile(MessageStrings.get(""), "");
				String[] cmd = new String[] { MessageStrings.get(""),
						MessageStrings.get(""),
						scriptFile + MessageStrings.get("") + logFile.getAbsolutePath() + MessageStrings.get("") + scriptFile + MessageStrings.get("") + logFile.getAbsolutePath()
				};
				log.warn(MessageStrings.get("") + Arrays.toString(cmd));
				try {
					Runtime.getRuntime().exec(cmd, null, cwd).waitFor();
					log.warn(MessageStrings.get("") + new String(FileCopyUtils.copyToByteArray(logFile)));
				} catch (Exception e1) {
					log.error(MessageStrings.get("") + Arrays.toString(cmd), e1);
				}
			}
		}
	}

	/**
	 * Deletes files in one subfolder of the base directory that were last modified more than 31
	 * days ago; listFiles returns null when that folder is missing, and then nothing is done.
	 */
	private void cleanOldFiles() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, -31);
		log.info(MessageStrings.get("") + cal.getTime());
		File[] toClean = new File(getBaseDirectory(), MessageStrings.get("")).listFiles();

		if (toClean != null)
			for (File f : toClean)
				if (f.lastModified() < cal.getTimeInMillis())
					f.delete();
	}

	@Override
	@Transactional
	public SystemSettings loadState() {
		log.info(MessageStrings.get(""));
		Settings setting = Settings.findByNameOpt(entityManager, MessageStrings.get(""));
		try {
			if (setting != null) {
				JSONObject json = new JSONObject(setting.getValue());
				Map<String, Object> values = new HashMap<String, Object>(json.length());

				for (Iterator<?> it = json.keys(); it.hasNext();) {
					String key = (String) it.next();
					// JSON null values become Java null so that importState sees them as absent
					// values.
					values.put(key, json.isNull(key) ? null : json.get(key));
				}

				state.importState(values);
			}
		} catch (Throwable e) {
			log.error(MessageStrings.get(""), e);
		}
		return state;
	}

	private static File createTempFile(String prefix, String suffix) {
		try {
			return File.createTempFile(prefix, suffix);
		} catch (IOException e) {
			throw new RuntimeException(MessageStrings.get(""), e);
		}
	}

	/**
	 * Installs the pending update. It first stores a false value for one system property through
	 * applyProperties unless that property is already false. It then downloads the package to a
	 * temporary file, checks its digest, moves the current file to a backup, waits for a lock
	 * file, renames the download into place and runs the update script.
	 */
	private void performUpdate() {
		final String propertyKey = MessageStrings.get("");
		if (!String.valueOf(false).equals(System.getProperty(propertyKey))) {
			Properties props = new Properties();
			props.put(propertyKey, String.valueOf(false));
			try {
				applyProperties(props);
			} catch (IOException e) {
				String message = String.format(MessageStrings.get(""));
				throw new RuntimeException(message, e);
			}
		}

		if (pendingUpdate == null)
			return;
		Resource packageResource = getUpdateResource();
		if (packageResource == null)
			throw new RuntimeException(MessageStrings.get(""));

		try {
			// An absolute URI is loaded on its own; a relative path is resolved against the
			// configured update resource.
			String path = pendingUpdate.downloadPath;
			URI uri = new URI(path);
			if (uri.isAbsolute())
				packageResource = new DefaultResourceLoader().getResource(path);
			else
				packageResource = packageResource.createRelative(path);
		} catch (Exception e) {
			String message = String.format(MessageStrings.get(""), packageResource, pendingUpdate);
			throw new RuntimeException(message, e);
		}

		File updateFile = getUpdateFile();

		if (!updateFile.exists() || !updateFile.isFile()) {
			String message = String.format(MessageStrings.get(""), updateFile);
			throw new RuntimeException(message);
		}

		File tmpFile = new File(updateFile.getAbsoluteFile() + MessageStrings.get("") + System.currentTimeMillis());

		try {
			InputStream srcFileStream = packageResource.getInputStream();
			MessageDigest md = null;
			// The digest is computed while copying, by wrapping the stream, so the file is read
			// only once; the hex string must equal the feed's checksum exactly, case included.
			if (pendingUpdate.checksum != null) {
				md = MessageDigest.getInstance(MessageStrings.get(""));
				srcFileStream = new DigestInputStream(srcFileStream, md);
			}
			FileCopyUtils.copy(srcFileStream, new FileOutputStream(tmpFile));
			if (md != null) {
				String actualChecksum = ByteUtil.bytesToHex(md.digest());
				if (!actualChecksum.equals(pendingUpdate.checksum)) {
					throw new RuntimeException(MessageStrings.get("") + tmpFile);
				}
			}
		} catch (Exception e) {
			String message = String.format(MessageStrings.get(""), packageResource.getDescription(),
					tmpFile);
			throw new RuntimeException(message, e);
		}


		File backupFile = new File(updateFile.getAbsolutePath() + MessageStrings.get("") + currentVersion.text);
		// An older backup of the same current version is removed first so that the rename can
		// succeed.
		backupFile.delete();
		updateFile.renameTo(backupFile);
		// File.renameTo reports failure only through its return value, so the code checks whether
		// the file still exists.
		if (updateFile.exists()) {
			String message = String.format(MessageStrings.get(""), updateFile, backupFile);
			throw new RuntimeException(message);
		}

		File lockFile = new File(updateFile.getAbsolutePath().replace(MessageStrings.get(""), ""));
		final long lockStart = System.currentTimeMillis();
		// Polls every 2 seconds; after more than 60 seconds, about 30 polls, it restores the
		// backup to the original name and fails.
		while (lockFile.exists()) {
			log.warn(String.format(MessageStrings.get(""), lockFile));
			try {
				Thread.sleep(2000);
			} catch (Exception e) {
			}
			if (System.currentTimeMillis() - lockStart > 60000) {
				String message = String.format(MessageStrings.get(""),
						lockFile, tmpFile, updateFile);
				log.error(message);
				backupFile.renameTo(updateFile);
				throw new RuntimeException(message);
			}
		}

		tmpFile.renameTo(updateFile);
		if (tmpFile.exists()) {
			String message = String.format(MessageStrings.get(""), tmpFile, updateFile);
			throw new RuntimeException(message);
		}

		runUpdateScript();

		// Cleared only after a full success; any exception above leaves the update pending, so it
		// can be retried.
		pendingUpdate = null;
	}

	@Override
	@Transactional
	public void saveState(SystemSettings settings) {
		Map<String, Object> currentState = new HashMap<String, Object>();
		state.exportState(currentState);
		Map<String, Object> incoming = new HashMap<String, Object>();
		settings.exportState(incoming);
		state.importState(incoming);
		JSONObject json = new JSONObject(incoming);
		Settings setting = Settings.findByNameOpt(entityManager, MessageStrings.get(""));

		if (setting == null) {
			setting = new Settings(MessageStrings.get(""), json.toString());
			entityManager.persist(setting);
		} else {
			setting.setValue(json.toString());
		}
	}

	/**
	 * Reads the base directory from a system property, or from a fallback property when the first
	 * is unset. When neither is set, it prints all system properties to standard output and throws
	 * IllegalStateException naming both keys.
	 */
	public String getBaseDirectory() {
		String key = MessageStrings.get(""), fallbackKey = MessageStrings.get("");
		String dir = System.getProperty(key);
		if (dir == null)
			dir = System.getProperty(fallbackKey);
		if (dir == null) {
			System.getProperties().list(System.out);
			throw new IllegalStateException(String.format(MessageStrings.get(""), Arrays.asList(key, fallbackKey)));
		}
		return dir;
	}
}
