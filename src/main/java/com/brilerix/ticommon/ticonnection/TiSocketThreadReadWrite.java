/*
 * Owns one selector for all the connections of a listener or connector, and a thread pool that
 * runs their reads, writes and setup tasks. Other threads never change keys directly: they queue
 * new connections, read keys or write keys and wake the selector. This thread applies those
 * changes at the top of each loop before selecting. A ready key loses its read or write interest
 * before its task is queued, so the selector stops reporting it until the interest is re-armed
 * through addReadKey or addWriteKey.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.tithread.TiThreadPool;
import com.brilerix.ticommon.titrace.TiTracer;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TiSocketThreadReadWrite extends Thread implements TiThreadReadWriteInterface{
    private static final TiTracer tracer = TiTracer.create(TiSocketThreadReadWrite.class);
    
    /**
     * Filled by the accept and connect threads, and drained only by this thread.
     */
    private ConcurrentLinkedQueue<TiConnection> _newConnections = new ConcurrentLinkedQueue<TiConnection>();
    private ConcurrentLinkedQueue<SelectionKey> _readKeys = new ConcurrentLinkedQueue<SelectionKey>();
    private ConcurrentLinkedQueue<SelectionKey> _writeKeys = new ConcurrentLinkedQueue<SelectionKey>();
	private TiThreadPool _threadPool;
    private Selector _selector;
    private volatile boolean _running;
	
    TiSocketThreadReadWrite(String name, int poolSize) {
		this.setName("RW: " + name);
		this.setPriority(Thread.MAX_PRIORITY);
		_running = true;
		_threadPool = TiThreadPool.create("RW: " + name, poolSize);
		try {
			// The selector is opened here, not in run, so add calls made before start find it.
			_selector = Selector.open();
		} catch (IOException e) {
			if (tracer.ErrorAvailable()) {
				tracer.Error(e);
			}
		}
	}
	
    void addTask(Runnable r) {
    	_threadPool.addTask(r);
    }
    
    @Override
	public void addNewConnection(TiConnection conn) {
		_newConnections.add(conn);
		_selector.wakeup();
    }
    
    @Override
	public void addReadKey(SelectionKey k) {
		_readKeys.add(k);
		_selector.wakeup();
    }
    
    @Override
	public void addWriteKey(SelectionKey k) {
        _writeKeys.add(k);
		_selector.wakeup();
	}

	void wakeup() {
		_selector.wakeup();
	}

    @Override
	public void run() {
		int count = 0;
		Iterator<SelectionKey> keys = null;
        SelectionKey key = null;
		while (_running) {
            try {
                while (!_newConnections.isEmpty()) {
                    TiConnection conn = _newConnections.poll();
                    // Registered with no interest, so nothing is selected until the setup task
                    // calls addReadKey.
                    key = conn.register(this, _selector, 0);
                    key.attach(conn);
                    Runnable run = conn.wakeupSelector;
                    // Cleared so that the setup task is queued only once for each connection.
                    conn.wakeupSelector = null;
                    _threadPool.addTask(run);
				}

                while (!_readKeys.isEmpty()) {
                    key = _readKeys.poll();
                    // Skips keys that were cancelled after they were queued, such as those of
                    // closed connections.
                    if (key.isValid()) {
                        key.interestOps(key.interestOps() | SelectionKey.OP_READ);
                    }
                }

                while (!_writeKeys.isEmpty()) {
                    key = _writeKeys.poll();
                    if (key.isValid()) {
                        key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
                    }
                }

                // Blocks until a key is ready or an add method calls wakeup.
                count = _selector.select();
                if (count > 0) {
					keys = _selector.selectedKeys().iterator();
					while (keys.hasNext()) {
						key = keys.next();
						keys.remove();
                        if (key.isValid()) {
                            if (key.isReadable()) {
                                key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
                                _threadPool.addTask(((TiConnection)key.attachment()).readRunnable);
                            } else if (key.isWritable()) {
                                key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
                                _threadPool.addTask(((TiConnection)key.attachment()).writeRunnable);
                            }
                        } else {
							if (tracer.WarnAvailable()) {
								tracer.Warn("KEY CANCELLED. " + key);
							}
							// A key in the selected set can be invalid if its channel was closed
							// during select.
							key.cancel();
                        }
                    }
                }
            } catch (Exception ex) {
                // Logging and looping again keeps this thread alive, so one bad key does not stop
                // I/O for every connection.
                if (tracer.ErrorAvailable()) {
                    tracer.Error(ex);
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

	void dispose() {
		_running = false;
		// The pool is disposed first, and wakeup then lets run see the cleared flag and close the
		// selector.
		_threadPool.dispose();
		_selector.wakeup();
	}

}
