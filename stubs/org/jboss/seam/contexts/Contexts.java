/* Stand-in for JBoss Seam 2's org.jboss.seam.contexts.Contexts (not served by any registry): only the members this project calls. */
package org.jboss.seam.contexts;

/**
 * Gives the contexts active for the current thread; a context that is not
 * active is returned as null. The application context is shared by all
 * threads but is only active for a thread inside a
 * {@link Lifecycle#beginCall()} / {@link Lifecycle#endCall()} pair.
 */
public class Contexts {

	static final Context APPLICATION = new Context();

	static final ThreadLocal<Context> eventContext = new ThreadLocal<Context>();
	static final ThreadLocal<Context> pageContext = new ThreadLocal<Context>();
	static final ThreadLocal<Context> conversationContext = new ThreadLocal<Context>();
	static final ThreadLocal<Context> sessionContext = new ThreadLocal<Context>();
	static final ThreadLocal<Context> applicationContext = new ThreadLocal<Context>();

	public static Context getEventContext() {
		return eventContext.get();
	}

	public static Context getPageContext() {
		return pageContext.get();
	}

	public static Context getConversationContext() {
		return conversationContext.get();
	}

	public static Context getSessionContext() {
		return sessionContext.get();
	}

	public static Context getApplicationContext() {
		return applicationContext.get();
	}
}
