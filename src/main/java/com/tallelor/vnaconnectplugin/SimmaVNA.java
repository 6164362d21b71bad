/*
 * Bridges a JavaScript app to a vehicle network adapter over Bluetooth RFCOMM, as a Capacitor
 * plugin whose @PluginMethod entry points connect, disconnect, send frames and return collected
 * data. Once connected, a background reader thread pushes every received byte through a framing
 * state machine. That state machine rebuilds 0xC0-delimited, byte-stuffed packets, checks their
 * checksum and hands them to processPacket, which decodes J1939 parameter groups into display
 * strings in the shared newData map. Outgoing commands are built by methods that lay out a header,
 * length, type and checksum, byte-stuff the result into a TxStruct, and pass it to sendCommand for
 * writing to the socket. The socket, the connected flag, the frame buffer, the unit flag and the
 * odometer and fuel totals are shared between the plugin-call threads and the reader thread.
 */
package com.tallelor.vnaconnectplugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Capacitor plugin keeping one Bluetooth connection and the decoded readings for it; JS either
 * polls the readings with getStatsData and getDebugData or hears about them through the events
 * sent by updateListeners.
 */
@NativePlugin()
public class SimmaVNA extends Plugin {

    /**
     * Unit suffixes appended after DEGREE when temperatures are formatted in processPacket.
     */
    private static final String CELSIUS = "C";
    private static final String FAHRENHEIT = "F";
    private static final String DEGREE = "\u00B0";
    /**
     * Conversion factors applied in processPacket whenever using_metric is false, so raw metric
     * readings are shown in imperial units.
     */
    private static final double PSI_TO_KPA = 6.89475729;
    private static final double KPA_TO_PSI = 0.145037738;
    private static final double KM_TO_MI = 0.621371;
    private static final double MI_TO_KM = 1.60934;
    private static final double KW_TO_HP = 1.34102209;

    /**
     * Raw readings equal to or above ERR_8, ERR_16 or ERR_32 (for 1-, 2- and 4-byte fields) are
     * not stored; processPacket accepts a value only when it is strictly below the matching limit.
     */
    public static final int ERR_8 = 0xFB;
    private static final Integer MAX_8 = 0xFF;
    public static final int ERR_16 = 0xFB00;
    private static final Integer MAX_16 = 0xFFFF;
    public static final long ERR_32 = 0xFB000000L;
    private static final Integer MAX_32 = 0xFFFFFFFF;

    /**
     * Packet type bytes carried in byte 2 of a frame for driver login and logout.
     */
    private static final byte VNA_MSG_LOGIN   = 0x55;
    private static final byte VNA_MSG_LOGOUT  = 0x56;

    /**
     * Packet types for setting the odometer and for the record total, batch and discard exchange
     * driven from processPacket.
     */
    private static final byte VNA_MSG_ODOMETER = 0x2E;
    private static final byte VNA_MSG_REC_TOTAL = 0x50;
    private static final byte VNA_MSG_REC_BATCH = 0x51;
    private static final byte VNA_MSG_REC_DISCARD = 0x52;

    /**
     * Generic request type; the requested message type follows it in byte 3, as in
     * requestNumberOfRecords and requestRecordBatch.
     */
    private static final byte VNA_MSG_REQ = (byte)0xFF;

    /**
     * PGNs given a filter-add frame by init_j1939; with no entries that loop sends nothing.
     */
    public static final long INIT_J1939_FILTERS[] = {
	};

    /**
     * PGNs that init_lpf both adds a filter for and requests once.
     */
    public static final long INIT_J1939_REQUESTS[] = {
    		0x00FEE7	// PTO hours
    };

    // packet protocol stuff
    private static final int FA_J1939 = 1;
    /**
     * Packet type codes stored in byte 2 of each frame; processPacket dispatches on RX_J1939 and
     * STATS, and the builders use FA/FD_J1939 for filter add/delete and TX_J1939 for transmit.
     */
    private static final int FD_J1939 = 2;
    private static final int FA_J1708 = 3;
    private static final int FD_J1708 = 4;
    private static final int RX_J1939 = 6;
    private static final int TX_J1939 = 53;
    private static final int TX_J1708 = 8;
    private static final int RX_J1708 = 9;
    private static final int GPS = 69;
    protected static final int STATS = 23;

    /**
     * Framing bytes: 0xC0 starts every frame, and a 0xC0 or 0xDB inside a frame is sent as 0xDB
     * followed by 0xDC or 0xDD respectively.
     */
    private static final byte RS232_FLAG =            (byte)0xC0; //Start/Stop byte
    private static final byte RS232_ESCAPE =          (byte)0xDB;
    private static final byte RS232_ESCAPE_FLAG =     (byte)0xDC;	// <ESC><DC> = <C0>
    private static final byte RS232_ESCAPE_ESCAPE =   (byte)0xDD;	// <ESC><DD> = <ESC>

    /**
     * Type byte of the frame built by mconn.
     */
    private static final byte MCONN_EXT = (byte)0x1D;

    private static final Integer UPDATE_VERSION = 0;

    /**
     * Type byte of the frame built by lpfAdd.
     */
    private static final byte VMSG_LPF = (byte)'2';

    /**
     * A frame whose type byte is 0 is counted in ack_count.
     */
    private static final int ACK = 0x00;

    /**
     * Holds the latest proprietary 0xEF00 response, keyed by "61184", as a map of its eight data
     * bytes.
     */
    private JSObject directReadData = new JSObject();

	/**
	 * Liters/gallons factors; only L_TO_GAL is applied in processPacket.
	 */
	private static final double GAL_TO_L = 3.78541;

	private static final double L_TO_GAL = 0.264172;

	private MenuItem connect_button = null;

	static final private String TAG = "";

	/**
	 * Decoded fault descriptions for DM1 and DM2; these static lists are replaced by each
	 * constructor call and cleared before each refill.
	 */
	private static List<String> active_list;
    private static List<String> inactive_list;
    /**
     * Number of ACK frames received; only incremented.
     */
    private int ack_count = 0;
    /**
     * Selects metric or imperial output in processPacket; toggled by switchUnits.
     */
    private boolean using_metric = false;
	/**
	 * Cleared by connectDevice; reconnect passes !stats as the backup flag, so while it is false
	 * reconnects go straight to the reflection socket.
	 */
	private boolean stats = false;
	/**
	 * Set on the first STATS frame of a connection so init_j1939 runs once; connect and disconnect
	 * clear it.
	 */
	private boolean filters_enabled = false;
	/**
	 * Source address currently preferred for the odometer from 0x00FEE0 (odo_sa) and 0x00FEC1
	 * (hr_odo_sa); 0 (set by connect) accepts any source until 0x17, 0x31 or 0x00 (stored as 0x01)
	 * is seen.
	 */
	private int odo_sa = 0xFF;
	private int hr_odo_sa = 0xFF;
    /**
     * Last odometer and total-fuel values in display units, the two inputs to calculateMPG.
     */
    private double odo = 0;
    private double totalFuel = 0;

