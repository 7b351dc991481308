/*
 * Runs a bound Android service that keeps one GATT link to a remembered peripheral. It takes the
 * link through connection, an MTU increase and service discovery, then runs characteristic reads,
 * writes and notification changes one at a time. Each GATT callback is posted to a Handler made in
 * onCreate, and the disconnect timeout is posted there too, so their handling runs on that thread.
 * A remembered device, whose name is kept in the "DATA" preferences, is reconnected when the
 * service starts and when Bluetooth turns on. A dropped link stays open for reconnection unless
 * disconnect or unpair asked for a full teardown. Results go out as broadcast Intents built from
 * the public action and extra constants.
 */
package com.privavex.bowdometer_app;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Subclasses must supply the binder through newBinder and may override onConnected and
 * onDisconnected.
 */
public abstract class BluetoothLeService extends Service {
	public static final String TAG = "BluetoothLeService";
	
	/**
	 * Link stages sent in EXTRA_CONNECTION_STATUS; the connect path moves from NOT_CONNECTED
	 * through INCREASING_MTU and DISCOVERING_SERVICES to CONNECTED.
	 */
	public static final int STATUS_NOT_CONNECTED = 0;
	public static final int STATUS_CONNECTING = 1;
	public static final int STATUS_INCREASING_MTU = 2;
	public static final int STATUS_DISCOVERING_SERVICES = 3;
	public static final int STATUS_CONNECTED = 4;
	public static final int STATUS_DISCONNECTING = 5;
	
	/**
	 * Sent as EXTRA_PAIR_STATE in RESPONSE_PAIR broadcasts from pair and unpair.
	 */
	public static final int PAIR_NOT_PAIRED = 0;
	public static final int PAIR_PAIRED = 2;
	
	/**
	 * Sent as EXTRA_CONNECTION_STATE in RESPONSE_CONNECTION; a FAILED broadcast also carries
	 * EXTRA_ERROR_MESSAGE.
	 */
	public static final int CONNECTION_SUCCESS = 0;
	public static final int CONNECTION_FAILED = 1;
	public static final int CONNECTION_DISCONNECTED = 2;
	
	public static final String EXTRA_PEER = "com.privavex.bowdometer_app.EXTRA_PEER";
	public static final String EXTRA_CONNECTION_STATUS = "com.privavex.bowdometer_app.EXTRA_CONNECTION_STATUS";
	public static final String EXTRA_CONNECTION_STATE = "com.privavex.bowdometer_app.EXTRA_CONNECTION_STATE";
	public static final String EXTRA_PAIR_STATE = "com.privavex.bowdometer_app.EXTRA_PAIR_STATE";
	public static final String EXTRA_RSSI = "com.privavex.bowdometer_app.EXTRA_RSSI";
	public static final String EXTRA_ERROR_MESSAGE = "com.privavex.bowdometer_app.ERROR_MESSAGE";
	public static final String EXTRA_SERVICE_UUID = "com.privavex.bowdometer_app.EXTRA_SERVICE_UUID";
	public static final String EXTRA_CHARACTERISTIC_UUID = "com.privavex.bowdometer_app.EXTRA_CHARACTERISTIC_UUID";
	public static final String EXTRA_CHARACTERISTIC_DATA = "com.privavex.bowdometer_app.EXTRA_CHARACTERISTIC_DATA";

