// Stands in for Capacitor's @CapacitorPlugin (Capacitor is not served by any registry here).
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The name is the plugin's name on the JS side; BridgeActivity reads it at run time. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /**
     * Required here, while Capacitor's annotation gives the name a default.
     */
    String name();
}
