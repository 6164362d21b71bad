// Stand-in for Capacitor's Android classes (com.getcapacitor), which ship only as Gradle library
// source: the members that this plugin calls, and no more.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a class as a plugin that the host can load. */
@Retention(RetentionPolicy.RUNTIME)
public @interface NativePlugin {
}
