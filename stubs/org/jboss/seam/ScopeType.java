/* Stand-in for JBoss Seam 2's org.jboss.seam.ScopeType (not served by any registry): only the members this project calls. */
package org.jboss.seam;

import org.jboss.seam.contexts.Context;
import org.jboss.seam.contexts.Contexts;

/**
 * The scopes a component can live in. UNSPECIFIED is the default of
 * {@code @Out(scope)}: the value is put in the component's own scope.
 */
public enum ScopeType {
	EVENT, PAGE, CONVERSATION, SESSION, APPLICATION, UNSPECIFIED;

	/**
	 * @return whether the context of this scope is active for the current thread
	 */
	public boolean isContextActive() {
		return getContext() != null;
	}

	Context getContext() {
		switch (this) {
		case EVENT:
			return Contexts.getEventContext();
		case PAGE:
			return Contexts.getPageContext();
		case CONVERSATION:
			return Contexts.getConversationContext();
		case SESSION:
			return Contexts.getSessionContext();
		case APPLICATION:
			return Contexts.getApplicationContext();
		default:
			return null;
		}
	}
}
