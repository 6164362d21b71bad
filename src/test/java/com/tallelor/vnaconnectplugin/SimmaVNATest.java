/*
 * Drives the SimmaVNA plugin through PluginHostExample. Each test connects to one bonded address
 * and feeds in VNA frames built by frame and j1939. It then checks what getStatsData or
 * getDebugData return, which events fired and which bytes the plugin wrote. Expected writes are
 * also built with frame and compared as hex strings.
 */
package com.tallelor.vnaconnectplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimmaVNATest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final PluginHostExample host = new PluginHostExample();

    @After
    public void disconnect() throws Exception {
        host.call("SimmaVNA", "disconnectBT", "{}");
    }

    private void connect() throws Exception {
        host.pair(ADDRESS, "VNA-8610");
        // connect must resolve with an empty object, and the first event must be the connected
        // one; later tests read events by index and rely on this.
        assertEquals("{}", host.call("SimmaVNA", "connect", "{\"address\":\"" + ADDRESS + "\"}").getResult().toString());
        assertEquals("BluetoothConnectionEvent {\"event\":\"CONNECTED-INSECURE\"}", host.events.get(0));
    }

    /** A VNA frame: C0, then 00 LEN, the body and a checksum, with C0 and DB escaped. */
    static byte[] frame(int... body) {
        int[] bytes = new int[body.length + 3];
        bytes[1] = body.length + 1;
        System.arraycopy(body, 0, bytes, 2, body.length);
        int sum = 0;
        for (int b : bytes) {
            sum += b;
        }
        // The checksum makes the unescaped bytes after C0 sum to zero modulo 256. For frame(1, 0,
        // 0, 0xF0, 0x04) the sum is 0+6+1+0+0+240+4 = 251, and -251 & 0xFF = 5.
        bytes[bytes.length - 1] = -sum & 0xFF;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xC0);
        for (int b : bytes) {
            if (b == 0xC0 || b == 0xDB) {
                out.write(0xDB);
                out.write(b == 0xC0 ? 0xDC : 0xDD);
            } else {
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    /** A J1939 reply from the VNA: type 6, port 0, the PGN, dst FF, the source address, 1 byte, data. */
    static byte[] j1939(int pgn, int sa, int... data) {
        int[] body = new int[8 + data.length];
        int[] head = {6, 0, pgn >> 16, (pgn >> 8) & 0xFF, pgn & 0xFF, 0xFF, sa, 0};
        System.arraycopy(head, 0, body, 0, 8);
        System.arraycopy(data, 0, body, 8, data.length);
        return frame(body);
    }

    private JSONObject stats() throws Exception {
        return new JSONObject(host.call("SimmaVNA", "getStatsData", "{}").getResult().getString("data"));
    }

    @Test
    public void liveDataReachesGetStatsDataInEitherUnits() throws Exception {
        connect();
        // The bytes 0xE0, 0x2E are read low byte first as 0x2EE0 = 12000, which gives the stated
        // 1500 rpm at 0.125 rpm a step.
        host.vna(j1939(0xF004, 0, 0xFF, 0xFF, 0xFF, 0xE0, 0x2E, 0xFF, 0xFF, 0xFF)); // 1500 rpm
        host.vna(j1939(0xFEEE, 0, 130, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF)); // 90 C
        host.vna(j1939(0xFEEF, 0, 0xFF, 0xFF, 0xFF, 100, 0xFF, 0xFF, 0xFF, 0xFF)); // 400 kPa
        host.vna(j1939(0xFEF1, 0, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 100, 0xFF, 0xFF)); // 100 km/h
        host.vna(j1939(0xFEE0, 0, 0xFF, 0xFF, 0xFF, 0xFF, 0x40, 0x1F, 0, 0)); // 1000 km
        host.vna(j1939(0xFEE9, 0, 0xE8, 0x03, 0, 0, 0xFF, 0xFF, 0xFF, 0xFF)); // 500 l
        host.vna(j1939(0xFEE5, 0, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF)); // hours not available
        JSONObject data = stats();
        assertEquals("1500.0", data.getString("EngineSpeed"));
        assertEquals("194.0\u00B0F", data.getString("Coolant"));
        assertEquals("58.0", data.getString("Oil Pressure"));
        // These values are in miles, gallons and Fahrenheit: 100 km/h gives 62.1, 1000 km gives
        // 621.4, and 500 l gives 132.1 gallons. MPG is 621.4 / 132.1, which rounds to 4.7.
        assertEquals("62.1", data.getString("RoadSpeed"));
        assertEquals("621.4", data.getString("Odometer"));
        assertEquals("132.1", data.getString("TotalFuel"));
        assertEquals("4.7", data.getString("MPG"));
        assertEquals("-", data.getString("Hours"));

        // After switchUnits, the two readings are sent again before the stats are read, and the
        // metric values come back with no decimal.
        host.call("SimmaVNA", "switchUnits", null);
        host.vna(j1939(0xFEEE, 0, 130, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF));
        host.vna(j1939(0xFEF1, 0, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 100, 0xFF, 0xFF));
        data = stats();
        assertEquals("90\u00B0C", data.getString("Coolant"));
        assertEquals("100", data.getString("RoadSpeed"));
    }

    @Test
    public void theGatewayStatsPacketFillsFramesAndFirmwareAndAsksForEngineSpeed() throws Exception {
        connect();
        // 0x12, 0x34 are read high byte first as 4660 frames, and the last byte, 7, is the
        // firmware version. The plugin answers by writing one frame whose body ends in F0 04.
        host.vna(frame(23, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x12, 0x34, 50, 7));
        JSONObject data = stats();
        assertEquals("4660 frames", data.getString("Frames"));
        assertEquals("7", data.getString("Firmware Version"));
        assertEquals(PluginHostExample.hex(frame(1, 0, 0, 0xF0, 0x04)), PluginHostExample.hex(host.written()));
    }

    @Test
    public void theReadLoopUnescapesBytesAndDropsFramesWithABadChecksum() throws Exception {
        connect();
        byte[] bad = j1939(0xFEEE, 0, 130, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        // This frame's checksum is 0x83, which is not escaped, so the increment changes only the
        // checksum. The frame must be dropped, which leaves Coolant as a dash.
        bad[bad.length - 1]++;
        host.vna(bad);
        assertEquals("-", stats().getString("Coolant"));
        // The byte 0xDB goes out as DB DD, and the read loop must restore it to 219. With the
        // offset that takes 130 to 90 C, 219 becomes 179 C, which is 354.2°F.
        byte[] escaped = j1939(0xFEEE, 0, 0xDB, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF); // 179 C
        assertTrue(PluginHostExample.hex(escaped).contains(" DB DD "));
        host.vna(escaped);
        assertEquals("354.2\u00B0F", stats().getString("Coolant"));
    }

    @Test
    public void sendDataWritesOneJ1939Frame() throws Exception {
        connect();
        assertTrue(host.call("SimmaVNA", "sendData",
                "{\"PGN\":61184,\"DESTINATION\":0,\"SOURCEADDRESS\":249,\"BASE64DATA\":\"AQIDBAUGBwg=\"}").isAnswered());
        // The body is 53, 0, the PGN as 00 EF 00 high byte first, destination 00, source F9 (249),
        // then 6 and the data bytes 01 to 08.
        assertEquals(PluginHostExample.hex(frame(53, 0, 0, 0xEF, 0, 0, 0xF9, 6, 1, 2, 3, 4, 5, 6, 7, 8)),
                PluginHostExample.hex(host.written()));
    }

    @Test
    public void clearDTCWritesTheClearAndReadFaultsRequests() throws Exception {
        connect();
        assertTrue(host.call("SimmaVNA", "clearDTC", "{}").isAnswered());
        String clear = PluginHostExample.hex(frame(53, 0, 0, 0, 0, 0xFF, 0xFC, 6, 0xCC, 0xFE, 0));
        String readFaults = PluginHostExample.hex(frame(53, 0, 0, 0, 0, 0xFF, 0xFC, 6, 0xCB, 0xFE, 0));
        String mconn = PluginHostExample.hex(frame(0x1D, 0, 0, 3, 0xD0, 0x90, 0, 0, 0, 2, 0x72));
        // The bytes are compared as one string, so all three frames must be written in this order
        // by the one call. The first two frames differ only in CC against CB.
        assertEquals(clear + " " + readFaults + " " + mconn, PluginHostExample.hex(host.written()));
    }

    @Test
    public void aProprietaryReplyReachesProgrammingListeners() throws Exception {
        connect();
        host.vna(j1939(0xEF00, 0, 1, 2, 3, 4, 5, 6, 7, 8));
        // Index 0 holds the connected event, so the reply's event is the second one.
        String event = host.events.get(1);
        assertTrue(event, event.startsWith("ProgrammingEvent_ECUResponse "));
        JSONObject bytes = new JSONObject(event.substring(event.indexOf(' ') + 1))
                .getJSONObject("ProgrammingEvent_ECUResponse");
        for (int i = 0; i < 8; i++) {
            assertEquals(i + 1, bytes.getInt("byte" + i));
        }
    }

    @Test
    public void faultCodesReachGetDebugDataByNameOrNumber() throws Exception {
        connect();
        // After the two lamp bytes, each fault takes four bytes: the SPN low byte first, the FMI
        // and the occurrence count. 0x88, 0x13 is SPN 5000, which has no name, so it is reported
        // by number.
        host.vna(j1939(0xFECA, 0, 0x04, 0xFF, 110, 0, 3, 1, 0x88, 0x13, 4, 2)); // SPN 110 FMI 3, SPN 5000 FMI 4
        host.vna(j1939(0xFECB, 0, 0x00, 0xFF, 190, 0, 2, 5)); // SPN 190 FMI 2
        JSONObject data = new JSONObject(host.call("SimmaVNA", "getDebugData", "{}").getResult().getString("data"));
        JSONArray active = new JSONArray(data.getString("ActiveFaults"));
        assertEquals("Engine Coolant Temperature - Voltage above normal, or shorted to high source (1 occurrences)",
                active.getString(0));
        assertEquals("SPN 5000 FMI 4 (2 occurrences)", active.getString(1));
        assertEquals("[\"Engine Speed - Data erratic, intermittent or incorrect (5 occurrences)\"]",
                data.getString("InactiveFaults"));
    }

    @Test
    public void disconnectBTClosesTheLink() throws Exception {
        connect();
        assertTrue(host.call("SimmaVNA", "disconnectBT", "{}").isAnswered());
        assertEquals("[BluetoothConnectionEvent {\"event\":\"CONNECTED-INSECURE\"}, "
                + "BluetoothConnectionEvent {\"event\":\"DISCONNECTED\"}]", host.events.toString());
    }

    @Test
    public void connectToADeviceThatCannotBeReachedSendsError() throws Exception {
        host.pair(ADDRESS, "VNA-8610");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.call("SimmaVNA", "connect", "{\"address\":\"" + ADDRESS + "\"}");
        assertEquals("BluetoothConnectionEvent {\"event\":\"ERROR\"}", host.events.get(0));
    }
}
