/*
 * Dispatches a transaction to a handler chosen by its request's event number, used as an index
 * into the processor array.
 */
package com.brilerix.ticommon.tiutil;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.titransaction.TiTransaction;

public class TiProcessEvent implements TiProcessInterface{

	private TiProcessInterface[] _processers;

	private TiProcessInterface _default;

	/**
	 * @param processers
	 */
	public TiProcessEvent(TiProcessInterface[] processers) {
		super();
		_processers = processers;
	}

	/**
	 * @param processers
	 * @param defaultEvent
	 */
	public TiProcessEvent(TiProcessInterface[] processers,
			TiProcessInterface defaultEvent) {
		super();
		_processers = processers;
		_default = defaultEvent;
	}
	public void setDefault(TiProcessInterface def){
		_default = def;
	}

	
	@Override
	public void process(TiConnection conn, TiTransaction trans) {
		// Negative events go to the default handler; events 1..length-1 go to that slot; event 0,
		// larger events and null slots are ignored, e.g. with 4 processors only events 1..3
		// dispatch.
		int event = trans.getRequest().getEvent();
		if(event < 0){
			if(_default != null){
				_default.process(conn, trans);
			}
		}else if(event >0 && event < _processers.length){
			if(_processers[event] != null){
				_processers[event].process(conn, trans);
			}				
		}
	}
}
