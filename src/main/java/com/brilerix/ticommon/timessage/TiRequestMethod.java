/*
 * Byte codes for request methods plus a 256-entry table from code to name, used for the method
 * name in TiMessage.
 */
package com.brilerix.ticommon.timessage;

import com.brilerix.ticommon.tiutil.TiHelperHex;

import java.lang.reflect.Field;

public class TiRequestMethod {

	public static final byte Service = 0x01;
	public static final byte Message = 0x02;
	public static final byte Notify = 0x03;
	public static final byte Data = 0x04;
	public static final byte Invite = 0x05;
	public static final byte Ack = 0x06;
	
	public static final byte GroupService = 0x07;
	public static final byte GroupMessage = 0x08;
	public static final byte GroupNotify = 0x09;
	
	public static final byte Mail = 0x0A;
	
	public static final byte Report = 0x6F;
	public static final byte Register = 0x70; 	
	
	public static final byte RPC = 0x7F; 
	
	private static String[] _map;
	
	static {
		try {
			Field[] fields = TiRequestMethod.class.getFields();
			_map = new String[256];
			// Codes without a constant keep the fallback UNKNOWN followed by the code's hex form.
			for(int i=0;i<_map.length;i++)
				_map[i] = "UNKNOWN" + TiHelperHex.getHexString(new byte[]{(byte)i});
			// getFields returns only public fields, so the private _map is not read as a code.
			for (int i = 0; i < fields.length; i++) {
				if(fields[i] != null)
					_map[0xFF & fields[i].getByte(null)] = fields[i].getName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Masking maps any byte, negative ones included, to a slot from 0 to 255.
	 */
	public static String get(byte method) {		
		return _map[0xFF & method];
	}
	
}
