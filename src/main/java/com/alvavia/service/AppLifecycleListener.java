/*
 * Starts and stops an embedded HSQLDB network server and the custom SQL functions, and runs device
 * start-up work on a background thread once the service registry has finished building its
 * context. When the bean is initialized, afterPropertiesSet starts the server if a port is
 * configured, registers the SQL functions, and launches a monitoring thread. That thread polls
 * ServiceRegistry.initializing, optionally starts a device scan, and then leaves maintenance mode.
 * Context close and bean destruction both run shutdown, which unregisters the functions, stops the
 * server kept in hsqlServer, and stops HSQLDB's timer.
 */
package com.alvavia.service;

import com.alvavia.service.device.DeviceManager;
import com.alvavia.service.system.SystemSettings;
import com.alvavia.sql.SqlFunctions;

import java.lang.reflect.Method;
import java.util.List;

import org.hsqldb.DatabaseManager;
import org.hsqldb.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.task.SimpleAsyncTaskExecutor;

import unnamed.MessageStrings;

public class AppLifecycleListener implements ApplicationListener, InitializingBean, DisposableBean {
	private final Logger log = LoggerFactory.getLogger(AppLifecycleListener.class);

	/**
	 * systemSettings is injected into a field after this constructor runs, so it can only be used
	 * from afterPropertiesSet onwards.
	 */
	protected AppLifecycleListener(DeviceManager deviceDiscovery) {
		this.deviceDiscovery = deviceDiscovery;
	}
	
	@Override
	public void onApplicationEvent(ApplicationEvent event) {
		// Each refresh starts another monitoring thread, in addition to the one started from
		// afterPropertiesSet.
		if (event instanceof ContextRefreshedEvent) { 
			startDeviceMonitoring();
		}
		
		if (event instanceof ContextClosedEvent) {
			shutdown();
		}
	}

	/**
	 * Set only when a server was actually started; it stays null when no port is configured or
	 * HSQLDB knows no databases, and shutdown checks for that.
	 */
	private Server hsqlServer;
	
	@Autowired(required=true)
	protected SystemSettings systemSettings;
	
	private final DeviceManager deviceDiscovery;
	
	protected void startHsqlServer() {
		Integer port = systemSettings.getHsqlServerPort();
	
		// A null or zero port skips the network server, but the SQL functions below are still
		// registered.
		if ((port != null) && (port != 0)) {
			List<String> databases = DatabaseManager.getDatabaseURIs();
			
			// Only databases already open in HSQLDB's DatabaseManager are exposed; with none open,
			// no server is created.
			if (!databases.isEmpty()) {
				Server server = new Server();
				// Each database gets index i on the server and an alias made of a fixed prefix
				// plus that index, so the second URI is served as index 1 under prefix+"1".
				for (int i = 0; i < databases.size(); i++) {
					log.info(MessageStrings.get(""), databases.get(i), port);
					
					server.setDatabasePath(i, databases.get(i)+"");
					server.setDatabaseName(i, MessageStrings.get("")+i);
				}
				server.setSilent(false);
				server.setPort(port);
				server.start();
				
				hsqlServer = server;
			}	
		}

		
		try {
			// A failure is wrapped as unchecked and thrown out of afterPropertiesSet, which aborts
			// creation of this bean.
			SqlFunctions.registerFunctions();
		} catch (Exception ex) {
			throw new RuntimeException(MessageStrings.get(""), ex);
		}
		
	}

	protected void startDeviceMonitoring() {
		systemSettings.setDeviceMonitoringEnabled(false); // Disable device monitoring until startup has finished
		
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					// ServiceRegistry.getContext holds this flag true while it constructs the
					// context, and this bean is created during that construction, so the thread
					// waits, checking once a second, until the constructor returns.
					while (ServiceRegistry.initializing) {
						Thread.sleep(1000);
					}
					if (systemSettings.isDeviceDiscoveryBackgroundScan()) {
						log.info(MessageStrings.get(""));
					
						deviceDiscovery.startScan(null);
					}
					deviceDiscovery.setMaintenanceMode(false);
				} catch (Exception ex) {
					log.error(MessageStrings.get(""), ex);
				} finally {
					// Runs whether the scan succeeds or throws, so monitoring is switched back on
					// even after a failed start-up.
					systemSettings.setDeviceMonitoringEnabled(true);
				}
				
			}
		};
		
		// SimpleAsyncTaskExecutor starts a new thread for each task, so this method returns at
		// once.
		new SimpleAsyncTaskExecutor(MessageStrings.get("")).execute(task);
	}

	@Override
	public void destroy() throws Exception {
		shutdown();
		
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		startHsqlServer();
		startDeviceMonitoring();
	}


	/**
	 * Reached from both the close event and destroy(), so it may run more than once for the same
	 * bean.
	 */
	protected void shutdown() {
		try {
			SqlFunctions.unregisterFunctions();
		} catch (Exception ex) {
			log.error(MessageStrings.get(""), ex);
		}

		if (hsqlServer != null) {
			hsqlServer.shutdown();
		}		

		// Stop the HSQLDB timer
		DatabaseManager.getTimer().shutdownImmediately();
		// The timer is fetched again and a declared no-argument method is invoked on it through
		// reflection; setAccessible allows this even when the method is not public, and any
		// failure is only printed so that shutdown continues.
		final Object timer = DatabaseManager.getTimer();
		try {
			Method shutdownMethod = timer.getClass().getDeclaredMethod(MessageStrings.get(""));
			shutdownMethod.setAccessible(true);
			shutdownMethod.invoke(timer);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
