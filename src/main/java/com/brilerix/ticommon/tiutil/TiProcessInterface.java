/*
 * Callback contract for handling one transaction arriving on a connection.
 */
package com.brilerix.ticommon.tiutil;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.titransaction.TiTransaction;

public interface TiProcessInterface {

	/**
	 * @param conn
	 * @param trans
	 */
	public abstract void process(TiConnection conn, TiTransaction trans);

}
