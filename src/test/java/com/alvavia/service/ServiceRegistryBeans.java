package com.alvavia.service;

import java.lang.reflect.Field;
import java.util.function.Function;

import org.springframework.config.java.context.JavaConfigApplicationContext;

/**
 * Lets a test's own beans stand in ServiceRegistry's context, and puts the context that was there back.
 */
public final class ServiceRegistryBeans {

	private ServiceRegistryBeans() {
	}

	/** @return the context that was there, for {@link #restore(Object)} */
	public static Object replace(final Function<Class<?>, Object> beans) throws Exception {
		Object saved = field().get(null);
		field().set(null, new JavaConfigApplicationContext() {
			@Override
			public <T> T getBean(Class<T> type) {
				return type.cast(beans.apply(type));
			}
		});
		return saved;
	}

	public static void restore(Object saved) throws Exception {
		field().set(null, saved);
	}

	private static Field field() throws NoSuchFieldException {
		Field context = ServiceRegistry.class.getDeclaredField("context");
		context.setAccessible(true);
		return context;
	}
}
