// Stand-in for the plug-in framework's annotation that marks a plug-in class (not served by any registry).
package net.xeoh.plugins.base.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PluginImplementation
{
}
