/*
 * Trace levels ordered by value in steps of 100; a lower value means more detail.
 */
package com.brilerix.ticommon.titrace;

public enum TiTraceLevel {
	Debug(0),

	Info(100),

	Warn(200),

	Error(300),

	Critical(400);
	
	private int _value;
	
	private static TiTraceLevel[] _values;
	
	static{
		_values=new TiTraceLevel[TiTraceLevel.values().length];
		for(TiTraceLevel level:TiTraceLevel.values()){
			int index=level.getValue()/100;
			_values[index]=level;
		}
	}
	
	TiTraceLevel(int value) {
		setValue(value);
	}

	public void setValue(int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}
	
	/**
	 * Looks up by value/100: 250 gives index 2, which is Warn; 900 or -150 fall outside the table
	 * and give Debug.
	 */
	public static TiTraceLevel get(int value){
		int index=value/100;
		if(index>=0&&index<_values.length){
			return _values[index];
		}
		return Debug;
	}
	
}
