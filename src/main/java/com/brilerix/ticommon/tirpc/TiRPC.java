package com.brilerix.ticommon.tirpc;

import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;

/**
 * Builds a request for an RPC event; the request's method is always RPC.
 */
public class TiRPC {
	public static TiRequest create(int event){
		TiRequest req = new TiRequest(TiRequestMethod.RPC);
		req.setEvent(event);
		return req;
	}
	
}
