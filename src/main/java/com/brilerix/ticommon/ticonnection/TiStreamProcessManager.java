/*
 * Pools TiStreamProcesser objects: get reuses a returned processor or makes a new one, and put
 * returns one for reuse. The concurrent queue lets pool threads call both at once.
 */
package com.brilerix.ticommon.ticonnection;

import java.util.concurrent.ConcurrentLinkedQueue;

public class TiStreamProcessManager implements iSocketProcessManager {
	private ConcurrentLinkedQueue<TiStreamProcesser> _queue;
	
	public TiStreamProcessManager() {
		_queue = new ConcurrentLinkedQueue<TiStreamProcesser>();
	}
	
	@Override
	public TiStreamProcesser get(TiConnection conn) {
		TiStreamProcesser p = _queue.poll();
		if (p == null) {
			p = new TiStreamProcesser(this, conn);
		}
		return p;
	}
	
	@Override
	public void put(iSocketProcesser p) {
		_queue.add((TiStreamProcesser)p);
	}
	
}
