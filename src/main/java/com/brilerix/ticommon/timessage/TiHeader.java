/*
 * Holds one message field as a type byte and raw value bytes: constructors turn strings into UTF-8
 * and int or long into big-endian bytes through ByteBuffer, and the getters read those forms back.
 * toBytes writes type, length, value, which TiMessage.toBytes concatenates and TiMessageParser
 * reads back into headers.
 */
package com.brilerix.ticommon.timessage;

import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class TiHeader {

	private static final String NOT_AVAILABLE = "[Not Available]";
	private static final int LONGSIZE = Long.SIZE / 8;
	private static final int INTSIZE = Integer.SIZE / 8;
	private byte _id;
	private byte[] _value;

	/**
	 * Shared empty array used whenever no value is given, so headers built without a value all
	 * point at this one instance.
	 */
	public static byte[] _defaultValue = new byte[0];
	
	public TiHeader(byte id) {
		_id = id;
		setValue(_defaultValue);
	}
	
	public TiHeader(byte id, String value) {
		this(id);
		if(value != null)
			setValue(value.getBytes(Charset.forName("UTF-8")));
		else 
			setValue(_defaultValue);
	}
	
	public TiHeader(byte id, byte[] value) {
		this(id);
		if(value != null)
			setValue(value);
		else 
			setValue(_defaultValue);
	}
	
	/**
	 * Always four bytes, big-endian: 5 becomes 00 00 00 05.
	 */
	public TiHeader(byte id, int value) {
		this(id);
		ByteBuffer bf = ByteBuffer.allocate(INTSIZE);
		bf.putInt(value);
		setValue(bf.array());
	}
	
	public TiHeader(byte id, long value) {
		this(id);
		ByteBuffer bf = ByteBuffer.allocate(LONGSIZE);
		bf.putLong(value);
		setValue(bf.array());
	}
	
	public byte getType() {
		return _id;
	}
	
	public <E> E getObject(Class<E> cls) {
		if(_value == null) return null;
		return TiObjectConverter.getObject(cls, _value);
	}
	
	public void setValue(byte[] value) {
		_value = value;
	}
	
	public byte[] getValue() {
		return _value;
	}
	
	/**
	 * Returns null only when the value was set to null; an empty value gives an empty string.
	 */
	public String getString() {
		if(_value == null) return null;
		String str = NOT_AVAILABLE;
		try {
			str =  new String(_value, Charset.forName("UTF-8"));
		}
		catch (Exception e) {
			str = NOT_AVAILABLE;
		}
		return str;
	}
	
	/**
	 * ByteBuffer reads from the first byte in big-endian order; a value shorter than eight bytes
	 * throws BufferUnderflowException and gives -1, so -1 also stands for a missing or short
	 * value.
	 */
	public long getLong() {
		if(_value == null) return -1;
		try {
			return ByteBuffer.wrap(_value).getLong();
		}
		catch (Exception ex) {
			return -1;
		}
	} 
	
	public int getInt() {
		if(_value == null) return -1;
		try {
			return ByteBuffer.wrap(_value).getInt();
		}
		catch (Exception ex) {
			return -1;
		}
	}
	
	public short getShort() {
		if(_value == null) return -1;
		try {	
			return ByteBuffer.wrap(_value).getShort();
		}
		catch (Exception ex) {
			return -1;
		}
	}
	
	/**
	 * Reads only the first byte, so on a four-byte int header this returns the high byte, e.g. 0
	 * for a stored 5.
	 */
	public byte getByte() {
		if(_value == null) return -1;
		try {
			return ByteBuffer.wrap(_value).get();
		}
		catch (Exception ex) {
			return -1;
		}
	}

	public String getHexString() {
		return TiHelperHex.getHexString(_value);
	}
	
	public byte[] toBytes() {
		//Id(1)+Length(1 or 2)+Value(byte[length])
		// The two-byte length keeps 15 bits, so a value of 0x8000 bytes or more cannot be encoded.
		if(_value.length > 0x7FFF)
			throw new IllegalArgumentException("Header value too long: " + _value.length + " bytes, at most 32767");
		// One type byte, one or two length bytes and the value: 5 value bytes give 7, 300 give
		// 303.
		byte[] result = new byte[2 + _value.length + (_value.length > 0x7F ? 1 : 0)];
		int pos = 2;
		result[0] = _id;
		// Example: length 100 is written as the single byte 0x64, length 300 as 0x81 then 0x2C.
		if(_value.length > 0x7F) {
			// The high byte keeps 7 bits, with the top bit marking the two-byte form.
			result[1] = (byte) (_value.length >> 8 | 0x80);
			result[2] = (byte) (_value.length & 0xFF);
			pos++;
		}
		else {
			result[1] = (byte) (_value.length);
		}
		if(_value!= null) {
			System.arraycopy(_value, 0, result, pos, _value.length);
			pos += _value.length;
		}
		return result;
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(TiHeaderType.get(_id));
		buffer.append("[");
		if(_value != null)
			buffer.append(_value.length);
		else 
			buffer.append(-1);
		buffer.append("]: ");
		// Values over 256 bytes show only their first 256 in hex and no string form.
		if(_value != null && _value.length > 256) {
			byte[] v = new byte[256];
			System.arraycopy(_value, 0, v, 0, v.length);
			buffer.append(TiHelperHex.getHexString(v));
			buffer.append("......");
		}
		else if(_value != null) {
			buffer.append(TiHelperHex.getHexString(_value));
			buffer.append(" | String: ");
			buffer.append(getString());
		}
		buffer.append("\r\n");
		return buffer.toString();
	}

}