	/**
	 * Broadcast actions; the characteristic ones name the request type, so read, write and
	 * notification results stay apart even for the same UUIDs.
	 */
	public static final String RESPONSE_CONNECTION_STATUS_UPDATE = "com.privavex.bowdometer_app.RESPONSE_CONNECTION_STATUS_UPDATE";
	public static final String RESPONSE_CONNECTION = "com.privavex.bowdometer_app.RESPONSE_CONNECTION";
	public static final String RESPONSE_PAIR = "com.privavex.bowdometer_app.RESPONSE_PAIR";
	public static final String RESPONSE_RSSI = "com.privavex.bowdometer_app.RESPONSE_RSSI";
	public static final String RESPONSE_CHARACTERISTIC_READ = "com.privavex.bowdometer_app.RESPONSE_CHARACTERISTIC_READ";
	public static final String RESPONSE_CHARACTERISTIC_WRITTEN = "com.privavex.bowdometer_app.RESPONSE_CHARACTERISTIC_WRITTEN";
	public static final String RESPONSE_CHARACTERISTIC_NOTIFICATION = "com.privavex.bowdometer_app.RESPONSE_CHARACTERISTIC_NOTIFICATION";
	public static final String RESPONSE_NOTIFICATION_ENABLED = "com.privavex.bowdometer_app.RESPONSE_NOTIFICATION_ENABLED";

	
	/**
	 * Descriptor written to switch a characteristic's notifications on or off, and the only
	 * descriptor whose write completion advances the command queue.
	 */
	protected static final UUID UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Holds one of the STATUS_ values and is broadcast on each change through
	 * sendConnectionStatusUpdate.
	 */
	private int connectionState;
	/**
	 * Non-null from connect until a full teardown; while it is set, connect refuses a new link.
	 */
	private BluetoothDevice peerDevice;
	private BluetoothAdapter bluetoothAdapter;
	protected BluetoothGatt btGatt;

	/**
	 * Pending disconnect timeout; cancelled whenever the link ends, fails or reaches CONNECTED, so
	 * only one can be armed.
	 */
	private Timer timer;

	/**
	 * Set by disconnect so handleDisconnected closes the link and forgets the peer even while
	 * paired; cleared at the end of handleDisconnected.
	 */
	private boolean fullDisconnect;
	
	/**
	 * True while one GATT request is outstanding; later requests wait in commandQueue in arrival
	 * order.
	 */
	private boolean commandInProgress;
	/**
	 * Exists only from service discovery until disconnection; request methods run only in
	 * CONNECTED, so it is non-null when they add to it.
	 */
	private Queue<CharacteristicInfo> commandQueue;

	private final IBinder binder;

	protected Handler handler;
	
	/**
	 * newBinder runs inside this superclass constructor, before any subclass field initializer or
	 * constructor body, so an override must not rely on subclass fields.
	 */
	protected BluetoothLeService() {
		Log.d(TAG, "BluetoothLeService()");
		binder = newBinder();
	}

	@Override
	public void onCreate() {
    	Log.d(TAG, "onCreate()");
        super.onCreate();
       
        // Created on the thread running onCreate; it must exist before connect below, because
        // every GATT callback posts to it.
        handler = new Handler();
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, intentFilter);
        
        BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        
        // Starts the remembered link only when the adapter is already on; otherwise
        // bluetoothStateReceiver connects once STATE_ON arrives.
        if (isPaired() && bluetoothAdapter.isEnabled()) {
			String deviceAddress = getPairedDeviceAddress();

			BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
			connect(device);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.d(TAG, "onStartCommand()");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
    	Log.d(TAG, "onBind()");
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind()");
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();

		// The receiver was registered in onCreate, so it is removed here to match.
		unregisterReceiver(bluetoothStateReceiver);

		// The link and any disconnect timeout end with the service.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (btGatt != null) {
			btGatt.close();
			btGatt = null;
		}
	}

	private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// Reads the adapter's current state instead of the intent's extras.
				int state = bluetoothAdapter.getState();
				
				switch(state) {
				case BluetoothAdapter.STATE_ON:
					// connect returns early while peerDevice is still set from a dropped link, so
					// turning Bluetooth on never opens a second link.
					if (isPaired()) {
						// if paired then automatically connect to device
						BluetoothDevice device = bluetoothAdapter.getRemoteDevice(getPairedDeviceAddress());
						connect(device);
					}
					break;
				case BluetoothAdapter.STATE_OFF:
					if (isPaired()) {
						// if paired then automatically disconnect from device
						disconnect();
					}
					break;
				}
			}
		}
	};

	/**
	 * Paired means only that the name key exists; its value is not checked.
	 */
	public boolean isPaired() {
		SharedPreferences sharedPreferences = getSharedPreferences("DATA", MODE_PRIVATE);
		return sharedPreferences.contains("last_connected_device_name");
	}
	
	public String getPairedDeviceName() {
		SharedPreferences sharedPreferences = getSharedPreferences("DATA", MODE_PRIVATE);
		return sharedPreferences.getString("last_connected_device_name", "");
	}
	
	/**
	 * Needs a stored name of at least 14 characters, or substring throws
	 * StringIndexOutOfBoundsException.
	 */
	public String getPairedDeviceAddress() {
		// the last two address bytes are taken from the device name
		String name = getPairedDeviceName();
		int start = 10;
		// Characters 10–11 and 12–13 become the last two octets: a name "ABCDEFGHIJ12AB" yields
		// the fixed prefix followed by ":12:AB".
		String address = "CC:5D:78:00" + ":" + name.substring(start, start+2) + ":" + name.substring(start+2, start+4); 
		return address;
	}
	
	/**
	 * The stored name must fit the format getPairedDeviceAddress expects, because later reconnects
	 * rebuild the address from it.
	 */
	public void pair(BluetoothDevice device) {
		Log.i(TAG, "Pairing with device: '" + device.getAddress() + "'");

		SharedPreferences sharedPreferences = getSharedPreferences("DATA", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("last_connected_device_name", device.getName());
		// apply changes the in-memory preferences at once, so isPaired is already true for the
		// connect below and for any error handling it triggers.
		editor.apply();	// apply writes preferences asynchronously
		
		sendPairResponse(PAIR_PAIRED);
		
		connect(device);
	}
	
	/**
	 * The key is removed before disconnect, so handleDisconnected sees the device as unpaired and
	 * closes the link.
	 */
	public void unpair() {
		Log.i(TAG, "Unpairing with device");

		SharedPreferences sharedPreferences = getSharedPreferences("DATA", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove("last_connected_device_name");
		editor.apply();	// apply writes preferences asynchronously
		
		sendPairResponse(PAIR_NOT_PAIRED);
		
		disconnect();
	}
	
	/**
	 * The MTU and discovery stages count as connected because the link is already up;
	 * DISCONNECTING does not.
	 */
	public boolean isConnected() {
		return connectionState == STATUS_CONNECTED || 
			   connectionState == STATUS_DISCOVERING_SERVICES || 
			   connectionState == STATUS_INCREASING_MTU;
	}
	
	public boolean isConnectingOrConnected() {
		return connectionState == STATUS_CONNECTING || 
			   connectionState == STATUS_CONNECTED || 
			   connectionState == STATUS_DISCOVERING_SERVICES || 
			   connectionState == STATUS_INCREASING_MTU;
	}
	
	public boolean isNotConnected() {
		return connectionState == STATUS_NOT_CONNECTED;
	}
	
	public int getConnectionStatus() {
		return connectionState;
	}
	
	/**
	 * The device's name is not checked here; only pair stores it for later reconnects.
	 */
	public void connect(BluetoothDevice peerDevice) {
		Log.i(TAG, "Connecting to device: '" + peerDevice.getAddress() + "'");

		// Holds whether a link is pending, up, or kept after a drop while paired.
		if (this.peerDevice != null) {
			Log.w(TAG, "Already connecting/connected");
			return;
		}
		
		// State stays NOT_CONNECTED until the link-up callback moves it to INCREASING_MTU.
		connectionState = STATUS_NOT_CONNECTED;
		this.peerDevice = peerDevice;
		sendConnectionStatusUpdate();
		
		// autoConnect is true, so the stack keeps trying until the device is in range; the
		// returned object is closed by handleDisconnected, handleConnectionError or onDestroy.
		btGatt = peerDevice.connectGatt(this, true, bluetoothGattCallback);
	}
	
	public void disconnect() {
		Log.i(TAG, "Disconnecting from device");
		
		if (peerDevice == null) {
			Log.i(TAG, "No device connected");
			return;
		}
		
		fullDisconnect = true;	// flag that we are doing a full disconnect
		
		// With no link yet, such as while autoConnect is still waiting, no disconnect callback
		// will come, so teardown happens right here.
		if (connectionState == STATUS_NOT_CONNECTED) {
			handleDisconnected("Disconnected successfully");
			return;
		}
		
		// Cancels an earlier timeout so only one is ever pending.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		connectionState = STATUS_DISCONNECTING;
		sendConnectionStatusUpdate();

		// Completion arrives as STATE_DISCONNECTED in onConnectionStateChange, whose
		// handleDisconnected call cancels the timeout.
		btGatt.disconnect();
		
		// start a 30 second timeout timer
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// if the device disconnects before timeout then the
				// timer is cancelled, so reaching this means the
				// disconnect failed and we timed out. The state belongs
				// to the handler's thread, so the timeout is handled there.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Cleared first so handleDisconnected finds no timer left to cancel.
						timer = null;
						handleDisconnected("Disconnect timed out");
					}
				});
			}
		}, 30000);
	}

	/**
	 * The stack calls these methods on its own thread; each only posts the matching handler method
	 * to the handler's thread.
	 */
	private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					BluetoothLeService.this.onConnectionStateChange(gatt, status, newState);
				}
			});
		}

		@Override
		public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					BluetoothLeService.this.onMtuChanged(gatt, mtu, status);
				}
			});
		}
		
		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					BluetoothLeService.this.onServicesDiscovered(gatt, status);
				}
			});
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			// The value is copied now because the runnable runs later, when the shared
			// characteristic object may already hold the bytes of a newer event.
			final byte[] data = characteristic.getValue();
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					BluetoothLeService.this.onCharacteristicRead(characteristic, status, data);
				}
			});
		}
		
		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			final byte[] data = characteristic.getValue();
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					BluetoothLeService.this.onCharacteristicWrite(characteristic, status, data);
				}
			});
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			final byte[] data = characteristic.getValue();
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					BluetoothLeService.this.onCharacteristicChanged(characteristic, data);
				}
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
			final byte[] data = descriptor.getValue();
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					BluetoothLeService.this.onDescriptorWrite(descriptor, status, data);
				}
			});
		}
	
		@Override
		public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					BluetoothLeService.this.onReadRemoteRssi(rssi, status);
				}
			});
		}
	};
	
	/**
	 * Both an unplanned drop and the end of disconnect arrive here as STATE_DISCONNECTED.
	 */
	private void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		Log.d(TAG, "onConnectionStateChange(status=" + status + ", newState=" + newState +")");
		
		// Each setup step starts the next: an MTU request here, discovery in onMtuChanged, and
		// CONNECTED in onServicesDiscovered; a refused request or failed status ends in
		// handleConnectionError.
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.i(TAG, "Device connected");

				// NOTE: this typically causes onMtuChanged to be called
				if (gatt.requestMtu(500)) {
					connectionState = STATUS_INCREASING_MTU;
					sendConnectionStatusUpdate();
				}
				else { 
					handleConnectionError("Failed to increase mtu");
				}
			} 
			else { 				
				handleConnectionError("Failed to connect: error=" + status);
			}
		} 
		else if (newState == BluetoothProfile.STATE_DISCONNECTED) {				
			handleDisconnected("Device disconnected");	
		}
	}

	/**
	 * Discovery starts only after the MTU exchange finishes, whatever MTU the peer granted.
	 */
	private void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
		Log.d(TAG, "onMtuChanged(mtu=" + mtu + ", status=" + status + ")");

		if (status == BluetoothGatt.GATT_SUCCESS) {
			Log.i(TAG, "MTU changed to " + mtu);

			if (gatt.discoverServices()) {
				connectionState = STATUS_DISCOVERING_SERVICES;
				sendConnectionStatusUpdate();
			}
			else { 
				handleConnectionError("Failed to discover services");
			}
		}
		else {	
			handleConnectionError("Failed to increase mtu: error=" + status);
		}

	}
	
	private void onServicesDiscovered(BluetoothGatt gatt, int status) {
		Log.d(TAG, "onServicesDiscovered(status=" + status +")");
		
		if (status == BluetoothGatt.GATT_SUCCESS) {
			Log.i(TAG, "Services discovered, device is now fully connected");

			// Clears any timeout left armed so it cannot tear down the new link.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}

			connectionState = STATUS_CONNECTED;
			sendConnectionStatusUpdate();
			
			// A fresh queue per link, so nothing requested on an earlier link is replayed.
			commandQueue = new LinkedList<>();
			commandInProgress = false;
			sendConnectionResponse(CONNECTION_SUCCESS);

			// Runs after the state is CONNECTED, so the subclass can issue requests right away.
			onConnected();
		} 
		else { 			
			handleConnectionError("Failed to discover services: error=" + status);
		}	
	}
	
	/**
	 * Shared end of every disconnect, whether planned, timed out or a drop.
	 */
	private void handleDisconnected(String msg) {
		Log.i(TAG, msg);

		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		
		// While paired and not a full disconnect, btGatt and peerDevice are kept, so the
		// autoConnect link can come back on its own and connect keeps refusing duplicates.
		if (!isPaired() || fullDisconnect) {
			// if we're not paired then fully disconnect
			// clean up gatt
			if (btGatt != null) {
				btGatt.close();
				btGatt = null;
			}
		}
		
		// update connectionStatus
		connectionState = STATUS_NOT_CONNECTED;
		sendConnectionStatusUpdate();

		if (!isPaired() || fullDisconnect) {
			// if we're not paired then fully disconnect,
			// clean up peerDevice
			peerDevice = null;
		}
		
		// Queued requests are dropped without any response broadcast.
		commandQueue = null;
		commandInProgress = false;
		fullDisconnect = false;
		
		sendConnectionResponse(CONNECTION_DISCONNECTED);

		onDisconnected();
	}
	
	/**
	 * Unlike handleDisconnected, it ignores and keeps fullDisconnect, leaves commandQueue as it
	 * is, broadcasts CONNECTION_FAILED with the message and does not call onDisconnected.
	 */
	private void handleConnectionError(String msg) {
		Log.w(TAG, "Connection error: '" + msg + "'");
		
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		
		if (!isPaired()) {
			// if we're not paired then fully disconnect,
			// i.e. clean up gatt
			if (btGatt != null) {
				btGatt.close();
				btGatt = null;
			}
		}
		
		// update connectionStatus
		connectionState = STATUS_NOT_CONNECTED;
		sendConnectionStatusUpdate();

		if (!isPaired()) {
			// if we're not paired then fully disconnect,
			// i.e. clean up peerDevice
			peerDevice = null;
		}
		
		sendConnectionErrorMessage(msg);

		// While paired the link may still be up, and connect would return early on the kept
		// peerDevice, so the link is closed and set up again.
		if (isPaired() && btGatt != null) {
			btGatt.close();
			btGatt = null;
			BluetoothDevice device = peerDevice;
			peerDevice = null;
			connect(device);
		}
	}
	
	public String getDeviceName() {
		// Returns an empty string when no peer is set.
		return peerDevice != null ? peerDevice.getName() : "";
	}
	
	public String getDeviceAddress() {
		return peerDevice != null ? peerDevice.getAddress() : "";
	}
	
	/**
	 * The result arrives later through onReadRemoteRssi as a RESPONSE_RSSI broadcast.
	 */
	public void readRemoteRssi() {
		if (btGatt != null) {
			btGatt.readRemoteRssi();
		}
	}
	
	/**
	 * A failed read broadcasts nothing.
	 */
	protected void onReadRemoteRssi(int rssi, int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {			
			Intent intent = new Intent(RESPONSE_RSSI);
	        intent.putExtra(EXTRA_RSSI, rssi);
			sendBroadcast(intent);
		}
	}
	
	/**
	 * Looks only at services the stack already found by discovery; returns false when no link
	 * object exists.
	 */
	public boolean hasService(UUID serviceUuid) {
		if (btGatt != null) {
			BluetoothGattService gattService = btGatt.getService(serviceUuid);
			return gattService != null;
		}
		else {
			return false;
		}
	}
	
	public boolean hasCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
		if (btGatt != null) {
			BluetoothGattService gattService = btGatt.getService(serviceUuid);
			if (gattService != null) {
				BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristicUuid);
				return gattCharacteristic != null;
			}
		}
		return false;
	}
	
	/**
	 * Works only in CONNECTED; otherwise the request is logged and dropped without a broadcast. A
	 * missing service or characteristic throws before the queue is touched.
	 */
	public void readCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
		Log.v(TAG, "Reading characteristic '" + characteristicUuid + "'");

		if (connectionState == STATUS_CONNECTED) {
			BluetoothGattService gattService = btGatt.getService(serviceUuid);
			if (gattService == null) {
				Log.w(TAG, "Can't read characteristic: service not found");
				throw new IllegalArgumentException("service not found");
			}
			
			BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristicUuid);
			if (gattCharacteristic == null) {
				Log.w(TAG, "Can't read characteristic: characteristic not found");
				throw new IllegalArgumentException("characteristic not found");
			}
			
			// The matching callback calls processNextCommand, which either starts the next queued
			// operation or clears commandInProgress. A request the stack refuses gets no callback,
			// so it completes here as a failure.
			if (!commandInProgress) {
				commandInProgress = true;
				if (!btGatt.readCharacteristic(gattCharacteristic)) {
					onCharacteristicRead(gattCharacteristic, BluetoothGatt.GATT_FAILURE, null);
				}
			}
			else {
				commandQueue.add(new ReadCharacteristicInfo(gattCharacteristic));
			}
		}
		else {
			Log.w(TAG, "Can't read characteristic: device is not connected");
		}
	}
	
	/**
	 * processNextCommand runs first, so the next request is already in flight when this result is
	 * broadcast; data is null when the stack refused the request.
	 */
	protected void onCharacteristicRead(BluetoothGattCharacteristic gattCharacteristic, int status, byte[] data) {
		
		processNextCommand();
		
		if (status == BluetoothGatt.GATT_SUCCESS) {

			sendCharacteristicResponse(RESPONSE_CHARACTERISTIC_READ, gattCharacteristic.getService().getUuid(), gattCharacteristic.getUuid(), data);
		} 
		else {
			sendCharacteristicErrorMessage(RESPONSE_CHARACTERISTIC_READ, gattCharacteristic.getService().getUuid(), gattCharacteristic.getUuid(), "Failed to read characteristic: error=" + status);
		}
	}
	
	/**
	 * Same rules as readCharacteristic: CONNECTED only, throws on a missing service or
	 * characteristic, queues while a request is outstanding.
	 */
	public void writeCharacteristic(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
		if (connectionState == STATUS_CONNECTED) {
			BluetoothGattService gattService = btGatt.getService(serviceUuid);
			if (gattService == null) {
				Log.w(TAG, "Can't write characteristic: service not found");
				throw new IllegalArgumentException("service not found");
			}
			
			BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristicUuid);
			if (gattCharacteristic == null) {
				Log.w(TAG, "Can't write characteristic: characteristic not found");
				throw new IllegalArgumentException("characteristic not found");
			}
			
			if (!commandInProgress) {
				commandInProgress = true;
				// The value is set only when the write is sent; a queued write keeps its own bytes
				// in WriteCharacteristicInfo, because the shared characteristic would otherwise
				// carry a later write's data.
				gattCharacteristic.setValue(data);
				if (!btGatt.writeCharacteristic(gattCharacteristic)) {
					onCharacteristicWrite(gattCharacteristic, BluetoothGatt.GATT_FAILURE, data);
				}
			}
			else {
				commandQueue.add(new WriteCharacteristicInfo(gattCharacteristic, data));
			}
		}
		else {
			Log.w(TAG, "Can't write characteristic: device is not connected");
		}
	}
	
	protected void onCharacteristicWrite(BluetoothGattCharacteristic gattCharacteristic, int status, byte[] data) {

		processNextCommand();

		if (status == BluetoothGatt.GATT_SUCCESS) {

			sendCharacteristicResponse(RESPONSE_CHARACTERISTIC_WRITTEN, gattCharacteristic.getService().getUuid(), gattCharacteristic.getUuid(), data);
		}
		else {
			sendCharacteristicErrorMessage(RESPONSE_CHARACTERISTIC_WRITTEN, gattCharacteristic.getService().getUuid(), gattCharacteristic.getUuid(), "Failed to write characteristic: error=" + status);
		}
	}
	
	/**
	 * Also requires the characteristic to have the UUID_CCCD descriptor, and throws if it is
	 * missing.
	 */
	public void enableNotification(UUID serviceUuid, UUID characteristicUuid, boolean enableNotification) {
		Log.i(TAG, (enableNotification ? "Enabling" : "Disabling") + " notification for '" + characteristicUuid + "'");
		
		if (connectionState == STATUS_CONNECTED) {
			BluetoothGattService gattService = btGatt.getService(serviceUuid);
			if (gattService == null) {
				Log.w(TAG, "Can't enable characteristic: service not found");
				throw new IllegalArgumentException("service not found");
			}
			
			BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristicUuid);
			if (gattCharacteristic == null) {
				Log.w(TAG, "Can't enable characteristic: characteristic not found");
				throw new IllegalArgumentException("characteristic not found");
			}
			
			BluetoothGattDescriptor gattDescriptor = gattCharacteristic.getDescriptor(UUID_CCCD);
			if (gattDescriptor == null) {
				Log.w(TAG, "Can't enable characteristic: descriptor not found");
				throw new IllegalArgumentException("descriptor not found");
			}

			if (!commandInProgress) {
				commandInProgress = true;
				
				// Turns local delivery to onCharacteristicChanged on or off; the descriptor write
				// below tells the peer.
				btGatt.setCharacteristicNotification(gattCharacteristic, enableNotification);
	
				gattDescriptor.setValue(enableNotification ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				if (!btGatt.writeDescriptor(gattDescriptor)) {
					onDescriptorWrite(gattDescriptor, BluetoothGatt.GATT_FAILURE, gattDescriptor.getValue());
				}
			}
			else {
				commandQueue.add(new NotifyCharacteristicInfo(gattCharacteristic, gattDescriptor, enableNotification));
			}
		}
		else {
			Log.w(TAG, "Can't enable characteristic: device is not connected");
		}
	}
	
	/**
	 * Notifications are not answers to requests, so they leave the command queue alone.
	 */
	protected void onCharacteristicChanged(BluetoothGattCharacteristic gattCharacteristic, byte[] data) {
		sendCharacteristicResponse(RESPONSE_CHARACTERISTIC_NOTIFICATION, gattCharacteristic.getService().getUuid(), gattCharacteristic.getUuid(), data);
	}

	/**
	 * A completed write to any other descriptor does not advance the queue.
	 */
	protected void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status, byte[] data) {
		if (UUID_CCCD.equals(descriptor.getUuid())) {

			processNextCommand();
			
			if (status == BluetoothGatt.GATT_SUCCESS) {
			
				sendCharacteristicResponse(RESPONSE_NOTIFICATION_ENABLED, descriptor.getCharacteristic().getService().getUuid(), descriptor.getCharacteristic().getUuid(), data);
			}
			else {
				sendCharacteristicErrorMessage(RESPONSE_NOTIFICATION_ENABLED, descriptor.getCharacteristic().getService().getUuid(), descriptor.getCharacteristic().getUuid(), "Failed to enable characteristic: error=" + status);
			}
		}
	}
	
	/**
	 * Called from the constructor; the returned binder is what onBind gives every client.
	 */
	abstract protected IBinder newBinder();
	
	// Override in the subclass to do something when connected
	protected void onConnected() { }
	
	// Override in the subclass to do something when disconnected
	protected void onDisconnected() { }

	/**
	 * Example: a read issued while idle starts at once and sets commandInProgress; a write and a
	 * notify change arriving meanwhile are queued; the read's callback sends the write, the
	 * write's sends the notify, and the notify's finds the queue empty and clears the flag.
	 */
	protected void processNextCommand() {
		if (commandQueue != null && !commandQueue.isEmpty()) {
			CharacteristicInfo characteristicInfo = commandQueue.remove();
		
			BluetoothGattCharacteristic gattCharacteristic = characteristicInfo.characteristic;
			
			// As in the request methods, a request the stack refuses completes here as a failure.
			if (characteristicInfo instanceof ReadCharacteristicInfo) {
				if (!btGatt.readCharacteristic(gattCharacteristic)) {
					onCharacteristicRead(gattCharacteristic, BluetoothGatt.GATT_FAILURE, null);
				}
			}
			else if (characteristicInfo instanceof WriteCharacteristicInfo) {
				WriteCharacteristicInfo write = (WriteCharacteristicInfo)characteristicInfo;
				gattCharacteristic.setValue(write.data);
				if (!btGatt.writeCharacteristic(gattCharacteristic)) {
					onCharacteristicWrite(gattCharacteristic, BluetoothGatt.GATT_FAILURE, write.data);
				}
			}
			else {
				// Any entry that is neither a read nor a write is cast to
				// NotifyCharacteristicInfo.
				NotifyCharacteristicInfo notify = (NotifyCharacteristicInfo)characteristicInfo;
				
				btGatt.setCharacteristicNotification(gattCharacteristic, notify.enableNotification);
	
				notify.descriptor.setValue(notify.enableNotification ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				if (!btGatt.writeDescriptor(notify.descriptor)) {
					onDescriptorWrite(notify.descriptor, BluetoothGatt.GATT_FAILURE, notify.descriptor.getValue());
				}
			}
		}
		else {
			// When the queue is empty, the finished request was the last, so the next request
			// method call starts at once.
			commandInProgress = false;
		}
	}
	
	/**
	 * One queued request, held until processNextCommand sends it.
	 */
	static abstract class CharacteristicInfo {
		BluetoothGattCharacteristic characteristic;
	}
	
	static class ReadCharacteristicInfo extends CharacteristicInfo {
		ReadCharacteristicInfo(BluetoothGattCharacteristic characteristic) {
			this.characteristic = characteristic;
		}
	}
	
	static class WriteCharacteristicInfo extends CharacteristicInfo {
		/**
		 * Bytes to write, applied to the characteristic only when this entry is sent.
		 */
		byte[] data;
		WriteCharacteristicInfo(BluetoothGattCharacteristic characteristic, byte[] data) {
			this.characteristic = characteristic;
			this.data = data;
		}
	}
	
	static class NotifyCharacteristicInfo extends CharacteristicInfo {
		/**
		 * Descriptor and flag are stored so the descriptor value is set only when this entry is
		 * sent.
		 */
		BluetoothGattDescriptor descriptor;
		boolean enableNotification;
		NotifyCharacteristicInfo(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, boolean enableNotification) {
			this.characteristic = characteristic;
			this.descriptor = descriptor;
			this.enableNotification = enableNotification;
		}
	}
	
	// LeService send response functions
	
	private void sendConnectionStatusUpdate() {
		// Sends the current stage and peer; the peer extra is null after a full teardown.
		Intent intent = new Intent(RESPONSE_CONNECTION_STATUS_UPDATE);
		intent.putExtra(EXTRA_CONNECTION_STATUS, connectionState);
		intent.putExtra(EXTRA_PEER, peerDevice);
		sendBroadcast(intent);
	}
	
	/**
	 * The parameter hides the field, so this sends a CONNECTION_ code, not a STATUS_ value.
	 */
	private void sendConnectionResponse(int connectionState) {
		Intent intent = new Intent(RESPONSE_CONNECTION);
		intent.putExtra(EXTRA_CONNECTION_STATE, connectionState);
		sendBroadcast(intent);
	}

	private void sendPairResponse(int pairState) {
		Intent intent = new Intent(RESPONSE_PAIR);
		intent.putExtra(EXTRA_PAIR_STATE, pairState);
		sendBroadcast(intent);
	}

	/**
	 * Uses the same action as sendConnectionResponse; receivers tell them apart by
	 * EXTRA_CONNECTION_STATE.
	 */
	private void sendConnectionErrorMessage(String errorMessage) {
		Intent intent = new Intent(RESPONSE_CONNECTION);
		intent.putExtra(EXTRA_CONNECTION_STATE, CONNECTION_FAILED);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(intent);
	}
	
	/**
	 * type is one of the RESPONSE_CHARACTERISTIC_* or RESPONSE_NOTIFICATION_ENABLED actions.
	 */
	private void sendCharacteristicResponse(String type, UUID serviceUuid, UUID characteristicUuid, byte[] data) {
		Intent intent = new Intent(type);
		intent.putExtra(EXTRA_SERVICE_UUID,serviceUuid);
		intent.putExtra(EXTRA_CHARACTERISTIC_UUID, characteristicUuid);
		intent.putExtra(EXTRA_CHARACTERISTIC_DATA, data);
		sendBroadcast(intent);
	}
	
	/**
	 * Carries the error message in place of EXTRA_CHARACTERISTIC_DATA, so a receiver can check
	 * which extra is present.
	 */
	private void sendCharacteristicErrorMessage(String type, UUID serviceUuid, UUID characteristicUuid, String errorMessage) {
		Intent intent = new Intent(type);
		intent.putExtra(EXTRA_SERVICE_UUID, serviceUuid);
		intent.putExtra(EXTRA_CHARACTERISTIC_UUID, characteristicUuid);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(intent);
	}
}
