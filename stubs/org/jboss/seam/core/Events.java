/* Stand-in for JBoss Seam 2's org.jboss.seam.core.Events (not served by any registry): only the members this project calls. */
package org.jboss.seam.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import org.jboss.seam.annotations.Observer;
import org.jboss.seam.contexts.Context;
import org.jboss.seam.contexts.Contexts;

/**
 * Raises events: every {@code @Observer} method of the event type that takes
 * as many parameters as were raised is called, on each object held in the
 * contexts active for the current thread.
 */
public class Events {

	private static final Events INSTANCE = new Events();

	public static Events instance() {
		return INSTANCE;
	}

	public void raiseEvent(String type, Object... parameters) {
		if (parameters == null) {
			parameters = new Object[] { null };
		}
		Context[] contexts = { Contexts.getEventContext(), Contexts.getPageContext(),
				Contexts.getConversationContext(), Contexts.getSessionContext(),
				Contexts.getApplicationContext() };
		Map<Object, Boolean> notified = new IdentityHashMap<Object, Boolean>();
		for (Context context : contexts) {
			if (context == null) {
				continue;
			}
			for (Object component : context.getValues()) {
				if (notified.put(component, Boolean.TRUE) == null) {
					notify(component, type, parameters);
				}
			}
		}
	}

	private static void notify(Object component, String type, Object[] parameters) {
		for (Method method : component.getClass().getMethods()) {
			Observer observer = method.getAnnotation(Observer.class);
			if (observer != null && Arrays.asList(observer.value()).contains(type)
					&& method.getParameterTypes().length == parameters.length) {
				try {
					method.invoke(component, parameters);
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					if (cause instanceof RuntimeException) {
						throw (RuntimeException) cause;
					}
					if (cause instanceof Error) {
						throw (Error) cause;
					}
					throw new IllegalStateException("observer of " + type + " failed", cause);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException("observer of " + type + " not accessible", e);
				}
			}
		}
	}
}
