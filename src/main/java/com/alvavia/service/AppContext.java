/*
 * Spring JavaConfig configuration that builds the application's services as beans and wires them
 * by having one bean method call another; singleton bean methods hand back the container's shared
 * instance, while the two prototype methods yield a new task per lookup. The archive, client store
 * and key file paths all derive from getDataPath, which comes from the SystemInfo bean. Because
 * beans are eager by default, startup seeds the database inside a transaction, turns the
 * @JobTrigger methods of JobTriggers into Quartz cron triggers and exports selected beans over
 * JMX. System properties choose the transaction manager, one option being a JPA manager that opens
 * a Seam call around transactions begun outside Seam.
 */
package com.alvavia.service;

import com.alvavia.mc.device.DeviceAttribute;
import com.alvavia.mc.device.DeviceGroup;
import com.alvavia.service.settings.UserPreferences;
import com.alvavia.service.settings.UserSettingsServiceImpl;
import com.alvavia.service.device.Attribute;
import com.alvavia.service.device.DeviceAttributesServiceImpl;
import com.alvavia.service.device.DeviceGroupService;
import com.alvavia.service.device.DeviceGroupServiceImpl;
import com.alvavia.service.device.DeviceManager;
import com.alvavia.service.device.DeviceManagerImpl;
import com.alvavia.service.device.DeviceReportService;
import com.alvavia.service.device.DeviceStatsCache;
import com.alvavia.service.device.firmware.DeviceConnection;
import com.alvavia.service.device.firmware.SshFirmwareUpgradeTask;
import com.alvavia.service.device.firmware.JobManager;
import com.alvavia.service.device.firmware.RemoteProxyFactory;
import com.alvavia.service.device.firmware.SshSessionTask;
import com.alvavia.service.device.archive.DeviceStatsArchive;
import com.alvavia.service.device.archive.PingService;
import com.alvavia.service.device.archive.WlanClientStore;
import com.alvavia.service.device.grouping.DeviceGroupInProgressImpl;
import com.alvavia.service.device.heartbeat.HeartbeatHandler;
import com.alvavia.service.device.heartbeat.HeartbeatProcessor;
import com.alvavia.service.eventlog.EventLogService;
import com.alvavia.service.eventlog.EventLogServiceImpl;
import com.alvavia.service.system.InitData;
import com.alvavia.service.system.SystemInfo;
import com.alvavia.service.system.SystemSettings;
import com.alvavia.service.system.UpdateManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.contexts.Lifecycle;
import org.jboss.seam.ioc.spring.SeamManagedEntityManagerFactory;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.springframework.beans.factory.annotation.Autowire;
import org.springframework.config.java.annotation.Bean;
import org.springframework.config.java.annotation.Configuration;
import org.springframework.config.java.annotation.Lazy;
import org.springframework.config.java.plugin.context.AnnotationDrivenConfig;
import org.springframework.config.java.plugin.context.MBeanExport;
import org.springframework.config.java.plugin.tx.AnnotationDrivenTx;
import org.springframework.config.java.support.ConfigurationSupport;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.jmx.export.MBeanExporter;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.scheduling.quartz.CronTriggerBean;
import org.springframework.scheduling.quartz.MethodInvokingJobDetailFactoryBean;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

import unnamed.MessageStrings;

@Configuration(defaultAutowire = Autowire.NO, defaultLazy = Lazy.FALSE)
@AnnotationDrivenConfig
@AnnotationDrivenTx
@MBeanExport
public class AppContext extends ConfigurationSupport {
	private static final Logger log = Logger.getLogger(AppContext.class);
	
	/**
	 * Product metadata loaded as Properties from a resource resolved by DefaultResourceLoader at
	 * construction; a failed read is logged as fatal and replaced by a single fallback property
	 * instead of failing bean creation.
	 */
	public static class ProductDescriptor extends Properties {
		public static final String PRODUCT_ID = "";
		public static final String PRODUCT_VERSION = "";
		
