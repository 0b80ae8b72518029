/*
 * Runs one selector loop for many connections. Other threads queue new connections and interest
 * requests in concurrent queues and wake the selector, and only this thread applies them to keys
 * and selects. Each ready key has its ready operation removed from its interest set before the
 * connection's read or write task goes to the thread pool, so a task must re-arm through
 * addReadKey or addWriteKey to run again. dispose stops the loop, which closes the selector on
 * exit.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.tithread.TiThreadPool;
import com.brilerix.ticommon.titrace.TiTracer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

class TiUDPThreadConnect extends Thread implements TiThreadReadWriteInterface {

	private static final TiTracer tracer = TiTracer.create(TiUDPThreadConnect.class);

	/**
	 * If the selector cannot be opened the error is only logged and _selector stays null.
	 */
	TiUDPThreadConnect(InetSocketAddress address, int rwPoolSize, int timeOut) {
		_address = address;
		_timeOut = timeOut;
		_running = true;
		_pool = TiThreadPool.create("UDP:" + address.toString(), rwPoolSize);
		setName("UDP Connect: " + _address.toString());
		setPriority(Thread.MAX_PRIORITY);
		try {
			_selector = Selector.open();
		} catch (Exception e) {
			if (tracer.ErrorAvailable()) {
				tracer.Error(e);
			}
		}
	}

	@Override
	public void addNewConnection(TiConnection conn) {
		// Each add wakes the selector so a blocked select returns and the queue is drained without
		// waiting for I/O.
		_newConn.add(conn);
		_selector.wakeup();
	}

	@Override
	public void addWriteKey(SelectionKey key) {
		_writeList.add(key);
		_selector.wakeup();
	}

	@Override
	public void addReadKey(SelectionKey key) {
		_readList.add(key);
		_selector.wakeup();
	}

	@Override
	public void run() {

		SelectionKey selectionKey = null;
		int selectCount = 0;
		Iterator<SelectionKey> iterator = null;
		TiConnection conn = null;

		while (_running) {
			// new connection
			while (!_newConn.isEmpty()) {
				conn = _newConn.poll();
				conn.setTimeOut(_timeOut);
				// New connections start with no interest; the connection's wakeupSelector task
				// goes to the pool once, since the field is cleared after it is taken.
				conn.register(this, _selector, 0);
				// wakeup selector for a connection
				Runnable r = conn.wakeupSelector;
				conn.wakeupSelector = null;
				_pool.addTask(r);
			}
			// A cancelled key ends this pass; keys still queued wait for the next loop, and if it
			// happens in the write list the read list waits too.
			try {
				while (!_writeList.isEmpty()) {
					selectionKey = _writeList.poll();
					selectionKey.interestOps(selectionKey.interestOps() | SelectionKey.OP_WRITE);
				}
				while (!_readList.isEmpty()) {
					selectionKey = _readList.poll();
					selectionKey.interestOps(selectionKey.interestOps() | SelectionKey.OP_READ);
				}
			} catch (CancelledKeyException e) {
				// canceled key
			}

			try {
				// Blocks with no timeout until a key is ready or a wakeup arrives.
				selectCount = _selector.select();
				if (tracer.DebugAvailable()) {
					tracer.Debug("Connect - SelectedKeys: " + selectCount + ", RegKeys: " + _selector.keys().size());
				}

				if (selectCount > 0) {
					iterator = _selector.selectedKeys().iterator();
					while (iterator.hasNext()) {
						selectionKey = iterator.next();
						iterator.remove();
						// Read is checked first; a key ready for both gets only its read task this
						// pass, and since OP_WRITE stays set it is reported again on the next
						// select.
						if (selectionKey.isReadable()) {
							selectionKey.interestOps(selectionKey.interestOps() & ~SelectionKey.OP_READ);
							conn = (TiConnection) selectionKey.attachment();
							_pool.addTask(conn.readRunnable);
							continue;
						}
						if (selectionKey.isWritable()) {
							selectionKey.interestOps(selectionKey.interestOps() & ~SelectionKey.OP_WRITE);
							conn = (TiConnection) selectionKey.attachment();
							_pool.addTask(conn.writeRunnable);
							continue;
						}
					}
				}

			} catch (Exception e) {
				if (tracer.ErrorAvailable()) {
					tracer.Error(e);
				}
			}
		}
		try {
			_selector.close();
		} catch (IOException e) {
			if (tracer.ErrorAvailable()) {
				tracer.Error(e);
			}
		}
	}

	/**
	 * Clearing _running before the wakeup lets the loop exit after its current pass; run, not this
	 * method, closes the selector.
	 */
	void dispose() {
		_running = false;
		_pool.dispose();
		_selector.wakeup();
	}

	private volatile boolean _running;
	private Selector _selector;
	private InetSocketAddress _address;
	private int _timeOut;
	private TiThreadPool _pool;

	private ConcurrentLinkedQueue<TiConnection> _newConn = new ConcurrentLinkedQueue<TiConnection>();
	private ConcurrentLinkedQueue<SelectionKey> _writeList = new ConcurrentLinkedQueue<SelectionKey>();
	private ConcurrentLinkedQueue<SelectionKey> _readList = new ConcurrentLinkedQueue<SelectionKey>();
}
