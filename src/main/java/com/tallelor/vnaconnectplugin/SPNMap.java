/*
 * Gives J1939 fault codes readable names: an SPN is an index into map and an FMI is an index into
 * fmi. A slot that holds null marks a code without a name, so that code is shown by its number.
 * Both arrays are filled once, when the class loads, and nothing here changes them afterwards.
 */
package com.tallelor.vnaconnectplugin;

/**
 * Names for the J1939 fault codes that DM1 and DM2 report: {@code map} by SPN, {@code fmi} by
 * failure mode identifier. An SPN without a name here is null, and is reported by its number.
 */
public class SPNMap {

    /**
     * Slots run from 0 to 7575, so only SPNs in that range fall inside the array. SPN 5000 has a
     * slot, but the slot holds null.
     */
    public static final String[] map = new String[7576];

    /**
     * Holds exactly 32 entries, indexed by the FMI value itself, so indexes 0 to 31 cover every
     * 5-bit FMI. Indexes 22 to 30 are Reserved, and 31 is Condition exists.
     */
    public static final String[] fmi = {
        "Data valid but above normal operational range - most severe level",
        "Data valid but below normal operational range - most severe level",
        "Data erratic, intermittent or incorrect",
        "Voltage above normal, or shorted to high source",
        "Voltage below normal, or shorted to low source",
        "Current below normal or open circuit",
        "Current above normal or grounded circuit",
        "Mechanical system not responding or out of adjustment",
        "Abnormal frequency or pulse width or period",
        "Abnormal update rate",
        "Abnormal rate of change",
        "Root cause not known",
        "Bad intelligent device or component",
        "Out of calibration",
        "Special instructions",
        "Data valid but above normal operating range - least severe level",
        "Data valid but above normal operating range - moderately severe level",
        "Data valid but below normal operating range - least severe level",
        "Data valid but below normal operating range - moderately severe level",
        "Received network data in error",
        "Data drifted high",
        "Data drifted low",
        "Reserved",
        "Reserved",
        "Reserved",
        "Reserved",
        "Reserved",
        "Reserved",
        "Reserved",
        "Reserved",
        "Reserved",
        "Condition exists"
    };

    static {
        // Only these 17 SPNs get names; every other slot keeps Java's default null.
        map[84] = "Wheel-Based Vehicle Speed";
        map[86] = "Cruise Control Set Speed";
        map[100] = "Engine Oil Pressure";
        map[102] = "Engine Intake Manifold #1 Pressure";
        map[105] = "Engine Intake Manifold 1 Temperature";
        map[110] = "Engine Coolant Temperature";
        map[166] = "Engine Rated Power";
        map[183] = "Engine Fuel Rate";
        map[190] = "Engine Speed";
        map[235] = "Engine Total Idle Hours";
        map[236] = "Engine Total Idle Fuel Used";
        map[237] = "Vehicle Identification Number";
        map[245] = "Total Vehicle Distance";
        map[247] = "Engine Total Hours of Operation";
        map[248] = "Total Power Takeoff Hours";
        map[250] = "Engine Total Fuel Used";
        map[917] = "High Resolution Total Vehicle Distance";
    }
}
