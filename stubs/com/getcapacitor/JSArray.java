// Stand-in for Capacitor's Android classes (com.getcapacitor), which ship only as Gradle library
// source: the members that this plugin calls, and no more.
package com.getcapacitor;

import org.json.JSONArray;

/** A JSON array that is handed between the app's JavaScript and a plugin. */
public class JSArray extends JSONArray {
}
