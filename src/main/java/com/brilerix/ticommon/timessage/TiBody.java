/*
 * Header fixed to the Body type byte, which TiMessage keeps apart from its header list.
 */
package com.brilerix.ticommon.timessage;

public class TiBody extends TiHeader {

	public TiBody() {
		super(TiHeaderType.Body);
	}
	
	public TiBody(String value) {
		super(TiHeaderType.Body, value);
	}
	
	public TiBody(byte[] value) {
		super(TiHeaderType.Body, value);
	}
	
}
