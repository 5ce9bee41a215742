/*
 * Stand-in for Spring JavaConfig's @MBeanExport, which 1.0.0.m3 lacks: on a configuration
 * class it exports the context's annotated MBeans through Spring 2.5's AnnotationMBeanExporter.
 * Read by PluginConfigApplicationContext.
 */
package org.springframework.config.java.plugin.context;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MBeanExport {
}
