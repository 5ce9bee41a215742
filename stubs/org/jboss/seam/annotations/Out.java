/* Stand-in for JBoss Seam 2's org.jboss.seam.annotations.Out (not served by any registry): only the members this project calls. */
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jboss.seam.ScopeType;

@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Out {
	boolean required() default true;

	ScopeType scope() default ScopeType.UNSPECIFIED;
}
