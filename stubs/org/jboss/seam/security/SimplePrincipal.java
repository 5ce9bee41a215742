/* Stand-in for JBoss Seam 2's org.jboss.seam.security.SimplePrincipal (not served by any registry): only the members this project calls. */
package org.jboss.seam.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A principal that is only a name.
 */
public class SimplePrincipal implements Principal, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	public SimplePrincipal(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Principal)) {
			return false;
		}
		String other = ((Principal) obj).getName();
		return name == null ? other == null : name.equals(other);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
