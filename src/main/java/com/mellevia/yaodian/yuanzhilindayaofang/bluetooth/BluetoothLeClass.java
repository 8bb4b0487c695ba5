/*
 * Wraps one BluetoothGatt connection: initialize finds the adapter, connect opens GATT with the
 * shared callback, and that callback forwards connection, discovery, read and notification events
 * to the four listeners. The calls go in order: initialize, then connect, then, once
 * onServiceDiscover arrives, getSupportedGattServices, enableNotification and writeCharacteristic.
 * mBluetoothGatt is the state all of these share. The callback calls the listeners without null
 * checks, so all four must be set before connect. disconnect ends the link and close frees the
 * GATT object.
 */
package com.mellevia.yaodian.yuanzhilindayaofang.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * One GATT connection to a BLE device, reporting its events to the listeners set on it. The
 * meter answers by notification, and each notification reaches
 * OnDataAvailableListener.onCharacteristicWrite with the characteristic's value set.
 */
public class BluetoothLeClass {
	private static final String TAG = BluetoothLeClass.class.getSimpleName();
	/** The client characteristic configuration descriptor, which turns notifications on. */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public interface OnConnectListener {
		void onConnect(BluetoothGatt gatt);
	}

	public interface OnDisconnectListener {
		void onDisconnect(BluetoothGatt gatt);
	}

	public interface OnServiceDiscoverListener {
		void onServiceDiscover(BluetoothGatt gatt);
	}

	public interface OnDataAvailableListener {
		void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status);

		void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic);
	}

	private final Context mContext;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set by connect and cleared by close; writeCharacteristic and enableNotification need it set,
	 * and getSupportedGattServices returns null while it is not.
	 */
	private BluetoothGatt mBluetoothGatt;
	private OnConnectListener mOnConnectListener;
	private OnDisconnectListener mOnDisconnectListener;
	private OnServiceDiscoverListener mOnServiceDiscoverListener;
	private OnDataAvailableListener mOnDataAvailableListener;

	public BluetoothLeClass(Context context) {
		mContext = context;
	}

	public void setOnConnectListener(OnConnectListener listener) {
		mOnConnectListener = listener;
	}

	public void setOnDisconnectListener(OnDisconnectListener listener) {
		mOnDisconnectListener = listener;
	}

	public void setOnServiceDiscoverListener(OnServiceDiscoverListener listener) {
		mOnServiceDiscoverListener = listener;
	}

	public void setOnDataAvailableListener(OnDataAvailableListener listener) {
		mOnDataAvailableListener = listener;
	}

	/**
	 * The one callback handed to connectGatt; the older and newer overloads of each event end in
	 * the same listener call.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Service discovery may start only once the link is up; its outcome arrives in
			// onServicesDiscovered, and the log shows whether the request was accepted.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mOnConnectListener.onConnect(gatt);
				Log.i(TAG, "discoverServices: " + gatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mOnDisconnectListener.onDisconnect(gatt);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery is dropped without a listener call, so the caller hears nothing
			// more for that connection.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mOnServiceDiscoverListener.onServiceDiscover(gatt);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic, status);
		}

		// From SDK 33 on the value comes as an argument and is no longer set on the characteristic.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, byte[] value, int status) {
			// Copying the value onto the characteristic lets the older overload and its listener
			// read it with getValue.
			characteristic.setValue(value);
			onCharacteristicRead(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Notifications from the device go to onCharacteristicWrite, not onCharacteristicRead;
			// the data is in characteristic.getValue().
			mOnDataAvailableListener.onCharacteristicWrite(gatt, characteristic);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, byte[] value) {
			// Same copying as for reads, then the older overload passes it on.
			characteristic.setValue(value);
			onCharacteristicChanged(gatt, characteristic);
		}
	};

	/** False when the phone has no Bluetooth adapter. */
	public boolean initialize() {
		// getSystemService can return null; the adapter then stays unset and a first call returns
		// false.
		BluetoothManager bluetoothManager = (BluetoothManager) mContext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		return mBluetoothAdapter != null;
	}

	/** Starts a GATT connection to the device; the listeners hear how it goes. */
	public boolean connect(String address) {
		// Needs initialize to have returned true first. autoConnect false makes a direct attempt
		// to this address, and a malformed address makes getRemoteDevice throw
		// IllegalArgumentException. True means the attempt started, not that the link is up;
		// onConnect reports that.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address)
				.connectGatt(mContext, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null) {
			return null;
		}
		// Before onServiceDiscover has fired, this list is empty.
		return mBluetoothGatt.getServices();
	}

	/** Writes the value already set on the characteristic. */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		// Set the bytes with characteristic.setValue first; false means the stack did not accept
		// the write.
		return mBluetoothGatt.writeCharacteristic(characteristic);
	}

	/** Turns the characteristic's notifications on or off, on both the phone and the device. */
	public boolean enableNotification(boolean enable,
			BluetoothGattCharacteristic characteristic) {
		// The local switch decides whether notifications reach the callback, and the descriptor
		// write below tells the device to send them; both are needed.
		if (!mBluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
			return false;
		}
		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		// Without the configuration descriptor the device cannot be switched, so false is returned
		// even though the local switch has already changed.
		if (descriptor == null) {
			return false;
		}
		descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
				: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		// The write is queued. Android runs one GATT operation at a time, so a writeCharacteristic
		// issued right after this can be refused until the descriptor write completes.
		return mBluetoothGatt.writeDescriptor(descriptor);
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			// The GATT object stays for a later close; STATE_DISCONNECTED then reaches
			// onDisconnect.
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			// Clearing the field makes a second close, or a disconnect after close, do nothing.
			mBluetoothGatt = null;
		}
	}
}
