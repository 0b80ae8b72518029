/*
 * Callbacks that a stream processor sends received data and disconnects to.
 */
package com.brilerix.ticommon.ticonnection;

import java.nio.ByteBuffer;

public interface TiStreamEvent {
	void received(TiConnection con, ByteBuffer buffer);
	void disconnected(TiConnection tiConnection);
}
