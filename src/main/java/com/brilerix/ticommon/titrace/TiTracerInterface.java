/*
 * Sink contract: receives each already formatted trace message together with its level.
 */
package com.brilerix.ticommon.titrace;

public interface TiTracerInterface {
	void write(TiTraceLevel level,String message);
}