		public ProductDescriptor() {
			Resource resource = new DefaultResourceLoader().getResource(MessageStrings.get(""));
			try (InputStream in = resource.getInputStream()) {
				load(in);
				
				log.info(MessageStrings.get(""));
				log.info(String.format(MessageStrings.get(""), getProperty(MessageStrings.get("")), getProperty(""), getProperty(MessageStrings.get(""))));
				log.info(MessageStrings.get(""));
				Map<String, String> env = System.getenv();
			  // Environment variable names are logged in sorted order through the TreeSet, with
			  // every value masked as ***.
			  for (Object k : new TreeSet<Object>(env.keySet())) {
			  	log.info(String.format(MessageStrings.get(""), k, "***"));
			  }
			  
				Properties pp = System.getProperties();
			  // System property names are logged the same way, sorted and with masked values.
			  for (Object k : new TreeSet<Object>(pp.keySet())) {
			  	log.info(String.format(MessageStrings.get(""), (String) k, "***"));
			  }
			} catch (IOException e) {
				log.fatal(MessageStrings.get("") + resource.getDescription());
				setProperty(MessageStrings.get(""), MessageStrings.get(""));
			}
		}
		
		/**
		 * Joins three property values with no separator of its own; a missing property contributes
		 * the text null.
		 */
		public String getFullVersion() {
			return getProperty(MessageStrings.get("")) + getProperty("") + getProperty(MessageStrings.get(""));
		}
	}
	
	/**
	 * Runtime retention is required because createSchedulerFactory finds these annotations by
	 * reflection; an empty name makes it derive the job name from the class and method.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface JobTrigger {
		public String cron();
		public String name() default "";
	}
	
	/**
	 * Source of the properties given to UpdateManager and read for the seed values in
	 * initDatabase; protected, so a subclass may substitute them.
	 */
	protected Properties getSystemProperties() {
		return System.getProperties();
	}

	@Bean
	protected ProductDescriptor getProductDescriptor() {
		return new ProductDescriptor();
	}
	
	/**
	 * The stats archive, the WLAN client store and the key file all resolve their locations from
	 * this base directory.
	 */
	protected String getDataPath() {
		return getSystemService().getBaseDirectory();
	}

	@Bean
	public SystemInfo getSystemService() {
		return new UpdateManager(getProductDescriptor(), getSystemProperties());
	}

	@Bean
	public SystemSettings runtimeConfig() {
		// Settings as loaded by the system service; the same instance is exported to JMX by
		// createMBeanExporter.
		return getSystemService().loadState();
	}

	/**
	 * Prototype scope gives each firmware upgrade its own task object, while all of them share the
	 * one identity source bean.
	 */
	@Bean(scope = "prototype")
	public SshFirmwareUpgradeTask deviceFirmwareUpdateJob() {
		return new SshFirmwareUpgradeTask(
				"", getIdentitySource());
	}

	@Bean
	public EntityManagerFactory emf() {
		return new SeamManagedEntityManagerFactory(MessageStrings.get(""));
	}

	@Bean
	public JobManager taskScheduler() {
		// SimpleAsyncTaskExecutor starts a new thread per task; with the limit of 30, a submission
		// made while 30 tasks run waits until one finishes.
		SimpleAsyncTaskExecutor stpe = new SimpleAsyncTaskExecutor(MessageStrings.get(""));
		stpe.setConcurrencyLimit(30);
		
		// Jobs get a TransactionTemplate over the same transaction manager bean used by the other
		// services.
		TransactionTemplate tmpl = new TransactionTemplate(transactionManager());
		return new JobManager(stpe, tmpl);
	}

	@Bean
	public UserPreferences userAdminService() {
		return new UserSettingsServiceImpl();
	}

	@Bean
	public DeviceStatsArchive attributeArchive() {
		return new DeviceStatsArchive(new File(getDataPath()));
	}

	@Bean
	public DeviceReportService deviceAttributesService() {
		return new DeviceAttributesServiceImpl(attributeArchive());
	}

