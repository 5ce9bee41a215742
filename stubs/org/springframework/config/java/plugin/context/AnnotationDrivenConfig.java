/*
 * Stand-in for Spring JavaConfig's @AnnotationDrivenConfig, which 1.0.0.m3 lacks:
 * on a configuration class it turns on Spring 2.5's annotation-driven injection
 * (@Autowired, @PersistenceContext, ...). Read by PluginConfigApplicationContext.
 */
package org.springframework.config.java.plugin.context;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AnnotationDrivenConfig {
}
