/* Stand-in for JBoss Seam 2's org.jboss.seam.annotations.faces.Converter (not served by any registry): only the members this project calls. */
package org.jboss.seam.annotations.faces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface Converter {
}
