/* Stand-in for JBoss Seam 2's org.jboss.seam.Component (not served by any registry): only the members this project calls. */
package org.jboss.seam;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.contexts.Context;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;

/**
 * Looks up component instances in the contexts active for the current thread.
 * A component looked up by class is created when missing: the no-argument
 * constructor is called, {@code @Logger} fields of type {@link Log} are set,
 * {@code @Create} methods are called and the instance is stored under its
 * {@code @Name} in the context of its {@code @Scope} (CONVERSATION when the
 * class has none), if that context is active. Lookups by name only find
 * instances already stored.
 */
public class Component {

	private static final ScopeType[] LOOKUP_ORDER = { ScopeType.EVENT,
			ScopeType.PAGE, ScopeType.CONVERSATION, ScopeType.SESSION,
			ScopeType.APPLICATION };

	public static Object getInstance(Class<?> clazz) {
		return getInstance(clazz, true);
	}

	public static Object getInstance(Class<?> clazz, boolean create) {
		String name = componentName(clazz);
		Object instance = getInstance(name, false);
		if (instance == null && create) {
			instance = newInstance(clazz);
			Scope scope = clazz.getAnnotation(Scope.class);
			Context context = (scope != null ? scope.value() : ScopeType.CONVERSATION).getContext();
			if (context != null) {
				context.set(name, instance);
			}
		}
		return instance;
	}

	public static Object getInstance(String name) {
		return getInstance(name, true);
	}

	public static Object getInstance(String name, boolean create) {
		for (ScopeType scope : LOOKUP_ORDER) {
			Context context = scope.getContext();
			if (context != null) {
				Object value = context.get(name);
				if (value != null) {
					return value;
				}
			}
		}
		return null;
	}

	public static Object getInstance(String name, ScopeType scope) {
		Context context = scope.getContext();
		return context != null ? context.get(name) : null;
	}

	private static String componentName(Class<?> clazz) {
		Name name = clazz.getAnnotation(Name.class);
		return name != null ? name.value() : clazz.getName();
	}

	private static Object newInstance(Class<?> clazz) {
		try {
			Constructor<?> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			Object instance = constructor.newInstance();
			for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (field.isAnnotationPresent(Logger.class) && field.getType() == Log.class) {
						field.setAccessible(true);
						Object target = Modifier.isStatic(field.getModifiers()) ? null : instance;
						if (field.get(target) == null) {
							field.set(target, Logging.getLog(clazz));
						}
					}
				}
			}
			for (Method method : clazz.getMethods()) {
				if (method.isAnnotationPresent(Create.class) && method.getParameterTypes().length == 0) {
					method.invoke(instance);
				}
			}
			return instance;
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("could not create component " + clazz.getName(), e.getCause());
		} catch (Exception e) {
			throw new IllegalStateException("could not create component " + clazz.getName(), e);
		}
	}
}
