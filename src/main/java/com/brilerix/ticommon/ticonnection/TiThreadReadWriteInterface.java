/*
 * Requests a selector thread accepts: register connections, re-arm read or write interest.
 */
package com.brilerix.ticommon.ticonnection;

import java.nio.channels.SelectionKey;

public interface TiThreadReadWriteInterface {
	void addReadKey(SelectionKey key);

	void addWriteKey(SelectionKey key);

	void addNewConnection(TiConnection conn);
}
