// Stand-in for Capacitor's Android classes (com.getcapacitor), which ship only as Gradle library
// source: the members that this plugin calls, and no more.
package com.getcapacitor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Base class of a plugin: hands the events that it sends to the listeners that the host registered. */
public class Plugin {
    private final Map<String, List<Consumer<JSObject>>> listeners = new ConcurrentHashMap<>();

    /** Registers a listener for the events named eventName, as the app's addListener does. */
    public void addListener(String eventName, Consumer<JSObject> listener) {
        // Capacitor's addListener is a plugin method that takes a PluginCall from JavaScript; this
        // stub takes a Java consumer instead.
        listeners.computeIfAbsent(eventName, name -> new CopyOnWriteArrayList<>()).add(listener);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (Consumer<JSObject> listener : listeners.getOrDefault(eventName, List.of())) {
            listener.accept(data);
        }
    }
}
