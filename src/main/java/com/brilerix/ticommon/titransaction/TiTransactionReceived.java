/*
 * Listener a processer notifies of each incoming request's transaction and of disconnection.
 */
package com.brilerix.ticommon.titransaction;

import com.brilerix.ticommon.ticonnection.TiConnection;

public interface TiTransactionReceived {
	void transactionCreated(TiConnection conn, TiTransaction trans);
	void disconnected(TiConnection conn);
}
