/*
 * Console sink: Error and Critical, valued above Warn, go to stderr and other levels go to stdout.
 */
package com.brilerix.ticommon.titrace;

public class TiTraceOutput implements TiTracerInterface {
	@Override
	public void write(TiTraceLevel level, String message) {
		if(level.getValue()>TiTraceLevel.Warn.getValue()){
			System.err.println(message);
		}else{
			System.out.println(message);
		}
	}
	
}
