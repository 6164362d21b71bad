package com.tallelor.vnaconnectplugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start of this plug-in: a Robolectric run that does the Capacitor bridge's part and no more.
 * Run it with {@code mvn test -Dtest=PluginHostExample -Dcalls=FILE}; FILE has one step a line:
 * <ul>
 * <li>{@code pair ADDRESS NAME}: a bonded device in the (enabled) Bluetooth adapter;</li>
 * <li>{@code Plugin.method {json}}: calls that method of one instance of the plugin class, with a
 * PluginCall on that JSON when the method takes one, and prints its answer;</li>
 * <li>{@code vna HEX...}: the connected VNA sends these bytes; the step waits until the plugin has
 * read them.</li>
 * </ul>
 * Every event is printed, and after each step the bytes that the plugin wrote to the VNA, in hex.
 * Robolectric's Bluetooth shadows stand in for the radio and the VNA link.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {
    /**
     * Listeners are added only for these names, so an event under any other name is neither
     * recorded nor printed.
     */
    static final String[] EVENTS = {"BluetoothConnectionEvent", "ProgrammingEvent_ECUResponse"};

    /**
     * Thread-safe because listeners may be called on the plugin's own threads while the test reads
     * the list.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();
    /**
     * setBondedDevices replaces the whole set, so every device paired so far is kept here and
     * passed again each time.
     */
    private final Set<BluetoothDevice> bonded = new HashSet<>();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    public PluginHostExample() {
        // The plugin's Bluetooth calls need an enabled adapter and the BLUETOOTH_CONNECT grant.
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    @Test
    public void run() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.println("> " + line);
                step(line);
            }
        }
    }

    void step(String line) throws Exception {
        // Limit 2 keeps JSON that contains spaces whole in words[1].
        String[] words = line.trim().split("\\s+", 2);
        if (words[0].equals("pair")) {
            String[] device = words[1].split("\\s+", 2);
            pair(device[0], device.length > 1 ? device[1] : null);
        } else if (words[0].equals("vna")) {
            vna(hex(words[1]));
        } else {
            // The name must contain a dot; without one, name[1] throws
            // ArrayIndexOutOfBoundsException.
            String[] name = words[0].split("\\.");
            PluginCall call = call(name[0], name[1], words.length > 1 ? words[1] : "{}");
            System.out.println(call == null || !call.isAnswered() ? "no answer"
                    : call.getErrorMessage() != null ? "error: " + call.getErrorMessage()
                    : "answer: " + call.getResult());
        }
        // Reading the sink empties it, so each step prints only what it wrote itself.
        byte[] written = written();
        if (written.length > 0) {
            System.out.println("wrote: " + hex(written));
        }
    }

    void pair(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /** Calls a public method of the plugin named pluginName; answers its PluginCall, or null. */
    PluginCall call(String pluginName, String method, String json) throws Exception {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            // One instance per class name, looked up in this package and reused by later steps, so
            // connection state carries over between lines.
            plugin = (Plugin) Class.forName(getClass().getPackage().getName() + "." + pluginName)
                    .getDeclaredConstructor().newInstance();
            for (String event : EVENTS) {
                plugin.addListener(event, data -> {
                    events.add(event + " " + data);
                    System.out.println("event " + event + " " + data);
                });
            }
            plugins.put(pluginName, plugin);
        }
        // The first public method with that name wins, inherited ones included; overloads are not
        // told apart.
        for (Method m : plugin.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                // The JSON is parsed only for a one-parameter method. A method with no parameter
                // gets no call, and null is returned.
                PluginCall call = m.getParameterCount() == 1 ? new PluginCall(new JSObject(json)) : null;
                m.invoke(plugin, call == null ? new Object[0] : new Object[] {call});
                // Waits before returning, so events and writes that the call started are in place
                // before anyone looks at them.
                settle();
                return call;
            }
        }
        throw new NoSuchMethodException(pluginName + "." + method);
    }

    /** The connected VNA sends these bytes; waits until the plugin has read and handled them. */
    void vna(byte[] bytes) throws Exception {
        shadowOf(socket()).getInputStreamFeeder().write(bytes);
        shadowOf(socket()).getInputStreamFeeder().flush();
        settle();
    }

    /** What the plugin has written to the VNA since the last look. */
    byte[] written() throws Exception {
        BluetoothSocket socket = socket();
        if (socket == null) {
            return new byte[0];
        }
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes, 0, bytes.length);
        return bytes;
    }

    private BluetoothSocket socket() {
        Plugin plugin = plugins.get("SimmaVNA");
        // Reads the private field bluetoothSocket by reflection, so renaming that field in
        // SimmaVNA breaks this host.
        return plugin == null ? null : ReflectionHelpers.getField(plugin, "bluetoothSocket");
    }

    /** Waits until the plugin has read what the VNA sent, no connection is being made and the read loop waits. */
    private void settle() throws Exception {
        // Settled means nothing is left unread, no thread is named connection-thread or is inside
        // connectDevice, and any thread in receiveDataFromBT sits in a timed
        // PipedInputStream.read. Renaming these methods or the thread makes every step time out.
        waitFor(() -> (socket() == null || available() == 0)
                && Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> {
            String frames = Arrays.toString(thread.getValue());
            return thread.getKey().getName().equals("connection-thread")
                    || frames.contains("SimmaVNA.connectDevice")
                    || (frames.contains("SimmaVNA.receiveDataFromBT") && !(frames.contains("PipedInputStream.read")
                            && thread.getKey().getState() == Thread.State.TIMED_WAITING));
        }));
    }

    private int available() {
        try {
            return socket().getInputStream().available();
        } catch (Exception e) {
            return 0;
        }
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A step that does not settle within 5 seconds fails with an AssertionError.
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
    }

    static byte[] hex(String text) {
        String[] words = text.trim().split("\\s+");
        byte[] bytes = new byte[words.length];
        for (int i = 0; i < words.length; i++) {
            // Parsed as int, then cast: "C0" gives 192, stored as -64. Text that is not hex throws
            // NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(words[i], 16);
        }
        return bytes;
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // %02X prints a negative byte as its unsigned value, so -64 prints as "C0".
            text.append(String.format("%02X ", b));
        }
        return text.toString().trim();
    }
}
