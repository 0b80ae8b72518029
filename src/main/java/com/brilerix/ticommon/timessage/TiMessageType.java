/*
 * Tells requests from responses and maps each number back to its constant; get indexes _values by
 * that number, so only 0 and 1 are valid.
 */
package com.brilerix.ticommon.timessage;

public enum TiMessageType {

	Request(0),
	Response(1);
	
	private int _value;
	
	private static TiMessageType[] _values;
	
	static {
		_values = new TiMessageType[TiMessageType.values().length];
		for(TiMessageType level : TiMessageType.values()) {
			_values[level.getValue()] = level;
		}
	}
	
	TiMessageType(int value) {
		setValue(value);
	}
	
	public void setValue(int value) {
		_value = value;
	}
	
	public int getValue() {
		return _value;
	}
	
	public static TiMessageType get(int value) {
		return _values[value];
	}
	
}
