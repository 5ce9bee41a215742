/*
 * Stand-in for the plug-in handling of Spring JavaConfig, which 1.0.0.m3 lacks: a
 * JavaConfigApplicationContext that reads @AnnotationDrivenConfig, @AnnotationDrivenTx and
 * @MBeanExport on its configuration classes and registers Spring 2.5's own processors for them.
 */
package org.springframework.config.java.plugin;

import java.lang.management.ManagementFactory;

import org.springframework.aop.config.AopConfigUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.config.java.context.JavaConfigApplicationContext;
import org.springframework.config.java.plugin.context.AnnotationDrivenConfig;
import org.springframework.config.java.plugin.context.MBeanExport;
import org.springframework.config.java.plugin.tx.AnnotationDrivenTx;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter;
import org.springframework.transaction.annotation.AnnotationTransactionAttributeSource;
import org.springframework.transaction.interceptor.BeanFactoryTransactionAttributeSourceAdvisor;
import org.springframework.transaction.interceptor.TransactionInterceptor;

public class PluginConfigApplicationContext extends JavaConfigApplicationContext {
	public PluginConfigApplicationContext(Class<?>... configClasses) {
		super(configClasses);
	}

	@Override
	protected void registerDefaultPostProcessors() {
		super.registerDefaultPostProcessors();
		addBeanFactoryPostProcessor(new BeanFactoryPostProcessor() {
			public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
				for (Class<?> c : getConfigClasses()) {
					registerPlugins(c, (BeanDefinitionRegistry) beanFactory);
				}
			}
		});
	}

	private static void registerPlugins(Class<?> c, BeanDefinitionRegistry registry) {
		if (c.isAnnotationPresent(AnnotationDrivenConfig.class)) {
			AnnotationConfigUtils.registerAnnotationConfigProcessors(registry);
		}
		AnnotationDrivenTx tx = c.getAnnotation(AnnotationDrivenTx.class);
		if (tx != null && !registry.containsBeanDefinition(TransactionInterceptor.class.getName())) {
			AopConfigUtils.registerAutoProxyCreatorIfNecessary(registry);
			RootBeanDefinition source = new RootBeanDefinition(AnnotationTransactionAttributeSource.class);
			registry.registerBeanDefinition(AnnotationTransactionAttributeSource.class.getName(), source);

			RootBeanDefinition interceptor = new RootBeanDefinition(TransactionInterceptor.class);
			interceptor.getPropertyValues().addPropertyValue("transactionManager",
					new RuntimeBeanReference(tx.transactionManager()));
			interceptor.getPropertyValues().addPropertyValue("transactionAttributeSource",
					new RuntimeBeanReference(AnnotationTransactionAttributeSource.class.getName()));
			registry.registerBeanDefinition(TransactionInterceptor.class.getName(), interceptor);

			RootBeanDefinition advisor = new RootBeanDefinition(BeanFactoryTransactionAttributeSourceAdvisor.class);
			advisor.setRole(org.springframework.beans.factory.config.BeanDefinition.ROLE_INFRASTRUCTURE); // the auto proxy creator takes only these
			advisor.getPropertyValues().addPropertyValue("transactionAttributeSource",
					new RuntimeBeanReference(AnnotationTransactionAttributeSource.class.getName()));
			advisor.getPropertyValues().addPropertyValue("adviceBeanName", TransactionInterceptor.class.getName());
			registry.registerBeanDefinition(BeanFactoryTransactionAttributeSourceAdvisor.class.getName(), advisor);
		}
		if (c.isAnnotationPresent(MBeanExport.class)
				&& !registry.containsBeanDefinition(AnnotationMBeanExporter.class.getName())) {
			// Spring 2.5 takes Java 17 for a JDK older than 1.5 and would not find the platform server itself
			RootBeanDefinition exporter = new RootBeanDefinition(AnnotationMBeanExporter.class);
			exporter.getPropertyValues().addPropertyValue("server", ManagementFactory.getPlatformMBeanServer());
			registry.registerBeanDefinition(AnnotationMBeanExporter.class.getName(), exporter);
		}
	}
}