	/**
	 * Each annotated method becomes one scheduled Quartz job; as an inner class it calls the outer
	 * bean methods, so every job acts on the container's shared service instances.
	 */
	private class JobTriggers {
  	@JobTrigger(cron = "")
		public void flushEvents() {
			eventService().purgeOldEvents();
		}

  	@JobTrigger(cron = "")
		public void syncDeviceState() {
			// The update check receives a description of the device manager's summary.
			getSystemService().checkForUpdate(deviceProvisioningService().getSummary().describe());
		}

  	@JobTrigger(cron = "")
		public void runProvisioning() {
			deviceProvisioningService().updateWlanClients();
		}

  	@JobTrigger(cron = "")
		public void archiveAttributes() {
			deviceAttributesService().reset();
		}

  	@JobTrigger(cron = "")
		public void cleanupDevices() {
			// Attributes are refreshed before the device check runs.
			deviceAttributesService().refresh();
			deviceProvisioningService().checkDevices();
		}

		@JobTrigger(cron = "")
		public void purgeAttributeArchive() {
			attributeArchive().flush();
		}
	}

	@Bean(scope = "singleton")
	protected Object createSchedulerFactory() throws ParseException {
		List<CronTriggerBean> triggers = new ArrayList<CronTriggerBean>();
		JobTriggers jobTriggers = new JobTriggers();
		for (Method m : jobTriggers.getClass().getMethods()) {
			JobTrigger trigger;
			if ((trigger = m.getAnnotation(JobTrigger.class)) != null) {
				MethodInvokingJobDetailFactoryBean fac = new MethodInvokingJobDetailFactoryBean();
				// An explicit name wins; otherwise the name is built from the declaring class name
				// and the method name.
				String name = trigger.name().length() > 0 ? trigger.name()
						: m.getDeclaringClass().getName() + "" + m.getName();

				fac.setName(name);
				// Static methods are addressed by name alone; instance methods are bound to the
				// single jobTriggers object created above.
				if (Modifier.isStatic(m.getModifiers())) {
					fac.setStaticMethod(m.getDeclaringClass() + "" + m.getName());
				} else {
					fac.setTargetObject(jobTriggers);
					fac.setTargetMethod(m.getName());
				}

				// Non-concurrent jobs keep Quartz from starting a second run of the same method
				// while one is still executing.
				fac.setConcurrent(false);
				// getObject runs the factory bean's initialization and returns the JobDetail it
				// builds.
				JobDetail jobDetail = (JobDetail) getObject(fac);

				CronTriggerBean ctb = new CronTriggerBean();
				// An empty or missing cron expression aborts configuration, with the annotation's
				// text in the message.
				if (trigger.cron() == null || trigger.cron().length() == 0) {
					throw new IllegalArgumentException(MessageStrings.get("")
							+ trigger.toString());
				}

				ctb.setCronExpression(trigger.cron());
				ctb.setBeanName(jobDetail.getName());
				ctb.setJobDetail(jobDetail);
				// The trigger is built outside the container, so its initialization callback is
				// called by hand before use.
				ctb.afterPropertiesSet();
				triggers.add(ctb);
			}
		}

		SchedulerFactoryBean sfb = new SchedulerFactoryBean();
		sfb.setTriggers(triggers.toArray(new Trigger[triggers.size()]));
		return sfb;
	}

	@Bean
	public EventLogService eventService() {
		return new EventLogServiceImpl();
	}

	@Bean(scope = "prototype")
	public DeviceConnection deviceProvisioningJob() {
		return new DeviceConnection(
				getIdentitySource());
	}

