/*
 * Request message whose method code is the message id byte.
 */
package com.brilerix.ticommon.timessage;

public class TiRequest extends TiMessage {


	public TiRequest(byte command) {	
		super(command);
	}
	
	public byte getMethod() {
		return getId();
	}
	
}
