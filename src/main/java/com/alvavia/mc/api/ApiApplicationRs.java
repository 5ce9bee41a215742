/*
 * JAX-RS application whose getClasses builds a new set on each call, holding just
 * DeviceGroupResource as its resource class.
 */
package com.alvavia.mc.api;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class ApiApplicationRs  extends Application {
	@Override
	public Set<Class<?>> getClasses() {
		final Set<Class<?>> classes = new HashSet<Class<?>>();
		classes.add(DeviceGroupResource.class);
		return classes;
	}
}
