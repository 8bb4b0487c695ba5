/*
 * Converts between byte arrays and the hex strings the meter's frames are handled in, and reads
 * hex bytes as numbers and flags. It also turns GATT permission and property bit masks into names
 * joined by "|" for logging. All methods are static and keep no state.
 */
package com.mellevia.yaodian.yuanzhilindayaofang.bluetooth;

import java.util.Locale;

/**
 * Hex text of the meter's frames, and readable names of GATT permission and property bits for
 * the logs.
 */
public class HexUtils {
	/** Names of BluetoothGattCharacteristic / BluetoothGattDescriptor PERMISSION_* bits 0 to 8. */
	private static final String[] PERMISSIONS = {"READ", "READ_ENCRYPTED",
			"READ_ENCRYPTED_MITM", null, "WRITE", "WRITE_ENCRYPTED",
			"WRITE_ENCRYPTED_MITM", "WRITE_SIGNED", "WRITE_SIGNED_MITM"};
	/** Names of BluetoothGattCharacteristic PROPERTY_* bits 0 to 7. */
	private static final String[] PROPERTIES = {"BROADCAST", "READ",
			"WRITE_NO_RESPONSE", "WRITE", "NOTIFY", "INDICATE", "SIGNED_WRITE",
			"EXTENDED_PROPS"};

	/** Lower-case hex of the bytes, two digits each; null for no bytes. */
	public static String bytesToHexString(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff stops negative bytes from sign-extending: the byte -86 prints as
			// "aa", not "ffffffaa".
			hex.append(String.format(Locale.US, "%02x", b & 0xff));
		}
		return hex.toString();
	}

	/** "0455AA03" gives the bytes 04 55 aa 03. */
	public static byte[] getHexBytes(String hex) {
		// An odd length drops the last digit: "0455a" gives 04 55. Both cases of letters parse, a
		// non-hex pair throws NumberFormatException and null throws NullPointerException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/** One hex byte as a number: "64" gives 100. */
	public static int hexToInt(String hex) {
		// Accepts more than one byte too: "01f4" gives 500.
		return Integer.parseInt(hex, 16);
	}

	/** The flag byte of a live 06aab7 frame: not 00 when a heart beat was felt. */
	public static boolean hasHeartBeat(String flag) {
		return hexToInt(flag) != 0;
	}

	/** The flag byte of an 08aab8 result frame: not 00 when the reading has a heart rate. */
	public static boolean hasHeartRate(String flag) {
		return hexToInt(flag) != 0;
	}

	public static String getCharPermission(int permission) {
		return bitNames(permission, PERMISSIONS);
	}

	public static String getCharPropertie(int property) {
		return bitNames(property, PROPERTIES);
	}

	/** Descriptors share the characteristics' permission bits. */
	public static String getDescPermission(int permission) {
		return bitNames(permission, PERMISSIONS);
	}

	/**
	 * Bit i stands for names[i]: property 0x12 sets bits 1 and 4 and gives "READ|NOTIFY". Bits
	 * with a null name or beyond the table are left out, and a mask of 0 gives the empty string.
	 */
	private static String bitNames(int bits, String[] names) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			if ((bits & (1 << i)) != 0 && names[i] != null) {
				text.append(text.length() == 0 ? "" : "|").append(names[i]);
			}
		}
		return text.toString();
	}
}
