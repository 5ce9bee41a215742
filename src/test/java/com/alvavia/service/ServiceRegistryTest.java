/*
 * Checks that ServiceRegistry builds its application context from the classes in its static
 * contextClasses array, keeps a single instance, and applies annotation-driven injection,
 * transactions and MBean export to a bean. The test puts the nested Config into contextClasses.
 * tearDown reaches the private static context field by reflection, closes whatever context was
 * built, clears the field and puts the saved classes back, so the next test does not inherit this
 * one's context.
 */
package com.alvavia.service;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;

import javax.management.ObjectName;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.config.java.annotation.Bean;
import org.springframework.config.java.annotation.Configuration;
import org.springframework.config.java.context.JavaConfigApplicationContext;
import org.springframework.config.java.plugin.context.AnnotationDrivenConfig;
import org.springframework.config.java.plugin.context.MBeanExport;
import org.springframework.config.java.plugin.tx.AnnotationDrivenTx;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class ServiceRegistryTest {

	public static class Helper {
	}

	/**
	 * The test looks for exactly this object name on the platform MBean server.
	 */
	@ManagedResource(objectName = "test.services:name=worker")
	public static class Worker {
		@Autowired
		Helper helper;

		@Transactional
		public boolean work() {
			// Returns true only when the call runs inside a real transaction begun for it, so the
			// test learns whether @Transactional took effect.
			return TransactionSynchronizationManager.isActualTransactionActive();
		}

		@ManagedAttribute
		public boolean isWired() {
			// Returns true only if the context injected the Helper bean into the field.
			return helper != null;
		}
	}

	/** the context of a configuration class annotated as AppContext is */
	@Configuration
	@AnnotationDrivenConfig
	@AnnotationDrivenTx
	@MBeanExport
	public static class Config {
		@Bean
		public PlatformTransactionManager transactionManager() {
			// Backs the annotation-driven transactions with an in-memory HSQLDB data source, so no
			// outside database is needed.
			return new DataSourceTransactionManager(
					new DriverManagerDataSource("org.hsqldb.jdbcDriver", "jdbc:hsqldb:mem:registry", "sa", ""));
		}

		@Bean
		public Helper helper() {
			return new Helper();
		}

		@Bean
		public Worker worker() {
			return new Worker();
		}
	}

	/**
	 * Saved when the test instance is created, so tearDown can restore the classes after a test
	 * replaces them.
	 */
	private final Class<?>[] appClasses = ServiceRegistry.contextClasses;

	@After
	public void tearDown() throws Exception {
		Field field = ServiceRegistry.class.getDeclaredField("context");
		field.setAccessible(true);
		// The field is static, so get and set are called with null as the target object.
		JavaConfigApplicationContext context = (JavaConfigApplicationContext) field.get(null);
		if (context != null)
			context.close();
		field.set(null, null);
		ServiceRegistry.contextClasses = appClasses;
	}

	/** the context is built once, and does what the annotations name: injection, transactions, MBean export */
	@Test
	public void contextAppliesPluginAnnotations() throws Exception {
		ServiceRegistry.contextClasses = new Class<?>[] { Config.class };
		JavaConfigApplicationContext context = ServiceRegistry.getContext();
		// A second call returns the same instance, and initializing is false once the build has
		// finished.
		assertSame(context, ServiceRegistry.getContext());
		assertFalse(ServiceRegistry.initializing);

		Worker worker = context.getBean(Worker.class);
		assertTrue("@Autowired field not injected", worker.isWired());
		assertTrue("@Transactional method ran outside a transaction", worker.work());
		// The worker is registered on the platform MBean server under the name from its
		// @ManagedResource, which shows that MBeanExport ran.
		assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName("test.services:name=worker")));
	}
}
