/*
 * Callbacks a connection drives: incoming buffers, disconnect notice, clearing the event and final
 * disposal.
 */
package com.brilerix.ticommon.ticonnection;

import java.nio.ByteBuffer;

public interface iSocketProcesser {
	void setEvent(Object event);
	void read(TiConnection conn, ByteBuffer buffer);
	void onDisconnected(TiConnection conn);
	void dispose(TiConnection conn);
}
