/* Stand-in for JBoss Seam 2's org.jboss.seam.contexts.Lifecycle (not served by any registry): only the members this project calls. */
package org.jboss.seam.contexts;

/**
 * Starts and ends a call outside of a web request: while the call runs the
 * current thread has fresh event, conversation and session contexts and the
 * shared application context.
 */
public class Lifecycle {

	public static void beginCall() {
		Contexts.eventContext.set(new Context());
		Contexts.conversationContext.set(new Context());
		Contexts.sessionContext.set(new Context());
		Contexts.applicationContext.set(Contexts.APPLICATION);
	}

	public static void endCall() {
		Contexts.eventContext.remove();
		Contexts.pageContext.remove();
		Contexts.conversationContext.remove();
		Contexts.sessionContext.remove();
		Contexts.applicationContext.remove();
	}
}
