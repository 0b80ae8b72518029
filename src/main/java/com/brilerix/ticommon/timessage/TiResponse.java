package com.brilerix.ticommon.timessage;

public class TiResponse extends TiMessage {

	public TiResponse(byte responseCode) {
		super(responseCode);
	}

	public TiResponse(TiRequest req) {
		this(req, TiResponseCode.OK);
	}

	/**
	 * Copies the From, To and CallId headers and the sequence from the request so the response can
	 * be matched to it; the sequence is copied only when the request carries one.
	 */
	public TiResponse(TiRequest req, byte responseCode) {
		super(responseCode);
		this.addHeader(req.getHeader(TiHeaderType.From));
		this.addHeader(req.getHeader(TiHeaderType.To));
		this.addHeader(req.getHeader(TiHeaderType.CallId));
		if (req.getCsquence() != null) {
			this.setCsquence(req.getCsquence().getInt());
		}
	}

	public byte getResponseCode() {
		return this.getId();
	}
}
