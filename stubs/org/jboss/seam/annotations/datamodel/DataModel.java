/* Stand-in for JBoss Seam 2's org.jboss.seam.annotations.datamodel.DataModel (not served by any registry): only the members this project calls. */
package org.jboss.seam.annotations.datamodel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface DataModel {
}
