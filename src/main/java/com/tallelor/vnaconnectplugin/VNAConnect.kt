/*
 * Exposes the phone's bonded Bluetooth devices to the JavaScript side as a Capacitor plugin.
 * getPairedDevices reads the bonded set from the adapter held since construction and turns each
 * device into a name/address object. It resolves the call with these under "devices", or rejects
 * it when the set is empty.
 */
package com.tallelor.vnaconnectplugin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.NativePlugin
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod

@NativePlugin
class VNAConnect : Plugin() {

    /**
     * Resolved once when the plugin is constructed; null on a device without Bluetooth.
     */
    private val btAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    @PluginMethod
    fun getPairedDevices(call: PluginCall) {
        // A null adapter becomes an empty set here, so a device without Bluetooth takes the error
        // branch instead of throwing.
        val pairedDevices: Set<BluetoothDevice> = btAdapter?.bondedDevices ?: emptySet()
        val ret = JSObject()
        val devicesArray = JSArray()

        if (!pairedDevices.isEmpty()) {
            for (device in pairedDevices) {
                val deviceObject = JSObject()
                deviceObject.put("name", device.name)
                deviceObject.put("address", device.address)
                devicesArray.put(deviceObject)
            }
            ret.put("devices", devicesArray)
            call.success(ret)
        } else {
            // Reached both when nothing is bonded and when there is no adapter, with the same
            // message for either case.
            call.error("error in bluetooth")
        }
    }
}
