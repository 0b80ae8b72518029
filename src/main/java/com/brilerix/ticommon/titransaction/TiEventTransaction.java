/*
 * Callbacks through which a sender learns whether its request got a response or timed out.
 */
package com.brilerix.ticommon.titransaction;

import com.brilerix.ticommon.timessage.TiResponse;

public interface TiEventTransaction {
	void responseReceived(TiTransaction trans, TiResponse rsp);
	void timeOut(TiTransaction trans);

}
