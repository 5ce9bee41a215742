/* Stand-in for JBoss Seam 2's org.jboss.seam.security.Identity (not served by any registry): only the members this project calls. */
package org.jboss.seam.security;

import java.io.Serializable;
import java.security.Principal;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * The user of a session: the name and password given at login and the
 * principal accepted once the user is authenticated.
 */
@Name("identity")
@Scope(ScopeType.SESSION)
public class Identity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String username;

	private String password;

	private Principal principal;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Marks the user as logged in as the given principal, authenticated
	 * elsewhere.
	 */
	public void acceptExternallyAuthenticatedPrincipal(Principal principal) {
		this.principal = principal;
	}

	/**
	 * Read through {@code #{identity.loggedIn}} of {@code @Restrict}.
	 */
	public boolean isLoggedIn() {
		return principal != null;
	}
}