    // message buffer stuff
    private byte[] m_buffer;
    /**
     * m_size is the expected byte count of the current frame (length field plus 2), -1 until two
     * bytes have arrived; m_count is the number of bytes stored so far.
     */
    private int m_size;
    private int m_count;
    /**
     * isInvalid discards bytes until the next 0xC0, after a bad escape or after a complete packet;
     * isStuffed means the previous byte was 0xDB.
     */
    private boolean isInvalid;
    private boolean isStuffed;
    /**
     * Set when a STATS frame reports 10 or fewer frames; cleared by connect and disconnect.
     */
    private boolean using1708;
    /**
     * Service UUID for the first, insecure socket attempt in connectDevice.
     */
    private static final UUID sppUUID = UUID.fromString(
    		"00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket bluetoothSocket;
    private String address;
    /**
     * Besides marking a live link, connected keeps the reader loop running even after its thread
     * is interrupted.
     */
    private boolean connected;

    private Handler mHandler = null;
    private HandlerThread mHandlerThread = null;

    /**
     * debugData holds JSON strings of the fault lists for getDebugData; newData holds every
     * display value as a string keyed by name.
     */
    private HashMap<String, String> debugData;
    private HashMap<String, String> newData;

    /**
     * Every display key is preset to "-", so getStatsData finds a non-empty map and calculateMPG
     * can read "FuelEconomy" without getting null.
     */
    public SimmaVNA() {
        active_list = new ArrayList<>();
        inactive_list = new ArrayList<>();
        directReadData = new JSObject();
        debugData = new HashMap<String, String>();
        newData = new HashMap<String, String>();

        newData.put("EngineSpeed", "-");

        newData.put("Coolant", "-");
        newData.put("Oil Pressure", "-");
        newData.put("Boost", "-");
        newData.put("Intake", "-");
        newData.put("FuelRate", "-");

        newData.put("Make", "-");
        newData.put("Model", "-");
        newData.put("Serial", "-");

        newData.put("Odometer", "-");
        newData.put("Hours", "-");

        newData.put("VIN", "-");
        newData.put("Frames", "-");
        newData.put("IdleHours", "-");
        newData.put("IdleFuel", "-");
        newData.put("TotalFuel", "-");
        newData.put("FuelEconomy", "-");
        newData.put("Power", "-");
        newData.put("MPG", "-");

        newData.put("Cruise", "-");
        newData.put("RoadSpeed", "-");
        newData.put("PTOHours", "-");
    }

    /**
     * Encoded frame plus the number of valid bytes; buf may be longer than len, and sendCommand
     * writes only the first len bytes.
     */
    class TxStruct {
    	private byte[] buf = new byte[10];
    	private int len = 0;

    	public TxStruct() {
    		this.buf = new byte[10];
    		this.len = 0;
    	}

    	public TxStruct(int bufSize,int len) {
    		this.buf = new byte[bufSize];
    		this.len = len;
    	}

    	/**
    	 * Keeps the given array itself, so later writes through setBuf change the caller's array
    	 * too.
    	 */
    	public TxStruct(byte[] buf, int len) {
    		this.buf = buf;
    		this.len = len;
    	}

    	public int getLen(){
    		return this.len;
    	}

    	public void setLen(int len) {
    		this.len = len;
    	}

    	/**
    	 * Indexes outside the array are ignored rather than throwing.
    	 */
    	public void setBuf(int ix, byte c) {
    		if (ix >= 0 && ix < this.buf.length) {
    			this.buf[ix] = c;
    		}
    	}

    	public byte[] getBuf() {
    		return this.buf;
    	}
    }

    /**
     * Serializes the map with Gson into a JSObject, nests it under the event name and notifies
     * listeners; any failure is only logged.
     */
    public void updateListeners(final String eventname,final HashMap data){
        try{
            JSObject jsADResponse = new JSObject();
            jsADResponse.put(eventname, new JSObject(new Gson().toJson(data)));

            notifyListeners(eventname, jsADResponse); //send statistic data back to js
        }catch (Exception e){
            Log.e("UPDATELISTENERS:ERROR", e.toString());
        }
    }

    public void updateListeners(final String eventname,final JSObject data){
        try{
            notifyListeners(eventname, data); //send statistic data back to js
        }catch (Exception e){
            Log.e("UPDATELISTENERS:ERROR", e.toString());
        }
    }

    /**
     * Wraps a status string under the key "event"; the connection code uses it for
     * BluetoothConnectionEvent values such as CONNECTED-INSECURE, CONNECTED-INVOKE, ERROR and
     * DISCONNECTED.
     */
    public void updateListeners(final String eventname,final String data){
        try{
            JSObject jsADResponse = new JSObject();
            jsADResponse.put("event", data);

            notifyListeners(eventname, jsADResponse); //send statistic data back to js
        }catch (Exception e){
            Log.e("UPDATELISTENERS:ERROR", e.toString());
        }
    }

    /**
     * Resets per-connection state, then does the actual connect on a new thread and resolves the
     * call at once, so JS learns the outcome only from BluetoothConnectionEvent.
     */
    @PluginMethod
    public void connect(PluginCall call) {
        this.address = call.getString("address"); //save address
        using1708 = false;
        filters_enabled = false;
        // Zero lets any source address supply the odometer until a preferred one appears.
        odo_sa = 0;
        hr_odo_sa = 0;
        totalFuel = 0;
        odo = 0;
        new Thread(new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                // Closes any earlier socket and interrupts its reader before opening the new one.
                disconnect();
                connectDevice(SimmaVNA.this.address, false);
            }}, "connection-thread"
        ).start();

