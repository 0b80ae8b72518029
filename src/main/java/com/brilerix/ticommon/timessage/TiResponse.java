package com.brilerix.ticommon.timessage;

public class TiResponse extends TiMessage {

	public TiResponse(byte responseCode) {
		super(responseCode);
	}

	public TiResponse(TiRequest req) {
		this(req, TiResponseCode.OK);
	}

	/**
	 * Copies headers 1, 2 and 3 and the sequence from the request so the response can be matched
	 * to it; the sequence is copied only when the request carries one.
	 */
	public TiResponse(TiRequest req, byte responseCode) {
		super(responseCode);
		this.addHeader(req.getHeader((byte) 1));
		this.addHeader(req.getHeader((byte) 2));
		this.addHeader(req.getHeader((byte) 3));
		if (req.getCsquence() != null) {
			this.setCsquence(req.getCsquence().getInt());
		}
	}

	public byte getResponseCode() {
		return this.getId();
	}
}
