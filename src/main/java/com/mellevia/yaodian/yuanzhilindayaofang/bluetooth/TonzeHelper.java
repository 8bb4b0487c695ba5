/*
 * Drives a blood-pressure meter over Bluetooth LE and reports every outcome through one
 * ITonzeBLEListener. initBluetooth checks for LE support, enables the adapter and starts a timed
 * scan 6 s later; the scan callback picks a device by name, stops scanning and connects 10 s later
 * through a fresh BluetoothLeClass. After service discovery the FC00 service gets three staggered
 * posts on mHandler: a write to FCA2, notifications on FCA1, then a first FCA0 write that also
 * stores the FCA0 characteristic every later command reuses. Hex replies arriving in
 * onCharacteristicWrite are matched by prefix into listener calls.
 */
package com.mellevia.yaodian.yuanzhilindayaofang.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TonzeHelper {
	private static final String TAG = TonzeHelper.class.getSimpleName();
	/**
	 * Scan timeout in milliseconds, used by the delayed scan in initBluetooth and by onResume;
	 * scanLeDevice(long) lets callers pass another value.
	 */
	private static final long SCAN_PERIOD = 5000;
	/**
	 * Bluetooth base UUID template with the 16-bit id filled in by String.format, so "fc00" gives
	 * 0000fc00-0000-1000-8000-00805f9b34fb. The constants must stay lowercase because
	 * displayGattServices compares them with UUID.toString(), which yields lowercase hex.
	 */
	private static final String UUID_KEY = "0000%s-0000-1000-8000-00805f9b34fb";
	private static final String UUID_KEY_FC00 = String.format(UUID_KEY, "fc00");
	private static final String UUID_KEY_FCA0 = String.format(UUID_KEY, "fca0");
	private static final String UUID_KEY_FCA1 = String.format(UUID_KEY, "fca1");
	private static final String UUID_KEY_FCA2 = String.format(UUID_KEY, "fca2");
	private ITonzeBLEListener iTonzeBLEListener;
	private Context mContext;
	private BluetoothLeClass mBLE;
	/**
	 * Assigned only in sendFCA0 and reused by connectMeter and the public meter commands, which
	 * write nothing and return false while it is null. Disconnecting does not clear it, so it
	 * keeps the earlier object until sendFCA0 runs again.
	 */
	private BluetoothGattCharacteristic fca0Characteristic;

	/**
	 * Null until initBluetooth obtains an adapter; onPause and onResume check it, but
	 * scanLeDevice(long) and stopScanLeDevice use it directly, so initBluetooth must have
	 * succeeded first.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set true only by scanLeDevice(true, ...) and cleared by a stop, by a match (which stops the
	 * scan) or by the timeout itself.
	 */
	private boolean mScanning;

	private TonzeHelper() {

	}

	/**
	 * The context supplies the package manager and the Bluetooth service, and is handed to each
	 * BluetoothLeClass; the listener is called without a null check, so it must not be null.
	 */
	public TonzeHelper(Context context, ITonzeBLEListener iTonzeBLEListener) {
		mContext = context;
		this.iTonzeBLEListener = iTonzeBLEListener;
	}

	public void scanLeDevice(long scanPeriod) {
		scanLeDevice(true, scanPeriod);
	}

	/**
	 * Passes 0 because the period is read only when enabling.
	 */
	public void stopScanLeDevice() {
		scanLeDevice(false, 0);
	}

	/**
	 * Each call with enable set posts its timeout with TAG as the token and first removes an
	 * earlier one, so a stale timeout can't stop a newer scan. The mScanning flag keeps a timeout
	 * from reporting after a match or a stop has already cleared it.
	 */
	private void scanLeDevice(final boolean enable, long scanPeriod) {
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			mHandler.removeCallbacksAndMessages(TAG);
			// The deadline counts uptime, so with scanPeriod 5000 a call at uptime 20000 ms fires
			// at 25000 ms, and time spent in deep sleep does not count toward it.
			mHandler.postAtTime(new Runnable() {
				@Override
				public void run() {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					if (mScanning) {
						iTonzeBLEListener.matchResult(2);
						mScanning = false;
					}

				}
			}, TAG, SystemClock.uptimeMillis() + scanPeriod);

			// Set before startLeScan so the flag is already true when scan results begin to
			// arrive.
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			iTonzeBLEListener.startScan();
		} else {
			// The pending timeout stays posted; it will call stopLeScan once more but reports
			// nothing, because the flag is now false.
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	public void initBluetooth() {
		Log.e("initBluetooth", "初始化蓝牙操作");
		// When the LE feature or the adapter is missing, a listener call is made and nothing is
		// scheduled.
		if (!mContext.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			iTonzeBLEListener.notSupportBLE();
			return;
		}

		// 如果当前蓝牙设备没启用, 直接启用蓝牙
		final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// 检查设备上是否支持蓝牙
		if (mBluetoothAdapter == null) {
			iTonzeBLEListener.notFoundDevices();
			return;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			// enable() only starts switching the adapter on, which is why the scan is posted with
			// a delay rather than started here.
			mBluetoothAdapter.enable();
		}

		// This post has no token, so only removeCallbacksAndMessages(null) in onPause or
		// destroyBLE can cancel it.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scanLeDevice(true, SCAN_PERIOD);
			}
		}, 6000);

	}

	/**
	 * 初始化蓝牙连接并开始连接设备
	 *
	 * @return 初始化成功并发起连接时返回 true
	 */
	private boolean initConnect(String deviceAddress) {
		// A new BluetoothLeClass is built on every call, so the old one is closed first.
		boolean isInit = true;
		if (mBLE != null) mBLE.close();
		mBLE = new BluetoothLeClass(mContext);
		// When initialize fails, no listeners are set and no connect is attempted, but the new
		// instance still stays in mBLE.
		if (!mBLE.initialize()) {
			isInit = false;
		} else {
			mBLE.setOnServiceDiscoverListener(mOnServiceDiscover);
			mBLE.setOnDataAvailableListener(mOnDataAvailable);
			mBLE.setOnConnectListener(mOnConnectListener);
			mBLE.setOnDisconnectListener(mOnDisconnectListener);
			mBLE.connect(deviceAddress);
		}
		return isInit;
	}

	// 如果match成功, 开始连接设备
	// /1 : 连接设备 , 2:match超时， 3:非指定设备
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Matching uses a case-insensitive substring of the advertised name. Devices without a
			// name count as non-matching, so matchResult(3) can fire many times during one scan.
			if (!TextUtils.isEmpty(device.getName())
					&& device.getName().toLowerCase().contains("ClinkBlood".toLowerCase())) {

				Log.i(TAG, String.format("发现设备[%s]，rssi=%s;scanRecord=%s",
						device.getName(), rssi + "", scanRecord));
				// The order is: report the match, stop the scan (which clears mScanning so the
				// timeout stays silent), then connect by address 10000 ms later.
				iTonzeBLEListener.matchResult(1);
				scanLeDevice(false, SCAN_PERIOD);
				// The delayed connect has no token either, so only onPause or destroyBLE can
				// cancel it before it runs.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						initConnect(device.getAddress());
					}
				}, 10000);
			} else {
				iTonzeBLEListener.matchResult(3);
			}
		}
	};

	// 服务搜索成功，遍历出所有连接的Gatt服务
	private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover = new BluetoothLeClass.OnServiceDiscoverListener() {
		@Override
		public void onServiceDiscover(BluetoothGatt gatt) {
			// A null service list makes displayGattServices return without doing anything.
			displayGattServices(mBLE.getSupportedGattServices());
		}
	};

	// 连接断开
	private BluetoothLeClass.OnDisconnectListener mOnDisconnectListener = new BluetoothLeClass.OnDisconnectListener() {
		@Override
		public void onDisconnect(BluetoothGatt gatt) {
			// Only the state is reported; mBLE, fca0Characteristic and the scan state are left
			// unchanged and no reconnect is attempted.
			iTonzeBLEListener.connectResult(false);
		}
	};

	// 连接成功
	private BluetoothLeClass.OnConnectListener mOnConnectListener = new BluetoothLeClass.OnConnectListener() {
		@Override
		public void onConnect(BluetoothGatt gatt) {
			iTonzeBLEListener.connectResult(true);
		}
	};

	// 收发数据
	private BluetoothLeClass.OnDataAvailableListener mOnDataAvailable = new BluetoothLeClass.OnDataAvailableListener() {
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// Reads are only logged, and no listener call is made for them.
			String value = HexUtils
					.bytesToHexString(characteristic.getValue());
			String msg = String.format("onCharRead=%s;read=%s;->%s", gatt
					.getDevice().getName(), characteristic.getUuid()
					.toString(), value);
			Log.i(TAG, msg);

		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			String value = HexUtils
					.bytesToHexString(characteristic.getValue());
			String msg = String.format("onCharWrite=%s ;write=%s;->%s", gatt
					.getDevice().getName(), characteristic.getUuid()
					.toString(), value);
			Log.i(TAG, msg);

			// Order matters here: the exact handshake reply is checked first, then each prefix in
			// turn. The first branch whose prefix is contained wins, even when its anchored
			// pattern then fails.
			if (!TextUtils.isEmpty(value)) {
				// This reply produces no listener call; it only triggers the next FCA0 write.
				if (value.equalsIgnoreCase("0555aaa2a6")) {
					connectMeter();
					return;
				}
				// contains finds the prefix anywhere, but the pattern is anchored with ^. So
				// "ff05aab501" enters this branch, fails to match and reports nothing, not even
				// meterOtherData.
				if (value.toLowerCase().contains("05aab5")) {// 获取到电量的值
					// The value is lowercased first so the lowercase prefix can match. group(1)
					// holds the two hex digits right after the prefix, so "05aab564" passes "64"
					// to HexUtils.hexToInt.
					Pattern pattern = Pattern.compile("^05aab5([a-f|A-F|0-9]{2})");
					Matcher matcher = pattern.matcher(value.toLowerCase());
					if (matcher.find()) {
						int powerValue = HexUtils.hexToInt(matcher.group(1));
						iTonzeBLEListener.powerValue(powerValue);
					}

				} else if (value.toLowerCase().contains("06aab7")) {// 获取到测量过程中实时数据：0x06aab7+心跳+压力
					// Two byte groups follow the prefix: the first goes to HexUtils.hasHeartBeat
					// and the second is the pressure, so "06aab70150" gives "01" and "50".
					Pattern pattern = Pattern.compile("^06aab7([a-f|A-F|0-9]{2})([a-f|A-F|0-9]{2})");
					Matcher matcher = pattern.matcher(value.toLowerCase());
					if (matcher.find()) {
						boolean hasHeartBeat = HexUtils.hasHeartBeat(matcher
								.group(1));
						int pressureValue = HexUtils.hexToInt(matcher.group(2));
						iTonzeBLEListener.meterProcessData(new MeterProcessData(
								hasHeartBeat, pressureValue));
					}
				} else if (value.toLowerCase().contains("08aab8")) {// 获取到测量结果数据：0x08aab8+心率标志+高压+低压+心率
					// Groups come in the order flag, high, low, rate, so "08aab801785046" yields
					// "01", "78", "50", "46". The constructor below takes low before high, hence
					// the swapped argument order.
					Pattern pattern = Pattern
							.compile("^08aab8([a-f|A-F|0-9]{2})([a-f|A-F|0-9]{2})([a-f|A-F|0-9]{2})([a-f|A-F|0-9]{2})");
					Matcher matcher = pattern.matcher(value.toLowerCase());
					if (matcher.find()) {
						boolean hasHeartRate = HexUtils.hasHeartRate(matcher.group(1));
						int highPressure = HexUtils.hexToInt(matcher.group(2));
						int lowPressure = HexUtils.hexToInt(matcher.group(3));
						int heartRate = HexUtils.hexToInt(matcher.group(4));
						iTonzeBLEListener.meterResultData(new MeterResultData(
								hasHeartRate, lowPressure, highPressure,
								heartRate));
					}

				} else if (value.toLowerCase().contains("05aab9")) {// 返回出错信息：0x05aab9+错误码
					Pattern pattern = Pattern.compile("^05aab9([a-f|A-F|0-9]{2})");
					Matcher matcher = pattern.matcher(value.toLowerCase());
					if (matcher.find()) {
						// The error code is passed on as its two-digit lowercase hex string, not
						// converted to a number.
						iTonzeBLEListener.meterErrorData(matcher.group(1));
					}

				} else if (value.equalsIgnoreCase("04AABA68")) {
					iTonzeBLEListener.meterClose();
				} else {
					// Any other non-empty value is passed on raw, in the form
					// HexUtils.bytesToHexString produced.
					iTonzeBLEListener.meterOtherData(value);
				}

			}
		}
	};

	/**
	 * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
	 * TonzeHelper and throws if that thread has none. Every delayed step (scan, timeout, connect,
	 * FC00 setup) runs on that thread, and handleMessage does nothing because only Runnables are
	 * posted.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

		}

	};

	/**
	 * Scanning, connection and measurement results reach the caller only through these callbacks;
	 * the public methods return at most whether a write was accepted.
	 */
	public interface ITonzeBLEListener {
		/**
		 * 未发现设备
		 */
		void notFoundDevices();

		/**
		 * 不支持蓝牙
		 */
		void notSupportBLE();

		/**
		 * 1 : 连接设备 , 2:match超时， 3:非指定设备
		 *
		 * @param resultMatch
		 */
		void matchResult(int resultMatch);

		/**
		 * 是否连接上
		 *
		 * @param isConnect
		 */
		void connectResult(boolean isConnect);

		/**
		 * 电量
		 */
		void powerValue(int power);

		/**
		 * 开始扫描
		 */
		void startScan();

		/**
		 * 测血压过程中返回的数据
		 */
		void meterProcessData(MeterProcessData meterProcessData);

		/**
		 * 测血压结果 返回的数据
		 */
		void meterResultData(MeterResultData meterResultData);

		/**
		 * 测量仪故障数据 返回的数据
		 */
		void meterErrorData(String meterErrorData);

		/**
		 * 测量仪关闭数据 返回的数据
		 */
		void meterClose();

		/**
		 * 测量仪其他数据
		 */
		void meterOtherData(String meterOtherData);
	}

	/**
	 * Only services whose UUID string equals UUID_KEY_FC00 are used. For each one, its
	 * characteristics and descriptors are logged through HexUtils helpers before the three setup
	 * steps are posted.
	 */
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null) {
			return;
		}

		for (BluetoothGattService gattService : gattServices) {
			if (!TextUtils.isEmpty(gattService.getUuid().toString())) {
				if (gattService.getUuid().toString().equals(UUID_KEY_FC00)) {

					// 测量仪的所有特征服务
					List<BluetoothGattCharacteristic> gattCharacteristics = gattService
							.getCharacteristics();
					for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
						Log.e(TAG,
								"---->char uuid:" + gattCharacteristic.getUuid());
						int permission = gattCharacteristic.getPermissions();
						Log.e(TAG,
								"---->char permission:"
										+ HexUtils
												.getCharPermission(permission));
						int property = gattCharacteristic.getProperties();
						Log.e(TAG,
								"---->char property:"
										+ HexUtils.getCharPropertie(property));
						byte[] data = gattCharacteristic.getValue();
						if (data != null && data.length > 0) {
							Log.e(TAG, "---->char value:" + new String(data));
						}


						for (BluetoothGattDescriptor gattDescriptor : gattCharacteristic
								.getDescriptors()) {
							Log.e(TAG,
									"-------->desc uuid:"
											+ gattDescriptor.getUuid());
							int descPermission = gattDescriptor.getPermissions();
							Log.e(TAG,
									"-------->desc permission:"
											+ HexUtils
													.getDescPermission(descPermission));
							byte[] desData = gattDescriptor.getValue();
							if (desData != null && desData.length > 0) {
								Log.e(TAG, "-------->desc value:"
										+ new String(desData));
							}
						}
					}
					Log.i(TAG, "找到FC00服务");


					//发送数据
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// This Runnable captures the loop variable, which only compiles
							// because it is effectively final inside the for-each.
							sendFCA2(gattService);
						}
					}, 200);

					///监听
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							notifyBluetooth(gattService);
						}
					}, 500);
					//发送数据
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							sendFCA0(gattService);
						}
					}, 1000);

				}
			}
		}
	}

	// 往FCA2写入指令
	private boolean sendFCA2(BluetoothGattService gattService) {
		// Returns false when FC00 has no FCA2 characteristic or when mBLE.writeCharacteristic
		// refuses the write.
		boolean isWrite = false;
		BluetoothGattCharacteristic fca2 = gattService.getCharacteristic(UUID
				.fromString(UUID_KEY_FCA2));
		if (fca2 != null) {
			fca2.setValue(HexUtils.getHexBytes("F0D2A9C60F01010008000400000000"));// 指令
			fca2.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			isWrite = mBLE.writeCharacteristic(fca2);
			Log.i(TAG, String.format("发送数据[%s]到UUID：FCA2;write=%s", HexUtils
					.bytesToHexString(fca2.getValue()), String.valueOf(isWrite)));
		}
		return isWrite;
	}

	private void notifyBluetooth(BluetoothGattService gattService) {
		// 监听FCA1返回的数据
		BluetoothGattCharacteristic fca1 = gattService.getCharacteristic(UUID
				.fromString(UUID_KEY_FCA1));
		// When FCA1 is missing, nothing is enabled; the result of enableNotification is only
		// logged.
		if (fca1 != null) {
			boolean flag = mBLE.enableNotification(true, fca1);
			Log.i(TAG, "开始监听UUID=FCA1---->" + flag);
		}
	}

	// 往FCA0写入指令 0455AA03
	private boolean sendFCA0(BluetoothGattService gattService) {
		boolean isWrite = false;
		// This is the only place fca0Characteristic is assigned, so every later command depends on
		// this step. If FC00 lacks FCA0, the field becomes null and those commands all return
		// false.
		fca0Characteristic = gattService.getCharacteristic(UUID
				.fromString(UUID_KEY_FCA0));
		if (fca0Characteristic != null) {
			fca0Characteristic.setValue(HexUtils.getHexBytes("0455AA03"));
			fca0Characteristic
					.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			isWrite = mBLE.writeCharacteristic(fca0Characteristic);
			Log.i(TAG, String.format("发送数据[%s]到UUID：FCA0;write=%s", HexUtils
					.bytesToHexString(fca0Characteristic.getValue()),
					String.valueOf(isWrite)));
		}
		return isWrite;
	}

	// 收到0555aaa2a6后，往FCA0写入连接测量仪指令 04A2A046
	private boolean connectMeter() {
		boolean isWrite = false;
		// Called from onCharacteristicWrite, it writes nothing unless sendFCA0 has already stored
		// the characteristic.
		if (fca0Characteristic != null) {
			fca0Characteristic.setValue(HexUtils.getHexBytes("04A2A046"));
			fca0Characteristic
					.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			isWrite = mBLE.writeCharacteristic(fca0Characteristic);
			Log.i(TAG, String.format("(connectMeter)发送数据[%s]到UUID：FCA0;write=%s",
					HexUtils.bytesToHexString(fca0Characteristic.getValue()),
					String.valueOf(isWrite)));
		}
		return isWrite;
	}


	// 开始测量
	public boolean startMeter() {
		// Same pattern as every FCA0 command: set the value, use WRITE_TYPE_DEFAULT (write with
		// response) and write through mBLE. The result is false when no characteristic is stored
		// or the write is refused.
		boolean isWrite = false;
		if (fca0Characteristic != null) {
			fca0Characteristic.setValue(HexUtils.getHexBytes("04A2A147"));
			fca0Characteristic
					.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			isWrite = mBLE.writeCharacteristic(fca0Characteristic);
			Log.i(TAG, String.format("(startMeter)发送数据[%s]到UUID：FCA0;write=%s",
					HexUtils.bytesToHexString(fca0Characteristic.getValue()),
					String.valueOf(isWrite)));
		}
		return isWrite;
	}

	// 停止测量
	public boolean stopMeter() {
		// Replies to these commands arrive later through onCharacteristicWrite, never as return
		// values.
		boolean isWrite = false;
		if (fca0Characteristic != null) {
			fca0Characteristic.setValue(HexUtils.getHexBytes("04A2A248"));
			fca0Characteristic
					.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			isWrite = mBLE.writeCharacteristic(fca0Characteristic);
			Log.i(TAG, String.format("(stopMeter)发送数据[%s]到UUID：FCA0;write=%s",
					HexUtils.bytesToHexString(fca0Characteristic.getValue()),
					String.valueOf(isWrite)));
		}
		return isWrite;
	}

	// 获取电量
	public boolean getPower() {
		// The level comes back later through powerValue, once a reply starting with 05aab5 is
		// parsed.
		boolean isWrite = false;
		if (fca0Characteristic != null) {
			fca0Characteristic.setValue(HexUtils.getHexBytes("04A2A54B"));
			fca0Characteristic
					.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			isWrite = mBLE.writeCharacteristic(fca0Characteristic);
			Log.e("getPower", isWrite + "");
			Log.i(TAG, String.format("(getPower)发送数据[%s]到UUID：FCA0;write=%s",
					HexUtils.bytesToHexString(fca0Characteristic.getValue()),
					String.valueOf(isWrite)));
		}
		return isWrite;
	}

	// 关闭测量仪
	public boolean closeMeter() {
		// This method does not disconnect. The listener hears meterClose only if the exact close
		// value later arrives in onCharacteristicWrite.
		boolean isWrite = false;
		if (fca0Characteristic != null) {
			fca0Characteristic.setValue(HexUtils.getHexBytes("04A2A64C"));
			fca0Characteristic
					.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			isWrite = mBLE.writeCharacteristic(fca0Characteristic);
			Log.i(TAG, String.format("(closeMeter)发送数据[%s]到UUID：FCA0;write=%s",
					HexUtils.bytesToHexString(fca0Characteristic.getValue()),
					String.valueOf(isWrite)));
		}
		return isWrite;
	}

	// 请求测量历史记录
	public boolean getMeterHistory() {
		// No branch in onCharacteristicWrite parses history replies, so unless one happens to
		// match a known prefix it reaches the listener through meterOtherData.
		boolean isWrite = false;
		if (fca0Characteristic != null) {
			fca0Characteristic.setValue(HexUtils.getHexBytes("04A2AC52"));
			fca0Characteristic
					.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			isWrite = mBLE.writeCharacteristic(fca0Characteristic);
			Log.i(TAG, String.format("(getMeterHistory)发送数据[%s]到UUID：FCA0;write=%s",
					HexUtils.bytesToHexString(fca0Characteristic.getValue()),
					String.valueOf(isWrite)));
		}
		return isWrite;
	}

	/**
	 * Pending posts (a delayed scan, the scan timeout, a delayed connect) are dropped and any scan
	 * stopped, before or after a connection object exists; onResume scans again.
	 */
	public void onPause() {
		mHandler.removeCallbacksAndMessages(null);
		if (mBluetoothAdapter != null) {
			scanLeDevice(false, 0);
		}
		if (mBLE != null) {
			mBLE.disconnect();
		}
	}

	/**
	 * Scans again only if initBluetooth obtained an adapter; it does not reconnect the mBLE that
	 * onPause disconnected.
	 */
	public void onResume() {

		if (mBluetoothAdapter != null) {
			scanLeDevice(true, SCAN_PERIOD);
		}
	}

	public void destroyBLE() {
		// Order: cancel all posts first so no delayed scan or connect runs afterwards, then
		// disconnect and close the connection, then switch the device's Bluetooth adapter off.
		try {
			if (mHandler != null) {
				mHandler.removeCallbacksAndMessages(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mBLE != null) {
			mBLE.disconnect();
			mBLE.close();
		}
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.disable();
		}
	}

	public void disConnect() {
		// Only disconnects; mBLE and fca0Characteristic stay as they are, and a new connection is
		// built only after a scan match calls initConnect.
		if (mBLE != null) mBLE.disconnect();
	}
}