        call.resolve();
    }

    /**
     * Flips the unit flag; values already in newData keep their old units until their next packet
     * overwrites them.
     */
    public void switchUnits() {
        using_metric = !using_metric;
        init_j1939();
    }

    /**
     * Sends requests for PGNs 0x00FECC and 0x00FECB and then an mconn frame, without waiting for
     * any reply.
     */
    @PluginMethod
    public void clearDTC(PluginCall call) {
        sendCommand(requestJ1939((byte)0, 0x00FECC));
        sendCommand(requestJ1939((byte)0, 0x00FECB));
        sendCommand(mconn((byte)0, 0x03D090, 2));
        call.resolve();
    }

    /**
     * Returns the live map, so callers see later updates from the reader thread.
     */
    public HashMap<String, String> getData(){
        return this.newData;
    }

    /**
     * Returns all readings as one JSON string under "data".
     */
    @PluginMethod
    public PluginCall getStatsData(PluginCall call) {
    	if(!this.newData.isEmpty()) {
            JSObject ret = new JSObject();
    		try {
                ret.put("data", new Gson().toJson(this.newData));

    		    call.success(ret);
    		} catch (Exception e) {
    			Log.e("Java",e.toString());
    		}
    	} else {
    		Log.e("SimmaVNA Native","newData empty or null");
			call.error("No Data to give");
    	}

    	return call;
    }

    /**
     * Opens the RFCOMM link: with backup set it uses only the reflection socket on channel 1;
     * otherwise it tries the insecure service socket first and falls back to reflection on
     * IOException. Each outcome is reported as a BluetoothConnectionEvent. On success it starts a
     * fresh reader thread; it returns the socket field, which after a failure may hold a socket
     * that did not connect.
     */
    public BluetoothSocket connectDevice(String address, boolean backup) {
        connected = false;
  	  	stats = false;
  	  	BluetoothSocket tmp;

        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        // With no Bluetooth adapter, nothing is reported and null is returned.
        if (ba == null) return null; //Device does not support Bluetooth

        BluetoothDevice device = ba.getRemoteDevice(address);

        if(backup) {
            try {
                Log.d("","SimmaVNA.java::connectDevice():: Reconnect with invoke");
                bluetoothSocket = invokeConnect(device);
                connected = true;
                updateListeners("BluetoothConnectionEvent","CONNECTED-INVOKE");
            } catch (IOException e) {
                Log.e("", "", e);
                updateListeners("BluetoothConnectionEvent","ERROR");
            } catch (Exception e) {
                Log.e("", "SimmaVNA.java::connectDevice():: this was a bad idea", e);
                updateListeners("BluetoothConnectionEvent","ERROR");
            }
        } else {
            try {
                tmp = device.createInsecureRfcommSocketToServiceRecord(sppUUID);
                // Stored before connect() so the failure path below can close this socket.
                bluetoothSocket = tmp;
                tmp.connect();
                connected = true;
                updateListeners("BluetoothConnectionEvent","CONNECTED-INSECURE");
            } catch (IOException e) {
                Log.e("", "SimmaVNA.java::connectDevice():: Insecure failed, trying reflection");
                try {
                    // Closes the failed insecure socket before the reflection attempt opens
                    // another link to the same device.
                    if (bluetoothSocket != null) {
                        bluetoothSocket.close();
                    }
                } catch (IOException e2) {
                    Log.e("", "", e2);
                }
                try {
                    bluetoothSocket = invokeConnect(device);
                    connected = true;
                    updateListeners("BluetoothConnectionEvent","CONNECTED-INVOKE");
                } catch (IOException e2) {
                    Log.e("", "SimmaVNA.java::connectDevice():: invoke", e2);
                    updateListeners("BluetoothConnectionEvent","ERROR");
                } catch (Exception e2) {
                    Log.e("", "SimmaVNA.java::connectDevice():: this was a bad idea", e2);
                    updateListeners("BluetoothConnectionEvent","ERROR");
                }
            }
        }
        
        if (connected) {
        	// A new 128-byte frame buffer per connection; frames longer than 128 bytes can never
        	// reach m_size and are dropped.
        	m_buffer = new byte[128];
        	m_count = 0;
        	// Waits until the previous reader has exited, so that only one thread ever parses into
        	// m_buffer.
        	if (readThread != null && readThread.isAlive()) {
        	  readThread.interrupt();
        	  while(readThread.isAlive()) Thread.yield();
        	}
            readThread = new Thread(readRun);
            readThread.start();
		}
        return bluetoothSocket;
    }

    /**
     * Looks up createRfcommSocket(int) by reflection and connects on channel 1; reflection and I/O
     * failures propagate to connectDevice's catch blocks.
     */
    private BluetoothSocket invokeConnect(BluetoothDevice device) throws NoSuchMethodException,
    		IllegalAccessException, InvocationTargetException, IOException {
        Method m = device.getClass().getMethod("createRfcommSocket", int.class);
        BluetoothSocket tmp = (BluetoothSocket) m.invoke(device, 1);
        tmp.connect();

        return tmp;
    }

    @PluginMethod
    public void disconnectBT(PluginCall call) {
        disconnect();
        call.resolve();
    }

    /**
     * Clears connected before interrupting so the reader loop can end; closing the socket also
     * makes a blocked read fail. The DISCONNECTED event is sent only when a socket existed.
     */
    private void disconnect(){
        connected = false;
        using1708 = false;
        filters_enabled = false;
        try {
            if (readThread != null) {
            	readThread.interrupt();
            }
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
                bluetoothSocket = null;
                updateListeners("BluetoothConnectionEvent","DISCONNECTED");
            }
        } catch (IOException e) {
            Log.e("", "", e);
            updateListeners("BluetoothConnectionEvent",e.toString());
        }
    }

    /**
     * Called from the reader thread after a read failure; reuses the address of the failed socket
     * and reconnects on a new thread so the reader can return at once.
     */
    private void reconnect() {
        Log.d("", "In reconnect");
        if (bluetoothSocket != null) {
            final String address = bluetoothSocket.getRemoteDevice().getAddress();
            connected = false;
            try {
            	bluetoothSocket.close();
            } catch (IOException e) {}

            new Thread(new Runnable() {
                public void run() {
                	// backup is !stats, so while stats is false the reconnect uses only the
                	// reflection socket.
                	connectDevice(address, !stats);
                }}
            ).start();
        } else {
        	updateListeners("BluetoothConnectionEvent","DISCONNECTED");
        }
    }

    private Thread readThread;

    /**
     * Reads bluetoothSocket when the thread starts, which connectDevice has already set.
     */
    private Runnable readRun = new Runnable() {
    	public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            receiveDataFromBT(bluetoothSocket);
    	}
    };

    /**
     * Blocking read loop that feeds every chunk to parseMessage. It stops at end of stream, on an
     * InterruptedException while not connected, or on an IOException. The IOException restarts the
     * link through reconnect only if bs is still the current socket and the link was not shut down
     * on purpose.
     */
    private void receiveDataFromBT(BluetoothSocket bs) {

      try {
        int count;
        byte[] buf = new byte[256];
        if (bs == null) return;
        InputStream in = bs.getInputStream();
        // Thread.interrupted() also clears the interrupt flag, and while connected is true the
        // loop keeps running regardless.
        while(!Thread.interrupted() || connected) {
        	try {
        		count = in.read(buf);
                // Sleep can throw InterruptedException once the thread is interrupted, which is
                // handled below.
                Thread.sleep( 1 ); //Allow other processes to run
	        	if (count == -1) {
	        		in.close();
	        		return;
	        	}
	            parseMessage(buf,count);
        	} catch (IOException e) {
        		// A read error on the current socket triggers a reconnect when still connected, or
        		// when the failure was neither an interrupt nor an InterruptedIOException;
        		// otherwise the reader just exits.
        		if (bs == bluetoothSocket && (connected || !(Thread.interrupted() || e instanceof InterruptedIOException))) {
                    in.close();
                    reconnect();
                    return;
        		} else{
                    in.close();
        			return;
                }
        	} catch (InterruptedException e) {
        		// While still connected an interrupt is ignored and reading continues.
        		if (!connected) {
                    in.close();
        			Log.e("", "Interrupted read", e);
        			return;
        		}
        	}
        }
        in.close();
      } catch (IOException e) {
		  Log.e("","receiveDataFromBT::IOException: ", e);
	  }
    }

    /**
     * Framing state lives in fields, so a frame may span several read chunks.
     */
    public void parseMessage(byte[] buf,int length) {
        for (int i = 0; i < length; i++) {
          processCharFromBus(buf[i]);
        }
    }

    /**
     * Byte-level frame decoder. 0xC0 starts a frame; 0xDB marks the next byte as escaped, where
     * 0xDC becomes 0xC0, 0xDD becomes 0xDB, and anything else invalidates the frame until the next
     * 0xC0. Exceptions from processPacket are caught and logged here, so one bad packet does not
     * stop the reader.
     */
    private void processCharFromBus(byte c) {
    	try {
	      if (c == RS232_FLAG) {
	        isInvalid = false;
	        isStuffed = false;
	        m_size = -1;
	        m_count = 0;
	      }
	      else if (!isInvalid) {
	        if (c == RS232_ESCAPE) {
	          isStuffed = true;
	        }
	        else {
	          if (isStuffed) {
	            isStuffed = false;
	            if (c == RS232_ESCAPE_FLAG) {
	              c = RS232_FLAG;
	            }
	            else if (c == RS232_ESCAPE_ESCAPE) {
	                c = RS232_ESCAPE;
	              }
	            else {
	              isInvalid = true;
	              return;
	            }
	          }
	          // Bytes past the buffer size are dropped without counting, so such a frame never
	          // completes.
	          if (m_count < m_buffer.length) {
	            m_buffer[m_count++] = c;
	          }
	          // Length field is big-endian and counts the bytes after itself, checksum included;
	          // bytes 00 0C give m_size 14.
	          if (m_count == 2) {
	            m_size = ((int)m_buffer[0] << 8 | (int)m_buffer[1]) + 2;
	          }
	          // The last byte is the checksum, chosen so all frame bytes sum to 0 mod 256; for 00
	          // 02 52 the sum 0x54 gives checksum 0xAC. Both sides are signed bytes, so the
	          // comparison is consistent.
	          if (m_count == m_size) {
	            int ck = cksum(m_buffer, m_count-1);
	            if (c == ck) {
	              // Drops the checksum from m_count, so packet parsers loop up to the checksum
	              // position.
	              m_count--;
	              processPacket(m_buffer);
	              // Ignores any trailing bytes until the next 0xC0 starts a new frame.
	              isInvalid = true;			// block new valid frames
	            }
	          }
	        }
	      }
    	} catch (Exception e) {
    		Log.e("", "processChar", e);
    	}
    }

    private void processPacket(byte buf[]) {
        int pgn;
        long value;
        // Packet layout: byte 2 type, bytes 4-6 big-endian PGN, byte 8 source address, data from
        // byte 10; multi-byte data fields are little-endian.
        byte c = buf[2];
        if (c == RX_J1939) {
            pgn = (((int)buf[4]&0xFF)<<16)|(((int)buf[5]&0xFF)<<8)|((int)buf[6]&0xFF);
            switch (pgn) {
                // Copies data bytes 10-17 into keys byte0..byte7, records the PGN (61184 =
                // 0xEF00), keeps the map in directReadData and emits it as
                // ProgrammingEvent_ECUResponse.
                case 0x00EF00: { // proprietary response, forwarded to js
                    HashMap map = new HashMap<>();
                    for (int i = 0; i < 8; i++) {
                        map.put("byte" + i, ((int)buf[10+i]&0xFF));
                    }
                    map.put("", 61184);
                    directReadData.put("61184", map);
                    Log.i("SIMMA", "PROGRAMMING RETURN 61184" + map);
                    updateListeners("ProgrammingEvent_ECUResponse", map);
                    break;
                }
                case 0x00F004: // engine speed
                    // Little-endian bytes 13-14 at 0.125 per bit; raw 12800 becomes 1600.0.
                    value = (((int)buf[14]&0xFF)<<8)|((int)buf[13]&0xFF);
                    if (value < ERR_16) {
                        newData.put("EngineSpeed", "" + value*0.125);
                    }
                    break;
                case 0x00FE4D: // fuel economy
                    value = (((int)buf[13]&0xFF)<<8)|((int)buf[12]&0xFF);
                    if (value < ERR_16) {
                        if (using_metric) {
                            newData.put("FuelEconomy", String.format("%.1f",value/512.0));
                        }
                        else {
                            // Raw/512 is the metric value; the factor gives the imperial one, so
                            // raw 1536 gives 3.0 metric and 7.1 imperial.
                            double fval = value/512.0 * 2.35215;
                            newData.put("FuelEconomy", String.format("%.1f",fval));
                        }
                    }
                    break;
                case 0x00FEB9: // idle fuel
                    // Four bytes 22-25 at 0.5 per bit; the top byte is cast to long so values of
                    // 0x80000000 and above stay positive for the ERR_32 test.
                    value = (((long)buf[25]&0xFF)<<24)|(((int)buf[24]&0xFF)<<16)|
                            (((int)buf[23]&0xFF)<<8)|((int)buf[22]&0xFF);
                    if (value < ERR_32) {
                        double fval;
                        if (using_metric) {
                            fval = value * 0.5;
                            newData.put("IdleFuel", String.format("%.1f",fval));
                        }
                        else {
                            fval = value * 0.5 * L_TO_GAL;
                            newData.put("IdleFuel", String.format("%.1f",fval));
                        }
                    }
                    break;
                case 0x00FEBE: // power
                    // Bytes 10-11 at 0.5 per bit; raw 400 gives 200.0, or 268.2 after KW_TO_HP.
                    value = (((int)buf[11]&0xFF)<<8)|((int)buf[10]&0xFF);
                    if (value < ERR_16) {
                        double fval = value * 0.5;
                        if (using_metric) {
                            newData.put("Power", String.format("%.1f",fval));
                        }
                        else {
                            newData.put("Power", String.format("%.1f",fval * KW_TO_HP));
                        }
                    }
                    break;
                // Bytes 10-13 at 0.005 per bit; raw 2000000 gives 10000.0, or 6213.7 after
                // KM_TO_MI.
                case 0x00FEC1: // high resolution veh dist
                    value=(((long)buf[13]&0xFF)<<24)|(((int)buf[12]&0xFF)<<16)|
                            (((int)buf[11]&0xFF)<<8)|((int)buf[10]&0xFF);
                    if (value < ERR_32) {
                        double fval;
                        if (using_metric) {
                            fval = value * 0.005;
                        }
                        else {
                            fval = value * 0.005 * KM_TO_MI;
                        }
                        // Source preference: 0x17 always wins, 0x31 unless 0x17 was seen, 0x00
                        // (recorded as 0x01) unless either was seen. While hr_odo_sa is still 0,
                        // any source is accepted.
                        if (buf[8] == 0x17) {               // if SA is 0x17 then use it
                            hr_odo_sa = 0x17;
                            odo = fval;
                            newData.put("Odometer", String.format("%.1f",fval));
                        }
                        else if (buf[8] == 0x31            // or SA 0x31
                        			&& hr_odo_sa != 0x17) {
                            hr_odo_sa = 0x31;
                            odo = fval;
                            newData.put("Odometer", String.format("%.1f",fval));
                        }
                        else if (buf[8] == 0x00           // or SA 0x00
                        			&& hr_odo_sa != 0x17
                        			&& hr_odo_sa != 0x31) {
                            hr_odo_sa = 0x01;
                            odo = fval;
                            newData.put("Odometer", String.format("%.1f",fval));
                        }
                        else if (hr_odo_sa == 0) {
                        	odo = fval;
                        	newData.put("Odometer", String.format("%.1f",fval));
                        }
                        // Reached for every valid value, whether or not this source's value was
                        // kept.
                        calculateMPG();
                    }
                    break;
                case 0x00FECA: { // DM1, active faults
                    // Entries are 4 bytes starting at byte 12; buf[1] 19 gives (19-11)/4 = 2
                    // entries.
                    int count = ((int)buf[1]-11)/4;
                    active_list.clear();
                    for (int i=0; i < count; i++) {
                        int offset = 12+4*i;
                        // Byte 2 of an entry holds the FMI in bits 0-4 and SPN bits 16-18 in bits
                        // 5-7; bytes 6E 00 03 05 decode to SPN 110, FMI 3, 5 occurrences.
                        int fmi = ((int)buf[offset+2]&0xFF) & 0x1F;
                        int spn = (((int)buf[offset+1]&0xFF)<<8)|((int)buf[offset]&0xFF);
                        spn |= (((int)buf[offset+2]&0xFF) & 0xE0)<<11;
                        int occ = ((int)buf[offset+3]&0xFF) & 0x7F;
                        // An SPN of 0 ends the list early.
                        if (spn == 0) break;
                        String sstr = null;
                        String fstr = null;
                        // Table lookups happen only for SPN 1-7575 and FMI 1-31; if either lookup
                        // is missing or null, the numeric form below is used.
                        if (spn > 0 && spn < 7576) {
                            sstr = SPNMap.map[spn];
                        }
                        if (fmi > 0 && fmi < 32) {
                            fstr = SPNMap.fmi[fmi];
                        }
                        if (sstr != null && fstr != null) {
                            active_list.add(String.format("%s - %s (%d occurrences)",sstr,fstr,occ));
                        }
                        else {
                            active_list.add(String.format("SPN %d FMI %d (%d occurrences)",spn,fmi,occ));
                        }
                    }
                    // Stored as JSON for getDebugData; no event is sent.
                    debugData.put("ActiveFaults", new Gson().toJson(active_list));
                    break;
                }
                // Same 4-byte entry decoding as DM1, filling inactive_list instead.
                case 0x00FECB: { // DM2, previously active faults
                    int count = ((int)buf[1]-11)/4;
                    inactive_list.clear();
                    for (int i=0; i < count; i++) {
                        int offset = 12+4*i;
                        int fmi = ((int)buf[offset+2]&0xFF) & 0x1F;
                        int spn = (((int)buf[offset+1]&0xFF)<<8)|((int)buf[offset]&0xFF);
                        spn |= (((int)buf[offset+2]&0xFF) & 0xE0)<<11;
                        int occ = ((int)buf[offset+3]&0xFF) & 0x7F;
                        if (spn == 0) break;
                        String sstr = null;
                        String fstr = null;
                        if (spn > 0 && spn < 7576) {
                            sstr = SPNMap.map[spn];
                        }
                        if (fmi > 0 && fmi < 32) {
                            fstr = SPNMap.fmi[fmi];
                        }
                        if (sstr != null && fstr != null) {
                            inactive_list.add(String.format("%s - %s (%d occurrences)",sstr,fstr,occ));
                        }
                        else {
                            inactive_list.add(String.format("SPN %d FMI %d (%d occurrences)",spn,fmi,occ));
                        }
                    }
                    debugData.put("InactiveFaults", new Gson().toJson(inactive_list));
                    break;
                }
                case 0x00FEDC: // idle hours
                    value=(((long)buf[17]&0xFF)<<24)|(((int)buf[16]&0xFF)<<16)|
                            (((int)buf[15]&0xFF)<<8)|((int)buf[14]&0xFF);
                    if (value < ERR_32) {
                        // Bytes 14-17 at 0.05 per bit; raw 2000 gives 100.0.
                        newData.put("IdleHours", String.format("%.1f",value*0.05));
                    }
                    break;
                case 0x00FEE0: // veh dist
                    // Bytes 14-17 at 0.125 per bit; same source-preference rules as 0x00FEC1,
                    // tracked in odo_sa.
                    value=(((long)buf[17]&0xFF)<<24)|(((int)buf[16]&0xFF)<<16)|
                            (((int)buf[15]&0xFF)<<8)|((int)buf[14]&0xFF);
                    if (value < ERR_32) {
                        double fval;
                        if (using_metric) {
                            fval = value * 0.125;
                        }
                        else {
                            fval = value * 0.125 * KM_TO_MI;
                        }
                        if (buf[8] == 0x17) {               // if SA is 0x17 then use it
                            odo_sa = 0x17;
                            odo = fval;
                            newData.put("Odometer", String.format("%.1f",fval));
                        }
                        else if (buf[8] == 0x31            // or SA 0x31
                        			&& odo_sa != 0x17) {
                            odo_sa = 0x31;
                            odo = fval;
                            newData.put("Odometer", String.format("%.1f",fval));
                        }
                        else if (buf[8] == 0x00           // or SA 0x00
                        			&& odo_sa != 0x17
                        			&& odo_sa != 0x31) {
                            odo_sa = 0x01;
                            odo = fval;
                            newData.put("Odometer", String.format("%.1f",fval));
                        }
                        else if (odo_sa == 0) {
                        	odo = fval;
                        	newData.put("Odometer", String.format("%.1f",fval));
                        }
                        calculateMPG();
                    }
                    value=(((long)buf[13]&0xFF)<<24)|(((int)buf[12]&0xFF)<<16)|
                            (((int)buf[11]&0xFF)<<8)|((int)buf[10]&0xFF);
                    if (value < ERR_32) {
                        if (using_metric) {
                            String.format("",value*0.125);
                        }
                        else {
                            String.format("",Math.round(value*0.125*KM_TO_MI));
                        }
                    }
                    break;
                case 0x00FEE5: // engine total hrs
                    value=(((long)buf[13]&0xFF)<<24)|(((int)buf[12]&0xFF)<<16)|
                            (((int)buf[11]&0xFF)<<8)|((int)buf[10]&0xFF);
                    if (value < ERR_32) {
                    	// Bytes 10-13 at 0.05 per bit.
                    	double fval = value*0.05;
                        Log.i("HOURS", "HOURS HIT --> " + String.format("",fval));
                        newData.put("Hours", String.format("%.1f",fval));
                    }
                    break;
                case 0x00FEE7: // PTO hours
                    value=(((long)buf[17]&0xFF)<<24)|(((int)buf[16]&0xFF)<<16)|
                            (((int)buf[15]&0xFF)<<8)|((int)buf[14]&0xFF);
                    if (value < ERR_32) {
                        // Bytes 14-17 at 0.05 per bit.
                        newData.put("PTOHours", String.format("%.1f",value*0.05));
                    }
                    break;
                case 0x00FEE9: // total fuel used
                    // Bytes 10-13 at 0.5 per bit.
                    value=(((long)buf[13]&0xFF)<<24)|(((int)buf[12]&0xFF)<<16)|
                            (((int)buf[11]&0xFF)<<8)|((int)buf[10]&0xFF);
                    if (value < ERR_32) {
                        double fval;
                        if (using_metric) {
                            fval = value*0.5;
                            newData.put("TotalFuel", String.format("%.1f",fval));
                        }
                        else {
                            fval = value*0.5*L_TO_GAL;
                            // Only the imperial branch stores totalFuel and calls calculateMPG.
                            totalFuel = fval;
                            calculateMPG();
                            newData.put("TotalFuel", String.format("%.1f",fval));
                        }
                    }
                    break;
                case 0x00FEEB: // make, model, serial
                	// Only accepted from source address 0.
                	if (buf[8] == 0) {
                		StringBuilder str = new StringBuilder();
                		int sc = 0;
                		// Collects text up to the fourth '*' or the checksum position. The split
                		// keeps empty fields, but fewer than two '*' throws on fields[1], which
                		// processCharFromBus logs after Make has already been updated.
                		for (int i = 10; i < m_count; i++) {
                			str.append((char)buf[i]);
                			if (buf[i] == '*' && (++sc == 4)) break;
                		}
                		String[] fields = str.toString().split("\\*", -1);
                		newData.put("Make", fields[0]);
                		newData.put("Model", fields[1]);
                		newData.put("Serial", fields[2]);
                	}
                	break;
                case 0x00FEEC: { // vin
                	StringBuilder str1 = new StringBuilder();
                	// Takes text up to the first '*' and keeps at most 17 characters.
                	for (int i = 10; i < m_count; i++) {
                		str1.append((char)buf[i]);
                		if (buf[i] == '*') break;
                	}
                	String[] vin = str1.toString().split("\\*");
                	if (vin.length > 0) {
                		vin[0] = vin[0].replaceAll("", "");
                		if (vin[0].length() >= 17) {
                			newData.put("VIN", vin[0].substring(0,17));
                		}
                		else {
                			newData.put("VIN", vin[0]);
                		}
                	}
                	break;
                }
                case 0x00FEED: // cruise control set speed
                    // One byte at 10 taken as whole units; imperial output is multiplied by
                    // KM_TO_MI.
                    value = ((int)buf[10]&0xFF);
                    if (value < ERR_8) {
                        if (using_metric) {
                            newData.put("Cruise", String.format("%d",value));
                        }
                        else {
                            double fval = value * KM_TO_MI;
                            newData.put("Cruise", String.format("%.1f",fval));
                        }
                    }
                    break;
                case 0x00FEEE: // engine temp 1
                    value = ((int)buf[10]&0xFF);
                    if (value < ERR_8) {
                        // Offset of -40; raw 130 gives 90°C, or 194.0°F.
                        value -= 40;
                        if (using_metric) {
                            newData.put("Coolant", String.format("%d%s%s",value,DEGREE,CELSIUS));
                        }
                        else {
                            double fval = value * 9 / 5.0 + 32;
                            newData.put("Coolant", String.format("%.1f%s%s",fval,DEGREE,FAHRENHEIT));
                        }
                    }
                    break;
                case 0x00FEEF: // engine fluid level/pressure
                    value = ((int)buf[13]&0xFF);
                    if (value < ERR_8) {
                        // Byte 13 at 4 per bit; raw 100 gives 400, or 58.0 after KPA_TO_PSI.
                        value *= 4;
                        if (using_metric) {
                        	newData.put("Oil Pressure", String.format("%d",value));
                        }
                        else {
                            double fval = value * KPA_TO_PSI;
                            newData.put("Oil Pressure", String.format("%.1f",fval));
                        }
                    }
                    break;
                case 0x00FEF1: // cruise control/veh spd
                    // Byte 15 taken as whole units, converted like cruise speed.
                    value = ((int)buf[15]&0xFF);
                    if (value < ERR_8) {
                        if (using_metric) {
                            newData.put("RoadSpeed", String.format("%d",value));
                        }
                        else {
                            double fval = value * KM_TO_MI;
                            newData.put("RoadSpeed", String.format("%.1f",fval));
                        }
                    }
                    break;
                case 0x00FEF2: // fuel rate
                    // Bytes 10-11 at 0.05 per bit.
                    value = (((int)buf[11]&0xFF)<<8)|((int)buf[10]&0xFF);
                    if (value < ERR_16) {
                        if (using_metric) {
                        	newData.put("FuelRate", String.format("%.1f",value*0.05));
                        }
                        else {
                        	double fval = value * 0.05 * L_TO_GAL;
                        	newData.put("FuelRate", String.format("%.1f",fval));
                        }
                    }
                    break;
                case 0x00FEF6: // boost and intake temp
                    // Byte 11 at 2 per bit for boost; byte 12 with a -40 offset for intake
                    // temperature.
                    value = ((int)buf[11]&0xFF);
                    if (value < ERR_8) {
                        value *= 2;
                        if (using_metric) {
                            newData.put("Boost", String.format("%d",value));
                        }
                        else {
                            double fval = value * KPA_TO_PSI;
                            newData.put("Boost", String.format("%.1f",fval));
                        }
                    }
                    value = ((int)buf[12]&0xFF);
                    if (value < ERR_8) {
                        value -= 40;
                        if (using_metric) {
                            newData.put("Intake",  String.format("%d%s%s",value,DEGREE,CELSIUS));
                        }
                        else {
                            double fval = value * 9 / 5.0 + 32;
                            newData.put("Intake", String.format("%.1f%s%s",fval,DEGREE,FAHRENHEIT));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Gateway statistics: bytes 11-14 hold a big-endian frame count.
        if (c == STATS) { // Gateway Stats
        	Long frames = (long) ((((int)buf[11]&0xFF)<<24)|(((int)buf[12]&0xFF)<<16)
        				|(((int)buf[13]&0xFF)<<8)|(((int)buf[14]&0xFF)));

            newData.put("Frames", frames + " frames");
            // A count of 10 or fewer sets using1708, which stays set until connect or disconnect.
            if (frames <= 10 && !using1708) {
                using1708 = true;
            }
            // The first STATS frame of a connection sends the initial filters.
            if (!filters_enabled) {
                filters_enabled = true;
                init_j1939();
            }
            // Firmware version is taken from byte 16 only when byte 15 is 50; the key is not
            // preset in the constructor.
            if (((int)buf[15]&0xFF) == 50) {
            	newData.put("Firmware Version", String.valueOf((int)buf[16]&0xFF));
            }
            // Every STATS frame sends another filter-add for 0x00F004.
            sendCommand(filterAddDelJ1939((byte)0, 0x00F004, true)); // add the engine speed filter
        }
        else if (c == ACK) { // command ack
            ack_count++;
        }
        else if (c == VNA_MSG_REC_TOTAL) {
            // Record exchange: a total reply requests a batch, and a batch reply discards it and
            // asks for the total again, repeating while the device answers.
            sendCommand(requestRecordBatch());
        }
        else if (c == VNA_MSG_REC_BATCH) {
            sendCommand(requestRecordDiscard());
            sendCommand(requestNumberOfRecords());
        }
    }

	/**
	 * Estimates MPG as odo/totalFuel, but only while no direct fuel-economy reading has arrived
	 * and both inputs are non-zero; 600 over 100 gives "6.0".
	 */
	private void calculateMPG() {
		if (totalFuel != 0 && odo != 0) {
			if( newData.get("FuelEconomy").equals("-")){
				double value = odo/totalFuel;
				if (value < 0) value = 0;
				newData.put("MPG", String.format("%.1f",value));
			}
		}
	}

    private int msb_bufto16(byte[] buf,int offset) {
        return (((int)buf[offset]&0xFF)<<8)|((int)buf[offset+1]&0xFF);
    }

    private int msb_bufto24(byte[] buf,int offset) {
        return (((int)buf[offset]&0xFF)<<16)|(((int)buf[offset+1]&0xFF)<<8)|((int)buf[offset+2]&0xFF);
    }

    private int msb_bufto32(byte[] buf,int offset) {
        return (((int)buf[offset]&0xFF)<<24)|(((int)buf[offset+1]&0xFF)<<16)|
                (((int)buf[offset+2]&0xFF)<<8)|((int)buf[offset+3]&0xFF);
    }

    /**
     * Writes the frame's first len bytes; a write error is only logged, and a missing socket leads
     * to disconnect().
     */
    private void sendCommand(TxStruct ts) {
        if (bluetoothSocket != null) {
            OutputStream oStream;
            try {
                oStream = bluetoothSocket.getOutputStream();
                oStream.write(ts.getBuf(),0,ts.getLen());
            } catch (IOException e) {
                Log.e("", "Send Command Socket Closed", e);
            }
        } else {
            disconnect();
        }
    }

    /**
     * Parses the call data into JSONPluginCall and sends it as one J1939 transmit frame on port 0.
     * A missing key leaves its field null, so unboxing or byteValue throws before anything is
     * sent.
     */
    @PluginMethod
    public void sendData(PluginCall call) {
        String json = call.getData().toString();
        Gson gson = new GsonBuilder().create();
        JSONPluginCall data = gson.fromJson(json, JSONPluginCall.class);

        TxStruct ts = formatTxJ1939((byte) 0, data.getPGN(), data.getDESTINATION(), data.getSOURCEADDRESS(), data.getDATA());
        Log.i("", Long.toHexString(data.getPGN()));
        Log.i("SimmaVNA.DEST",String.valueOf(data.getDESTINATION()));
        Log.i("SimmaVNA.SOURCE",String.valueOf(data.getSOURCEADDRESS()));
        Log.i("SimmaVNA.DATA.hex", printHex(data.getDATA()));
        sendCommand(ts);
        call.resolve();
    }

    private static String printHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for(int b = 0; b < bytes.length; b++) {
            sb.append(String.format("", bytes[b]));
        }
        return sb.toString();
    }

    /**
     * Sleeps 25 ms on the calling thread after each filter-plus-request pair.
     */
    private void init_lpf() {
        for (long val : INIT_J1939_REQUESTS) {
            sendCommand(filterAddDelJ1939((byte) 0, val, true));
            sendCommand(requestJ1939((byte) 0, val));
            try {
                Thread.sleep(25);
            } catch (InterruptedException ex) {
                Log.e("", "Sleep interruption");
            }
        }
    }
   
    // adds filters
    private void init_j1939() {
        for (long val : INIT_J1939_FILTERS) {
            sendCommand(filterAddDelJ1939((byte)0,val,true));
        }
    }

    private int uByte(byte b)
    {
      return (int)b & 0xFF;
    }

    /**
     * Sums from index 1 to the end; builders call it while buf[0] and the last slot are still 0,
     * so it equals cksum(buf, length-1).
     */
    private int cksum(byte buf[])
    {
      int sum = 0;
      for (int i = 1; i < buf.length; i++) {
        sum += uByte(buf[i]);
      }
      return (byte)-(sum & 0xFF);
    }

    /**
     * Negated low byte of the sum of the first count bytes, so all bytes including the checksum
     * sum to 0 mod 256.
     */
    private int cksum(byte buf[],int count)
    {
      int sum = 0;
      for (int i = 0; i < count; i++) {
        sum += uByte(buf[i]);
      }
      return (byte)-(sum & 0xFF);
    }

    /**
     * Builds a J1939 transmit frame: two length bytes, type, port, big-endian PGN, destination,
     * source, a fixed 6, the data, and a checksum. With 8 data bytes len is 19 and the length
     * field is 17.
     */
    private TxStruct formatTxJ1939(byte port, long pgn, byte dst, byte src, byte data[])
    {
        int len = data.length + 11;
        byte ts[] = new byte[len * 2];

        byte buf[] = new byte[len];
        buf[0] = 0;
        buf[1] = (byte)(len-2);
        buf[2] = TX_J1939;
        buf[3] = port;
        buf[4] = (byte)((pgn >> 16) & 0xFF);
        buf[5] = (byte)((pgn >> 8) & 0xFF);
        buf[6] = (byte)(pgn & 0xFF);
        buf[7] = dst;
        buf[8] = src;
        buf[9] = 6;

        System.arraycopy(data, 0, buf, 10, data.length);

        // Computed while the last slot is still 0, so it covers every byte before it.
        byte ck = (byte)cksum(buf);
        buf[buf.length-1] = ck;

        ts[0] = RS232_FLAG;
        int i,j;
        // j starts at 1 for the leading flag and grows by one per escaped byte, so the result is 1
        // + len + escapes bytes long; one 0xC0 in buf adds one byte.
        for (i = 0, j = 1; i < buf.length;) {
            if (buf[i] == RS232_FLAG) {
                ts[j+i] = RS232_ESCAPE;
                j++;
                ts[j+i] = RS232_ESCAPE_FLAG;
            } else if (buf[i] == RS232_ESCAPE) {
                ts[j+i] = RS232_ESCAPE;
                j++;
                ts[j+i] = RS232_ESCAPE_ESCAPE;
            } else {
                ts[j+i] = buf[i];
            }
            i++;
        }

        return new TxStruct(ts, j + i);
    }

	/**
	 * Frame of 8 bytes: length 6, add or delete type, port, big-endian PGN, checksum. The 17-byte
	 * output holds the flag plus every byte escaped.
	 */
	public TxStruct filterAddDelJ1939(byte port,long pgn, boolean set)
    {
      int i, j;
      byte pp[] = new byte[3];
      pp[0] = (byte)((pgn>>16) & 0xFF);
      pp[1] = (byte)((pgn>>8) & 0xFF);
      pp[2] = (byte)(pgn & 0xFF);

      byte buf[] = new byte[8];
      byte ts[] = new byte[17];
      buf[0] = 0;
      buf[1] = 6;
      buf[2] = (byte)(set ? FA_J1939 : FD_J1939);
      buf[3] = port;
      System.arraycopy(pp, 0, buf, 4, pp.length);
      byte ck = (byte)cksum(buf);
      buf[buf.length-1] = ck;

      ts[0] = RS232_FLAG;
      for (i = 0, j = 1; i < buf.length;) {
        if (buf[i] == RS232_FLAG) {
          ts[i+j] = RS232_ESCAPE;
          j++;
          ts[i+j] = RS232_ESCAPE_FLAG;
        }
        else if  (buf[i] == RS232_ESCAPE) {
          ts[i+j] = RS232_ESCAPE;
          j++;
          ts[i+j] = RS232_ESCAPE_ESCAPE;
        }
        else ts[i+j] = buf[i];
        i++;
      }

      return new TxStruct(ts,j+i);
    }

	/**
	 * 12-byte frame with length 10, type '2', port, big-endian PGN, four fixed bytes, then the
	 * checksum.
	 */
	public TxStruct lpfAdd(int port,long pgn)
    {
      int i, j;
      byte pp[] = new byte[3];
      pp[0] = (byte)((pgn>>16) & 0xFF);
      pp[1] = (byte)((pgn>>8) & 0xFF);
      pp[2] = (byte)(pgn & 0xFF);

      byte buf[] = new byte[12];
      byte ts[] = new byte[30];
      buf[0] = 0;
      buf[1] = 10;
      buf[2] = VMSG_LPF;
      buf[3] = (byte)port;
      System.arraycopy(pp, 0, buf, 4, pp.length);
      buf[7] = 0;
      buf[8] = 0;
      buf[9] = 3;
      buf[10] = 43;
      byte ck = (byte)cksum(buf);
      buf[buf.length-1] = ck;

      ts[0] = RS232_FLAG;
      for (i = 0, j = 1; i < buf.length;) {
        if (buf[i] == RS232_FLAG) {
          ts[i+j] = RS232_ESCAPE;
          j++;
          ts[i+j] = RS232_ESCAPE_FLAG;
        }
        else if  (buf[i] == RS232_ESCAPE) {
          ts[i+j] = RS232_ESCAPE;
          j++;
          ts[i+j] = RS232_ESCAPE_ESCAPE;
        }
        else ts[i+j] = buf[i];
        i++;
      }

      return new TxStruct(ts,j+i);
    }

    /**
     * Transmit frame whose 3 data bytes are the requested PGN least-significant first, so 0x00FEE7
     * goes out as E7 FE 00. The header PGN field stays 0 with destination 255 and source 252.
     */
    public TxStruct requestJ1939(byte port,long pgn)
    {
        int i, j;
        byte r[] = new byte[3];
        r[0] = (byte)(pgn & 0xFF);
        r[1] = (byte)((pgn>>8) & 0xFF);
        r[2] = (byte)((pgn>>16) & 0xFF);

      byte buf[] = new byte[14];
      byte ts[] = new byte[30];
      buf[0] = 0;
      buf[1] = 12;
      buf[2] = TX_J1939;
      buf[3] = port;
      System.arraycopy(new byte[] {0,0,0}, 0, buf, 4, 3);
      buf[7] = (byte)(255);   // dst
      buf[8] = (byte)(252);  // src
      buf[9] = 6;
      System.arraycopy(r, 0, buf, 10, 3);
      byte ck = (byte)cksum(buf);
      buf[buf.length-1] = ck;

      ts[0] = RS232_FLAG;
      for (i = 0, j = 1; i < buf.length;) {
        if (buf[i] == RS232_FLAG) {
          ts[i+j] = RS232_ESCAPE;
          j++;
          ts[i+j] = RS232_ESCAPE_FLAG;
        }
        else if  (buf[i] == RS232_ESCAPE) {
          ts[i+j] = RS232_ESCAPE;
          j++;
          ts[i+j] = RS232_ESCAPE_ESCAPE;
        }
        else ts[i+j] = buf[i];
        i++;
      }

      return new TxStruct(ts,j+i);
    }

    /**
     * Type and rate go out as big-endian 32-bit fields in bytes 4-7 and 8-11, followed by the
     * checksum at byte 12.
     */
    public TxStruct mconn(byte port,int type,int rate) {
    	byte ts[] = new byte[30];

    	byte buf[] = new byte[14];
    	buf[0] = 0;
    	buf[1] = 12;
    	buf[2] = MCONN_EXT;
    	buf[3] = port;
    	buf[4] = (byte)((type>>24)&0xFF);
    	buf[5] = (byte)((type>>16)&0xFF);
    	buf[6] = (byte)((type>>8)&0xFF);
    	buf[7] = (byte)(type&0xFF);
    	buf[8] = (byte)((rate>>24)&0xFF);
    	buf[9] = (byte)((rate>>16)&0xFF);
    	buf[10] = (byte)((rate>>8)&0xFF);
    	buf[11] = (byte)(rate&0xFF);
    	buf[12] = (byte)cksum(buf);

    	int i, j;
    	ts[0] = RS232_FLAG;
    	for (i = 0, j = 1; i < buf.length;) {
    		if (buf[i] == RS232_FLAG) {
    			ts[i+j] = RS232_ESCAPE;
    			j++;
    			ts[i+j] = RS232_ESCAPE_FLAG;
    		}
    		else if  (buf[i] == RS232_ESCAPE) {
    			ts[i+j] = RS232_ESCAPE;
    			j++;
    			ts[i+j] = RS232_ESCAPE_ESCAPE;
    		}
    		else ts[i+j] = buf[i];
    		i++;
    	}

    	return new TxStruct(ts,j+i);
    }

    /**
     * Builds the same bytes as requestJ1939(port, 0x00FECC).
     */
    public TxStruct txDM3(byte port) {
        int i, j;
        byte r[] = {(byte)0xCC, (byte)0xFE, 0}; // DM3's PGN 0x00FECC

      byte buf[] = new byte[14];
      byte ts[] = new byte[30];
      buf[0] = 0;
      buf[1] = 12;
      buf[2] = TX_J1939;
      buf[3] = port;
      System.arraycopy(new byte[] {0,0,0}, 0, buf, 4, 3);
      buf[7] = (byte)(255);   // dst
      buf[8] = (byte)(252);  // src
      buf[9] = 6;
      System.arraycopy(r, 0, buf, 10, 3);
      byte ck = (byte)cksum(buf);
      buf[buf.length-1] = ck;

      ts[0] = RS232_FLAG;
      for (i = 0, j = 1; i < buf.length;) {
        if (buf[i] == RS232_FLAG) {
          ts[i+j] = RS232_ESCAPE;
          j++;
          ts[i+j] = RS232_ESCAPE_FLAG;
        }
        else if  (buf[i] == RS232_ESCAPE) {
          ts[i+j] = RS232_ESCAPE;
          j++;
          ts[i+j] = RS232_ESCAPE_ESCAPE;
        }
        else ts[i+j] = buf[i];
        i++;
      }

      return new TxStruct(ts,j+i);
    }

    /**
     * Scales the value by 10 and truncates, sending the result big-endian; 1234.56 becomes 12345
     * (00 00 30 39).
     */
    private TxStruct setOdometer(double odo) {
        int i, j;
        byte b[] = new byte[4];
        odo *= 10;
        int tmp = (int)odo;
        b[0] = (byte)((tmp>>24) & 0xFF);
        b[1] = (byte)((tmp>>16) & 0xFF);
        b[2] = (byte)((tmp>>8) & 0xFF);
        b[3] = (byte)(tmp);

        byte buf[] = new byte[8];
        byte ts[] = new byte[17];
        buf[0] = 0;
        buf[1] = 6;
        buf[2] = VNA_MSG_ODOMETER;
        System.arraycopy(b, 0, buf, 3, 4);
        byte ck = (byte)cksum(buf,7);
        buf[buf.length-1] = ck;

        ts[0] = RS232_FLAG;
        for (i = 0, j = 1; i < buf.length;) {
          if (buf[i] == RS232_FLAG) {
            ts[i+j] = RS232_ESCAPE;
            j++;
            ts[i+j] = RS232_ESCAPE_FLAG;
          }
          else if  (buf[i] == RS232_ESCAPE) {
            ts[i+j] = RS232_ESCAPE;
            j++;
            ts[i+j] = RS232_ESCAPE_ESCAPE;
          }
          else ts[i+j] = buf[i];
          i++;
        }

        return new TxStruct(ts,j+i);
    }

    /**
     * Asks for the record total; the reply's type triggers requestRecordBatch in processPacket.
     * Its checksum is 0xAE, since 00+03+FF+50 = 0x152.
     */
    private TxStruct requestNumberOfRecords() {
        int i, j;
        byte buf[] = new byte[5];
        byte ts[] = new byte[11];
        buf[0] = 0;
        buf[1] = 3;
        buf[2] = VNA_MSG_REQ;
        buf[3] = VNA_MSG_REC_TOTAL;
        byte ck = (byte)cksum(buf,4);
        buf[buf.length-1] = ck;

        ts[0] = RS232_FLAG;
        for (i = 0, j = 1; i < buf.length;) {
          if (buf[i] == RS232_FLAG) {
            ts[i+j] = RS232_ESCAPE;
            j++;
            ts[i+j] = RS232_ESCAPE_FLAG;
          }
          else if  (buf[i] == RS232_ESCAPE) {
            ts[i+j] = RS232_ESCAPE;
            j++;
            ts[i+j] = RS232_ESCAPE_ESCAPE;
          }
          else ts[i+j] = buf[i];
          i++;
        }

        return new TxStruct(ts,j+i);
    }

    /**
     * Requests a batch of 8 records.
     */
    private TxStruct requestRecordBatch() {
        int i, j;
        byte buf[] = new byte[6];
        byte ts[] = new byte[13];
        buf[0] = 0;
        buf[1] = 4;
        buf[2] = VNA_MSG_REQ;
        buf[3] = VNA_MSG_REC_BATCH;
        buf[4] = 8;                 // number of records
        byte ck = (byte)cksum(buf,5);
        buf[buf.length-1] = ck;

        ts[0] = RS232_FLAG;
        for (i = 0, j = 1; i < buf.length;) {
          if (buf[i] == RS232_FLAG) {
            ts[i+j] = RS232_ESCAPE;
            j++;
            ts[i+j] = RS232_ESCAPE_FLAG;
          }
          else if  (buf[i] == RS232_ESCAPE) {
            ts[i+j] = RS232_ESCAPE;
            j++;
            ts[i+j] = RS232_ESCAPE_ESCAPE;
          }
          else ts[i+j] = buf[i];
          i++;
        }

        return new TxStruct(ts,j+i);
    }

    /**
     * Frame 00 02 52 with checksum 0xAC; sent after each batch reply.
     */
    private TxStruct requestRecordDiscard() {
        int i, j;
        byte buf[] = new byte[4];
        byte ts[] = new byte[9];
        buf[0] = 0;
        buf[1] = 2;
        buf[2] = VNA_MSG_REC_DISCARD;
        byte ck = (byte)cksum(buf,3);
        buf[buf.length-1] = ck;

        ts[0] = RS232_FLAG;
        for (i = 0, j = 1; i < buf.length;) {
          if (buf[i] == RS232_FLAG) {
            ts[i+j] = RS232_ESCAPE;
            j++;
            ts[i+j] = RS232_ESCAPE_FLAG;
          }
          else if  (buf[i] == RS232_ESCAPE) {
            ts[i+j] = RS232_ESCAPE;
            j++;
            ts[i+j] = RS232_ESCAPE_ESCAPE;
          }
          else ts[i+j] = buf[i];
          i++;
        }

        return new TxStruct(ts,j+i);
    }

    /**
     * Login frame carrying the fixed bytes 1, 2, 3, 4 in positions 3-6.
     */
    private TxStruct driverLogin() {
        int i, j;
        byte driver[] = new byte[4];
        for (i = 0; i < driver.length; i++) {
            driver[i] = (byte)(i+1);
        }

        byte buf[] = new byte[8];
        byte ts[] = new byte[17];
        buf[0] = 0;
        buf[1] = 6;
        buf[2] = VNA_MSG_LOGIN;
        System.arraycopy(driver, 0, buf, 3, driver.length);
        byte ck = (byte)cksum(buf,7);
        buf[buf.length-1] = ck;

        ts[0] = RS232_FLAG;
        for (i = 0, j = 1; i < buf.length;) {
          if (buf[i] == RS232_FLAG) {
            ts[i+j] = RS232_ESCAPE;
            j++;
            ts[i+j] = RS232_ESCAPE_FLAG;
          }
          else if  (buf[i] == RS232_ESCAPE) {
            ts[i+j] = RS232_ESCAPE;
            j++;
            ts[i+j] = RS232_ESCAPE_ESCAPE;
          }
          else ts[i+j] = buf[i];
          i++;
        }

        return new TxStruct(ts,j+i);
    }

    private TxStruct driverLogout() {
        int i, j;
        byte buf[] = new byte[4];
        byte ts[] = new byte[9];
        buf[0] = 0;
        buf[1] = 2;
        buf[2] = VNA_MSG_LOGOUT;
        byte ck = (byte)cksum(buf,3);
        buf[buf.length-1] = ck;

        ts[0] = RS232_FLAG;
        for (i = 0, j = 1; i < buf.length;) {
          if (buf[i] == RS232_FLAG) {
            ts[i+j] = RS232_ESCAPE;
            j++;
            ts[i+j] = RS232_ESCAPE_FLAG;
          }
          else if  (buf[i] == RS232_ESCAPE) {
            ts[i+j] = RS232_ESCAPE;
            j++;
            ts[i+j] = RS232_ESCAPE_ESCAPE;
          }
          else ts[i+j] = buf[i];
          i++;
        }

        return new TxStruct(ts,j+i);
    }
    
    /**
     * Null when no socket exists.
     */
    public BluetoothDevice getConnectedDevice() {
    	if(bluetoothSocket != null) {
    		return bluetoothSocket.getRemoteDevice();
    	}
    	return null;
    }

    /**
     * Returns debugData as JSON under "data"; it stays an empty object until a DM1 or DM2 packet
     * arrives.
     */
    @PluginMethod
    public PluginCall getDebugData(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("data", new Gson().toJson(this.debugData));
        call.success(ret);
    	return call;
    }

    /**
     * Gson target for sendData; field names are mapped from the JSON keys PGN, DESTINATION,
     * SOURCEADDRESS and BASE64DATA.
     */
    public class JSONPluginCall {
        @SerializedName("PGN")
        public Long mPGN;

        @SerializedName("DESTINATION")
        public Long mDESTINATION;

        @SerializedName("SOURCEADDRESS")
        public Long mSOURCEADDRESS;

        @SerializedName("BASE64DATA")
        public String mBASE64DATA;

        // Constructor
        JSONPluginCall(Long PGN, Long DESTINATION, Long SOURCEADDRESS, String BASE64DATA)
        {
            this.mPGN = PGN;
            this.mDESTINATION = DESTINATION;
            this.mSOURCEADDRESS = SOURCEADDRESS;
            this.mBASE64DATA = BASE64DATA;
        }

        public Long getPGN(){
            return mPGN;
        }

        /**
         * byteValue keeps only the low 8 bits, so 0x1FF becomes 0xFF.
         */
        public byte getDESTINATION(){
            return mDESTINATION.byteValue();
        }

        public byte getSOURCEADDRESS(){
            return mSOURCEADDRESS.byteValue();
        }

        /**
         * Decodes the base64 payload into the raw data bytes for formatTxJ1939.
         */
        public byte[] getDATA(){
            return Base64.decode(mBASE64DATA, Base64.DEFAULT);
        }

        private byte[] longtoBytes(long val){
            return new byte[0];
        }
    }

}
