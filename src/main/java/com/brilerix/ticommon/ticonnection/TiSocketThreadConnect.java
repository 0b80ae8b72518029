/*
 * Runs a single selector thread that completes outbound non-blocking connects. addConnector queues
 * a TiConnector and wakes the selector. Each loop drains that queue, registers each connector's
 * channel, and then waits in select. When a channel becomes connectable and finishConnect
 * succeeds, a TiConnection is handed to the owned read/write thread with a setup task. The task
 * assigns a processor, sets the timeout, reports the connection to the connector and enables
 * reading. Every other outcome cancels the key and queues connectFailed on the read/write pool.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.titrace.TiTracer;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TiSocketThreadConnect extends Thread {
    private static final TiTracer tracer = TiTracer.create(TiSocketThreadConnect.class);
    
    private Selector _selector;
    private volatile boolean _running;
    private int _timeOut;
    private TiSocketThreadReadWrite _readWriteThread;
    private ConcurrentLinkedQueue<TiConnector> _queue = new ConcurrentLinkedQueue<TiConnector>();
    
    private iSocketProcessManager _processerManager;

    private int _bufferSize;
    
    /**
     * The read/write thread starts first, so connections and failure tasks have somewhere to go.
     * If Selector.open fails, the error is only logged.
     */
    TiSocketThreadConnect(iSocketProcessManager manager, int rwPoolSize, int bufferSize, int timeOut) {
        _readWriteThread = new TiSocketThreadReadWrite("TiConnector", rwPoolSize);
        _readWriteThread.start();
        _running = true;
        _processerManager = manager;
        _bufferSize = bufferSize;
        _timeOut = timeOut;
		
		this.setName("TiConnector");
		this.setPriority(Thread.MAX_PRIORITY);

        try {
            _selector = Selector.open();
        } catch (Exception e) {
            if (tracer.ErrorAvailable()) {
                tracer.Error(e);
            }
        }
    }

    void addConnector(TiConnector conn) {
        _queue.add(conn);
        // Makes a blocked select return at once, so the new connector is registered on the next
        // loop instead of after unrelated I/O.
        _selector.wakeup();
    }
    
    void addTask(Runnable r) {
        _readWriteThread.addTask(r);
    }
    
	@Override
	public void run() {
        SocketChannel channel = null;
        SelectionKey selectionKey = null;

        TiConnector connector = null;
        int selectCount = 0;
        Iterator<SelectionKey> iterator = null;
        
        while (_running) {
            while (true) {
                // Drains every queued connector before blocking in select.
                if ((connector = _queue.poll()) == null) {
                	break;
                }
                
				try {
					selectionKey = connector.connect(_selector);
					// Lets a selected key lead back to its connector later in the loop.
					selectionKey.attach(connector);
				} catch (Exception e) {
					if (tracer.WarnAvailable()) {
						tracer.Warn("TiConnector Connect Error, " + e.getLocalizedMessage() + ", connector: " + connector);
					}
					// The failure callback runs on the read/write pool, so a slow callback cannot
					// stall this thread.
					connector.cancelConnect();
                    _readWriteThread.addTask(connector.connectFailed);
				}
            }
            
            try {
                // Blocks until a connect is ready or wakeup is called. On an exception,
                // selectCount keeps its previous value.
                selectCount = _selector.select();
            } catch (Exception e) {
                if (tracer.ErrorAvailable()) {
                    tracer.Error(e);
                }
			}
			if (tracer.DebugAvailable()) {
				tracer.Debug("Connector - SelectedKeys: " + selectCount + ", RegKeys: " + _selector.keys().size());
			}
			if (selectCount > 0) {
    			iterator = _selector.selectedKeys().iterator();

                while (iterator.hasNext()) {
                    selectionKey = iterator.next();
                    connector = (TiConnector)selectionKey.attachment();
					// Removed from the selected set so that the next select does not report the
					// key again.
					iterator.remove();
                    try {
						if (selectionKey.isConnectable()) {
	                    	channel = (SocketChannel)selectionKey.channel();
	    					boolean result = channel.finishConnect();
	    					// A false result is handled as a failure and falls through to the
	    					// cancel and connectFailed steps below.
	    					if (result) {
	    						connector.finishConnect();
	    						TiConnection conn = TiConnection.create(channel, _bufferSize);
	    						TiConnector finalConnector = connector;
                                // The read/write thread queues this task on its pool only after
                                // conn.register has run on its own selector. As a result, the
                                // connected callback and the read arming happen after the channel
                                // has moved there.
                                conn.wakeupSelector = new Runnable() {
                                    public void run() {
                                        conn.setProcesser(_processerManager.get(conn));
                                        conn.setTimeOut(_timeOut);
                                        if (tracer.InfoAvailable())
                                            tracer.Info("Connection: " + conn.toString() + " is Connected. [CONNECT], connection timeOut: " + _timeOut);
                                        finalConnector.connected(conn);
                                        _readWriteThread.addReadKey(conn._selectionKey);
                                    }
                                };

                                // This selector's key is cancelled because the channel now belongs
                                // to the read/write selector; continue skips the failure steps.
                                selectionKey.cancel();
    							_readWriteThread.addNewConnection(conn);
                                continue;
	    					}
    						if (tracer.InfoAvailable()) {
    							tracer.Info("Connect to: " + connector + " is Failed. [CONNECT]");
    						}
    					}
                    } catch (IOException e) {
                        if (tracer.InfoAvailable()) {
                            tracer.Info("Connect to: " + connector + " is Failed. [CONNECT], " + e.getLocalizedMessage());
                        }
                    } catch (Exception ex) {
                        if (tracer.ErrorAvailable()) {
                            tracer.Error(ex);
                        }
                    }
                    // Reached when a key is not connectable, when finishConnect returns false, or
                    // when anything throws.
                    selectionKey.cancel();
                    connector.cancelConnect();
                    _readWriteThread.addTask(connector.connectFailed);
                }
			}
		}

		try {
            // Runs only after dispose has cleared _running and the loop has exited.
            _selector.close();
		} catch (IOException e) {
			if (tracer.InfoAvailable()) {
				tracer.Info("_selector.close(), " + connector + " is Failed. [CONNECT], " + e.toString());
			}
		}
	}
	
	public void dispose() {
		// The flag is cleared before wakeup, so the woken select sees it and leaves the loop.
		_running = false;
        _selector.wakeup();
        _readWriteThread.dispose();
	}
}
