/*
 * Names the services a route can target and converts between one-byte id and name through a
 * 256-slot table built by reflection from the public byte constants.
 */
package com.brilerix.ticommon.tirouter;

import java.lang.reflect.Field;

public class TiRouteService {
	public final static byte CFG = 1;
	public final static byte REG = 2;
	public final static byte DTS = 3;
	public final static byte TMP = 5;
	public final static byte OTMP = 6;
	public final static byte MS = 7;
	public final static byte UDS = 8;
	public final static byte CS = 9;
	public final static byte DBA = 10;
	public final static byte GRP = 11;
	public final static byte SOP = 12;
	public final static byte SDBA = 13;
	public final static byte RDBA = 14;
	public final static byte APNS = 15;
	public final static byte IVR = 16;
	public final static byte SGW = 17;
	public final static byte PAY = 18;

	/**
	 * Negative ids are stored at 0xFF & id, so LOCAL sits in slot 253 and LOG below it in 255.
	 */
	public final static byte LOCAL = -3;
	public final static byte RBT = -2;

	public final static byte LOG = -1;

	private static String[] _array;

	static {
		try {
			Field[] fields = TiRouteService.class.getFields();
			_array = new String[256];
			for (int i = 0; i < fields.length; ++i) {
				if (fields[i] != null) {
					_array[0xFF & fields[i].getByte(null)] = fields[i].getName();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Slots with no constant, such as 4, hold null.
	 */
	public static String get(byte id) {
		return _array[0xFF & id];
	}

	/**
	 * Returns the unsigned slot, not the signed id: "LOG" gives 255, not -1, while an unknown name
	 * gives -1.
	 */
	public static int get(String name) {
		for (int i = 0; i < _array.length; ++i) {
			if (_array[i] != null && _array[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}
}
