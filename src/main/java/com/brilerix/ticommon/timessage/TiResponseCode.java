/*
 * Turns one-byte response codes into printable names through a 256-slot table that the static
 * block first fills with UNKNOWN labels for every byte value and then overwrites with the names of
 * the public byte constants, found by reflection.
 */
package com.brilerix.ticommon.timessage;

import com.brilerix.ticommon.tiutil.TiHelperHex;

import java.lang.reflect.Field;

public class TiResponseCode {

	public static final byte OK = (byte) 0xF0;
	public static final byte Trying = (byte) 0xF1;
	public static final byte Processing = (byte) 0xF2;
	public static final byte Pending = (byte) 0xF3;

	public static final byte NotSupport = (byte) 0xFA;
	public static final byte NotExist = (byte) 0xFB;
	public static final byte NotAvailable = (byte) 0xFC;
	public static final byte Error = (byte) 0xFD;
	public static final byte Busy = (byte) 0xFE;

	private static String[] _map;
	static {
		try {
			Field[] fields = TiResponseCode.class.getFields();
			_map = new String[256];
			for (int i = 0; i < _map.length; ++i) {
				_map[i] = "UNKNOWN" + TiHelperHex.getHexString(new byte[] { (byte) i });
			}

			for (Field field : fields) {
				// 0xFF & maps a signed byte to its unsigned slot, e.g. OK, which is (byte) 0xF0 or
				// -16, is stored at 240.
				_map[0xFF & field.getByte(null)] = field.getName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String get(byte id) {
		return _map[0xFF & id];
	}
}
