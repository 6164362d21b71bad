// Stand-in for Capacitor's Android classes (com.getcapacitor), which ship only as Gradle library
// source: the members that this plugin calls, and no more.
package com.getcapacitor;

/** One call from the app's JavaScript: its data, and the answer that the plugin gives it. */
public class PluginCall {
    private final JSObject data;
    private volatile boolean answered;
    private volatile JSObject result;
    private volatile String errorMessage;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        return data.optString(name, null);
    }

    public void resolve() {
        success(new JSObject());
    }

    /**
     * Capacitor sends the answer over the bridge to JavaScript; this stub only stores it for the
     * test, and a later answer replaces an earlier one.
     */
    public void success(JSObject result) {
        this.result = result;
        answered = true;
    }

    public void error(String message) {
        errorMessage = message;
        answered = true;
    }

    /** Whether the plugin has answered this call, with a result or an error. */
    public boolean isAnswered() {
        return answered;
    }

    /** The resolved data, or null when the call was not resolved. */
    public JSObject getResult() {
        return result;
    }

    /** The error message, or null when the call did not fail. */
    public String getErrorMessage() {
        return errorMessage;
    }
}
