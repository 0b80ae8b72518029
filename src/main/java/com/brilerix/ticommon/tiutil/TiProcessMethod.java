/*
 * Installs itself as the event listener of every accepted connection, then routes each created
 * transaction to a processor indexed by the request method number, and reports disconnects to an
 * optional handler.
 */
package com.brilerix.ticommon.tiutil;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventSocketAccept;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.titransaction.TiTransactionReceived;

public class TiProcessMethod implements TiEventSocketAccept, TiTransactionReceived {

	private TiProcessInterface[] _processers;

	private TiProcessInterface _disconnected;

	/**
	 * @param processers
	 */
	public TiProcessMethod(TiProcessInterface[] processers) {
		super();
		_processers = processers;
	}

	/**
	 * @param disconnected set the disconnected
	 */
	public void setOnDisconnected(TiProcessInterface disconnected) {
		this._disconnected = disconnected;
	}

	@Override
	public void accept(TiConnection conn) {
		conn.setEvent(this);
	}

	@Override
	public void transactionCreated(TiConnection conn, TiTransaction trans) {
		// Only methods 1..length-1 with a non-null processor are handled; method 0 and
		// out-of-range methods are dropped.
		if(trans.getRequest().getMethod() > 0 && trans.getRequest().getMethod() < _processers.length){
			if(_processers[trans.getRequest().getMethod()] != null){
				_processers[trans.getRequest().getMethod()].process(conn, trans);
			}
		}
	}

	@Override
	public void disconnected(TiConnection conn) {
		if(_disconnected != null){
			// The disconnect handler receives a null transaction.
			_disconnected.process(conn, null);
		}
	}

}
