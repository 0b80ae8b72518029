/*
 * Byte codes for header types plus a 256-entry table from code to name, used by TiHeader.toString.
 */
package com.brilerix.ticommon.timessage;

import java.lang.reflect.Field;

public class TiHeaderType {

	public static final byte From = 0x01;
	public static final byte To = 0x02;
	public static final byte CallId = 0x03;
	public static final byte FPID = 0x05;
	public static final byte TPID = 0x06;
	public static final byte Key = 0x07;
	public static final byte Time = 0x08;
	public static final byte Index = 0x09;
	public static final byte Description = 0x0A;
	public static final byte Type = 0x0B;
	public static final byte Credential = 0x0C;
	public static final byte At = 0x0D;
	public static final byte Event = 0x10;
	
	
	/**
	 * Package-private, so getFields skips these three; Cseq and Body are named by hand below and
	 * code 0x00 keeps the name H-0.
	 */
	final static byte Cseq = (byte)0xFE;
	final static byte Body = (byte)0xFF;
	final static byte ENDPOINT = 0x00;
	
	private static String[] _map;
	
	static {
		try {
			Field[] fields = TiHeaderType.class.getFields();
			// Every code first gets a fallback such as H-42, then each public constant's name
			// replaces its slot.
			_map = new String[256];
			for(int i=0; i<256;i++)
				_map[i] = "H-" + i;
			for (int i = 0; i < fields.length; i++) {
				if(fields[i] != null)
					_map[0xFF & fields[i].getByte(null)] = fields[i].getName();
			}
			_map[0xFE] = "Cseq";
			_map[0xFF] = "Body";
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Masking makes negative bytes index 128 to 255, e.g. (byte)0xFF gives 255.
	 */
	public static String get(byte type) {		
		return _map[0xFF & type];
	}
	
}
