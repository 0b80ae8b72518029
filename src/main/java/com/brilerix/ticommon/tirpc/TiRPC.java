package com.brilerix.ticommon.tirpc;

import com.brilerix.ticommon.timessage.TiRequest;

/**
 * Builds a request for an RPC event; the request is always constructed with the type byte 127.
 */
public class TiRPC {
	public static TiRequest create(int event){
		TiRequest req = new TiRequest((byte) 127);
		req.setEvent(event);
		return req;
	}
	
}
