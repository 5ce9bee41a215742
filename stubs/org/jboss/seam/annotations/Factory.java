/* Stand-in for JBoss Seam 2's org.jboss.seam.annotations.Factory (not served by any registry): only the members this project calls. */
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jboss.seam.ScopeType;

@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Factory {
	String value();

	ScopeType scope();
}
