/*
 * Stand-in for Spring JavaConfig's @AnnotationDrivenTx, which 1.0.0.m3 lacks: on a
 * configuration class it applies Spring 2.5's @Transactional support, with the bean
 * named by transactionManager(). Read by PluginConfigApplicationContext.
 */
package org.springframework.config.java.plugin.tx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AnnotationDrivenTx {
	String transactionManager() default "transactionManager";
}