	@Bean
	protected Object initDatabase() {

		// Resolved before the callback so the anonymous class can capture it as a final local.
		final DeviceGroupService deviceGroupService = deviceGroupService();
		TransactionCallback txCallback = new TransactionCallback() {
			public Object doInTransaction(TransactionStatus status) {
				EntityManager em = emf().createEntityManager();

				{
					// These native statements run on every start, without any check.
					em.createNativeQuery(MessageStrings.get("")
									).executeUpdate();

					em.createNativeQuery(MessageStrings.get("")
									).executeUpdate();

					em.createNativeQuery(MessageStrings.get("")
									).executeUpdate();

					em.createNativeQuery(MessageStrings.get("")
									).executeUpdate();

					em.createNativeQuery(MessageStrings.get("")
									).executeUpdate();

				}

				{
					// This count decides first-run seeding: only when it is 0 do the two
					// statements below run, the second taking parameters 1 and 2 from system
					// properties with fallback defaults.
					Number result = (Number) em.createQuery(MessageStrings.get("")).getSingleResult();
					if (result.intValue() == 0) {
						Properties p = getSystemProperties();

						em
								.createNativeQuery(MessageStrings.get("")
												).executeUpdate();
						em
								.createNativeQuery(MessageStrings.get("")
												)
								.setParameter(
														1,
														p.getProperty(MessageStrings.get(""),
																MessageStrings.get(""))).setParameter(
														2,
														p.getProperty(MessageStrings.get(""),
																MessageStrings.get(""))).executeUpdate();
					}
				}

				{
					// Each block from here checks for an existing record before creating one, so
					// later starts add nothing once the data exists.
					Attribute existing = DeviceAttribute.findAttributeByNameOrNull(em, "");
					if (existing == null) {
						// The new attribute holds numeric runtime data and is marked as archived
						// with rollover values.
						DeviceAttribute attribute = new DeviceAttribute("", Attribute.DeviceAttributeDataType.NUMERIC, Attribute.DeviceAttributeCategory.RUNTIME, false);
						attribute.setDescription(MessageStrings.get(""));
						attribute.setArchived(Boolean.TRUE);
						attribute.setRolloverValues(Boolean.TRUE);
						em.persist(attribute);
					}
				}

				{
					List<DeviceGroup> gl = DeviceGroup.findDeviceGroupsByNamePattern(em, "");

					if (gl.isEmpty()) {
						// Unlike the other seeds, this group is created through DeviceGroupService
						// rather than persisted on this entity manager.
						deviceGroupService.createCriteriaGroup(
								"", null);
					}
				}
				
				{
					List<DeviceGroup> gl = DeviceGroup.findDeviceGroupsByNamePattern(em, "");
					
					if (gl.isEmpty()) {
						DeviceGroupInProgressImpl heartbeatGroup = new DeviceGroupInProgressImpl("");
						em.persist(heartbeatGroup);
						// Flushing pushes the insert to the database before the entity manager is
						// closed below.
						em.flush();
					}
				}

				em.close();
				return null;
			}
		};

		TransactionTemplate tmpl = new TransactionTemplate(transactionManager());
		// The whole seeding runs as one transaction while this eager bean is created, so it
		// finishes before the lifecycle listener is returned.
		tmpl.execute(txCallback);

		return new AppLifecycleListener(deviceProvisioningService());
	}

	@Bean
	public PlatformTransactionManager transactionManager() {
		// The Seam-aware manager is chosen only when the first system property is set and the
		// second is not; otherwise a plain JpaTransactionManager is returned, with no entity
		// manager factory set here.
		if (System.getProperty(MessageStrings.get("")) != null
				&& System.getProperty(MessageStrings.get("")) == null) {
			return new SeamAwareJpaTransactionManager(emf());
		} else {
			return new JpaTransactionManager();
		}
	}

	@Bean
	public HeartbeatHandler deviceMessageProcessor() {
		return new HeartbeatProcessor(new TransactionTemplate(
				transactionManager()));
	}

	@Bean
	protected PingService createAttributeUpdateService() {
		SimpleAsyncTaskExecutor writerExecutor = new SimpleAsyncTaskExecutor(MessageStrings.get(""));
		// The writer executor runs one task at a time; the other executor keeps
		// SimpleAsyncTaskExecutor's default of no concurrency limit.
		writerExecutor.setConcurrencyLimit(1);
		return new PingService(new SimpleAsyncTaskExecutor(MessageStrings.get("")), writerExecutor,
				deviceAttributesService());
	}

