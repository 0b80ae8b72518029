/*
 * Passes each read buffer to the event set by setEvent, and dispose returns the processor to its
 * manager's pool for another connection. read requires setEvent first, while onDisconnected skips
 * a null event.
 */
package com.brilerix.ticommon.ticonnection;

import java.nio.ByteBuffer;

public class TiStreamProcesser implements iSocketProcesser {
	private TiStreamProcessManager _manager;
	private TiStreamEvent _event;

	public TiStreamProcesser(TiStreamProcessManager manager, TiConnection conn) {
		_manager = manager;
	}
	
	@Override
	public void setEvent(Object event) {
		_event = (TiStreamEvent)event;
	}

	@Override
	public void read(TiConnection conn, ByteBuffer buffer) {
		_event.received(conn, buffer);
	}

	@Override
	public void dispose(TiConnection conn) {
		_manager.put(this);
	}

	@Override
	public void onDisconnected(TiConnection conn) {
		if (_event != null) {
			_event.disconnected(conn);
		}
	}
	
}
