/*
 * Checks that FirmwareUpgradeTask's private pollUrl gives up when the device keeps reporting its
 * old version. A local HTTP server on a free port answers every request with "version 1.0", and
 * pollUrl is called by reflection. Anything it throws arrives wrapped in
 * InvocationTargetException, which the test counts as the expected failure.
 */
package com.alvavia.service.device.firmware;

import static org.junit.Assert.fail;

import com.alvavia.mc.device.Device;
import com.alvavia.service.system.SystemSettings;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.junit.Test;
import org.springframework.config.java.valuesource.PropertiesValueSource;

public class FirmwareUpgradeTaskTest {

	/** a device that keeps reporting its old version until the wait window ends fails the upgrade step */
	@Test
	public void pollingFailsWhenDeviceKeepsOldVersion() throws Exception {
		// The connection only needs settings built from empty properties and a device at the
		// loopback address.
		DeviceConnection connection = new DeviceConnection(null);
		connection.systemSettings = new SystemSettings(new PropertiesValueSource(new Properties()));
		Device device = new Device();
		device.setIpaddr("127.0.0.1");
		connection.setDevice(device);
		FirmwareUpgradeTask task = new FirmwareUpgradeTask(connection, null);
		task.setProgress(1, "waiting");

		// Port 0 lets the system pick a free port, which is read back with getAddress when the URL
		// is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// A length of 0 sends a chunked body, so any number of bytes may follow.
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write("version 1.0".getBytes());
				exchange.close();
			}
		});
		server.start();
		Method pollUrl = FirmwareUpgradeTask.class.getDeclaredMethod("pollUrl", HttpClient.class, String.class,
				int.class, int.class, String.class, String.class);
		pollUrl.setAccessible(true);
		try {
			// The arguments follow pollUrl's int, int, String, String parameters, and the server
			// keeps answering 1.0, never the 2.0 passed first.
			pollUrl.invoke(task, new HttpClient(), "http://127.0.0.1:" + server.getAddress().getPort() + "/", 100, 3,
					"2.0", "1.0");
			fail("polling a device that kept its old version succeeded");
		} catch (InvocationTargetException expected) {
		} finally {
			// Stopped in finally, so the port is freed whether or not pollUrl throws.
			server.stop(0);
		}
	}
}
