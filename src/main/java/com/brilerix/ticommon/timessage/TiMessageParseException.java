/*
 * Thrown by TiMessageParser when one message's encoded headers pass its size limit.
 */
package com.brilerix.ticommon.timessage;

public class TiMessageParseException extends Exception {

	private static final long serialVersionUID = -5750799813406959471L;

	public TiMessageParseException() {
		super("TiMessageParseException");
	}
	
}
