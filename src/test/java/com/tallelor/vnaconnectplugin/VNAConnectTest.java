/*
 * Checks VNAConnect's getPairedDevices through PluginHostExample. With no bonded devices, or with
 * Bluetooth unsupported, the call fails with one fixed message. With two bonded devices, it lists
 * each address with its name.
 */
package com.tallelor.vnaconnectplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class VNAConnectTest {

    @Test
    public void getPairedDevicesListsTheBondedDevicesAndFailsWhenThereAreNone() throws Exception {
        PluginHostExample host = new PluginHostExample();
        // Nothing is paired yet, so the call must answer with an error rather than an empty list.
        PluginCall none = host.call("VNAConnect", "getPairedDevices", "{}");
        assertEquals("error in bluetooth", none.getErrorMessage());

        host.pair("00:11:22:33:44:55", "VNA-8610");
        host.pair("66:77:88:99:AA:BB", null);
        JSONArray devices = host.call("VNAConnect", "getPairedDevices", "{}").getResult().getJSONArray("devices");
        assertEquals(2, devices.length());
        // The host keeps bonded devices in a HashSet, so their order in the answer is not fixed,
        // and each entry is matched by its address.
        for (int i = 0; i < 2; i++) {
            if (devices.getJSONObject(i).getString("address").equals("00:11:22:33:44:55")) {
                assertEquals("VNA-8610", devices.getJSONObject(i).getString("name"));
            } else {
                assertEquals("66:77:88:99:AA:BB", devices.getJSONObject(i).getString("address"));
                // The device that was paired with a null name must have no name value in its
                // entry.
                assertNull(devices.getJSONObject(i).opt("name"));
            }
        }
    }

    @Test
    public void getPairedDevicesFailsOnADeviceWithoutBluetooth() throws Exception {
        PluginHostExample host = new PluginHostExample();
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("error in bluetooth", host.call("VNAConnect", "getPairedDevices", "{}").getErrorMessage());
    }
}
