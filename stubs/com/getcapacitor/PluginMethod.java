// Stand-in for Capacitor's Android classes (com.getcapacitor), which ship only as Gradle library
// source: the members that this plugin calls, and no more.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a plugin method that the app's JavaScript may call through the host. */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {
}
