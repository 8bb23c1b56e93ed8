/* Stand-in for the host program: only what the plug-in calls. */
package net.catcloud.plugin.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CATPlugin {
	String name();

	String version();
}
