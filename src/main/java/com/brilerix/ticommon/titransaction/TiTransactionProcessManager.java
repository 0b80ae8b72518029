/*
 * Pools TiTransactionProcesser objects for reuse across connections. get hands out a pooled
 * processer rebound to the new connection, or creates one tied to this manager, and processers
 * created that way return themselves through put when their connection is disposed.
 */
package com.brilerix.ticommon.titransaction;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.iSocketProcessManager;
import com.brilerix.ticommon.ticonnection.iSocketProcesser;

import java.util.concurrent.ConcurrentLinkedQueue;

public class TiTransactionProcessManager implements iSocketProcessManager{
	private final ConcurrentLinkedQueue<TiTransactionProcesser> _queue = new ConcurrentLinkedQueue<TiTransactionProcesser>();

    /**
     * 获取TiTransactionProcesser对象
     */
	@Override
	public TiTransactionProcesser get(TiConnection conn) {
		TiTransactionProcesser pro = _queue.poll();
		if(pro == null){
            //队列为空 建立一个
			pro = new TiTransactionProcesser(this,conn);
		}
		else
            //队列不为空，设置连接信息
			pro.setConnection(conn);
		return pro;
	}

	@Override
	public void put(iSocketProcesser processer) {
		// The cast throws ClassCastException for any other processer type.
		_queue.add((TiTransactionProcesser) processer);
	}

}