	@Bean
	public DeviceStatsCache deviceStatisticsRepository() {
		final DeviceStatsCache ret = new DeviceStatsCache();
		// The cache is configured through its fields directly, with its client store under the
		// data path.
		ret.standalone = false;
		ret.clientStore = new WlanClientStore(new File(getDataPath()));
		return ret;
	}

	@Bean(scope = "singleton")
	public DeviceManager deviceProvisioningService() {
		// initializes the identity source before the manager is created
		getIdentitySource();
		return new DeviceManagerImpl(
				taskScheduler(),
				eventService(),
				createAttributeUpdateService());
	}

	@Bean
	public DeviceGroupService deviceGroupService() {
		return new DeviceGroupServiceImpl();
	}

	@Bean
	public RemoteProxyFactory deviceProxyFactory() {
		return new RemoteProxyFactory();
	}

	/**
	 * Autodetection is off, so only the four beans in the map are registered; the bean method
	 * calls hand back the same singleton instances that the rest of the application uses.
	 */
	@Bean(lazy = Lazy.FALSE, scope = "singleton")
	protected Object createMBeanExporter() throws Exception {
		MBeanExporter jmx = new MBeanExporter();
		jmx.setAutodetect(false);
		Map<String, Object> mbeans = new HashMap<String, Object>();
		mbeans.put(MessageStrings.get(""), createSchedulerFactory());
		mbeans.put(MessageStrings.get(""), runtimeConfig());
		mbeans.put(MessageStrings.get(""), taskScheduler());
		mbeans.put(MessageStrings.get(""), deviceMessageProcessor().createMBean());
		jmx.setBeans(mbeans);
		return jmx;
	}

	@Bean
	protected SshSessionTask.IdentitySource getIdentitySource() {
		// The key pair comes from this file under the data path via loadOrCreateInitData; any
		// failure becomes a RuntimeException naming the file, which stops creation of every bean
		// that needs the identity source.
		File file = new File(getDataPath() + MessageStrings.get("")); 
		
		try {
			final InitData keys = getSystemService().loadOrCreateInitData(file);
			return new SshSessionTask.IdentitySource(keys.prvKey, keys.pubKey);
		} catch (Exception e) {
			throw new RuntimeException(MessageStrings.get("") + file, e);
		}
	}

	/**
	 * JPA transaction manager that opens a Seam call for transactions begun where no Seam
	 * application context is active, and ends it when the transaction completes or fails to begin.
	 * The thread-local flag records the threads on which it opened a call, so it ends only calls
	 * it began itself.
	 */
	private static class SeamAwareJpaTransactionManager extends
			JpaTransactionManager {
		private static ThreadLocal<Boolean> seamCallActive = new ThreadLocal<Boolean>();

		public SeamAwareJpaTransactionManager(
				EntityManagerFactory entityManagerFactory) {
			super(entityManagerFactory);
		}

		@Override
		protected void doCleanupAfterCompletion(Object transaction) {
			super.doCleanupAfterCompletion(transaction);
			endSeamCall();
		}

		@Override
		protected EntityManager createEntityManagerForTransaction() {
			// This runs within doBegin, so the Seam call exists before the entity manager is
			// created.
			if (!ScopeType.APPLICATION.isContextActive()) {
				seamCallActive.set(true);
				Lifecycle.beginCall();
			}
			return super.createEntityManagerForTransaction();
		}

		private void endSeamCall() {
			// The flag is removed first, so a second cleanup on the same thread does nothing.
			if (seamCallActive.get() != null) {
				seamCallActive.remove();
				if (ScopeType.APPLICATION.isContextActive()) {
					Lifecycle.endCall();
				}
			}
		}

		@Override
		protected void doBegin(Object transaction,
				TransactionDefinition definition) {
			// When super.doBegin throws, doCleanupAfterCompletion is not called for this
			// transaction, so the finally block ends any Seam call the failed begin opened.
			boolean seamCallOwner = true;
			try {
				super.doBegin(transaction, definition);
				seamCallOwner = false;
			} finally {
				if (seamCallOwner) {
					endSeamCall();
				}

			}
		}
	}
}
