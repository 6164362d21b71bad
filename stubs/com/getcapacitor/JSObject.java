// Stand-in for Capacitor's Android classes (com.getcapacitor), which ship only as Gradle library
// source: the members that this plugin calls, and no more.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object that is handed between the app's JavaScript and a plugin. */
public class JSObject extends JSONObject {

    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
