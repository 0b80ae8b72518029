/*
 * Serves every remote peer of one shared DatagramChannel with three threads: this thread runs a
 * Selector loop that only watches readiness, a receive thread pulls datagrams and routes each to a
 * per-peer connection keyed by its address string, and a send thread drains one packet queue
 * shared by all peers. Neither worker polls; each waits on a monitor (recvRunnable or _sendQueue)
 * that the selector loop notifies when the channel turns readable or writable. Read work for each
 * peer runs on a thread pool. The constructor registers the channel, run starts the workers, and
 * dispose ends the loop (which closes the channel) and queues a stop packet for the send thread.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.tithread.TiThreadPool;
import com.brilerix.ticommon.titrace.TiTracer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

class TiUDPThreadListen extends Thread implements TiThreadReadWriteInterface  {
	private static final TiTracer tracer = TiTracer.create(TiUDPThreadListen.class);

	/**
	 * Hands a connection to the accept event, read at call time because setEvent may replace it.
	 */
	protected void accept(TiConnection conn) {
		this._event.accept(conn);
	}
	
	/**
	 * Queues the connection's read work on the shared pool instead of running it on the caller's
	 * thread.
	 */
	protected void receive(TiConnection conn) {
		this._pool.addTask(conn.readRunnable);
	}
	
	/**
	 * Volatile because dispose clears it from another thread while the selector loop checks it on
	 * every pass.
	 */
	private volatile boolean _running;
	private DatagramChannel _channel;
    private Selector _selector;
    private SelectionKey _selectionKey;
    private int _bufferSize;
    private InetSocketAddress _address;
    private TiEventSocketAccept _event;

    private iSocketProcessManager _processManager;
    private int _timeOut;
    private HashMap<String, TiConnection> _map;
    private TiThreadPool _pool;
    /**
     * Unbounded queue for every peer's outgoing packets; its own monitor also carries the writable
     * signal between the send thread and the selector loop.
     */
    private LinkedBlockingQueue<TiUdpDataPacket> _sendQueue = new LinkedBlockingQueue<TiUdpDataPacket>();
    /**
     * Packet the send thread is working on; it stays set while the thread waits for writability,
     * so the same packet is tried again.
     */
    private TiUdpDataPacket _sendingPacket;
    /**
     * Flags the selector loop turns into interest bits before each select: _read starts true once
     * registration succeeds, and _write is raised by the send thread.
     */
    private boolean _read, _write;

	
	TiUDPThreadListen(DatagramChannel channel, InetSocketAddress address, 
			int rwPoolSize, int bufferSize, int timeOut, TiEventSocketAccept event) {
		this._channel = channel;
        this._address = address;
        this._bufferSize = bufferSize;
        this._timeOut = timeOut;
		this._event = event;
		this._running = true;
		// Initial map capacity grows with the pool size, e.g. rwPoolSize 4 gives 2048.
		this._map = new HashMap<String, TiConnection>(rwPoolSize * 512);
		
		this._pool = TiThreadPool.create("UDP:"+address.toString(), rwPoolSize);
		
        this.setName("Listen: "+this._address.toString());
        this.setPriority(Thread.MAX_PRIORITY); 

        try {
			this._selector = Selector.open();
			// Registering with no interest ops keeps the selector quiet until the loop adds them;
			// if register throws (as it does for a blocking channel), _selectionKey stays null and
			// run returns at once.
			this._selectionKey = this._channel.register(this._selector, 0);
			this._read = true;
		} catch (Exception e) {
			if(tracer.ErrorAvailable()) tracer.Error(e);
		}
	}

	void setEvent(TiEventSocketAccept event) {
		this._event = event;
	}
	
	void setProcessManager(iSocketProcessManager processer) {
		this._processManager = processer;
	}
	
	@Override 
	public void run() {
    	// With no key, registration failed, so no worker threads are started.
    	if(this._selectionKey == null)
    	    return;
    	
    	Thread rThread = new Thread(recvRunnable);
    	rThread.setName(getName()+" - RecvThread");
    	// Daemon workers do not keep the JVM running by themselves.
    	rThread.setDaemon(true);
    	rThread.setPriority(Thread.MAX_PRIORITY);
    	rThread.start();
 
    	Thread sThread = new Thread(sendRunnable);
    	sThread.setName(getName()+" - SendThread");
    	sThread.setDaemon(true);
    	sThread.setPriority(Thread.MAX_PRIORITY);
    	sThread.start();
    	
        SelectionKey sKey = null;
        int selectCount = 0;
        Iterator<SelectionKey> it = null;

        while(this._running) {
            try {
            	// Interest bits are set only here, on the selector thread, just before select;
            	// since nothing in this class clears _read, OP_READ is restored on every pass
            	// after being dropped below.
            	if(this._write) {
            		this._selectionKey.interestOps(this._selectionKey.interestOps() | SelectionKey.OP_WRITE);
                }
            	if(this._read) {
            		this._selectionKey.interestOps(this._selectionKey.interestOps() | SelectionKey.OP_READ);
                }
            	
            	selectCount = this._selector.select();
            	
            	if(tracer.DebugAvailable()) tracer.Debug(
        				"Listener - SelectedKeys: "+selectCount+", RegKeys: "+this._selector.keys().size());
            	
				if(selectCount > 0) {
					it = this._selector.selectedKeys().iterator();

                	while(it.hasNext()) {
                	    sKey = it.next();
                	    // Selected keys must be removed by hand, or the same key would be handled
                	    // again after the next select.
                	    it.remove();
                	    
                	    if(sKey.isReadable()) {
                	    	// Read interest is dropped and the receive thread woken; it then
                	    	// drains datagrams until receive returns null.
                	    	sKey.interestOps(sKey.interestOps() & ~SelectionKey.OP_READ);
                	    	
                	    	synchronized (recvRunnable) {
                	    		recvRunnable.notify();
    						}
                	    }
                	    else if(sKey.isWritable()) {
                	    	sKey.interestOps(sKey.interestOps() & ~SelectionKey.OP_WRITE);
                	    	// Write interest is asked for again only by the next send that waits.
                	    	this._write = false;
                	    	
                	    	// The send thread raises _write and calls wakeup while holding this
                	    	// same monitor and lets go of it only inside wait, so this notify
                	    	// cannot come before that thread is waiting.
                	    	synchronized (this._sendQueue) {
                	    		this._sendQueue.notify();
    						}
                	    }
                	}
                }
            }  catch (Exception e) {
            	if(tracer.ErrorAvailable()) tracer.Error(e);
            }
        }

        // Reached once the loop sees _running false after the wakeup in dispose.
        try {
			this._selector.close();
			// The channel is closed too, so the port is free; the woken receive thread then ends.
			this._channel.close();
		} catch (IOException e) {
			if(tracer.ErrorAvailable()) tracer.Error(e);
		}
        synchronized (recvRunnable) {
        	recvRunnable.notify();
        }
    }

	/**
	 * After removal, the next datagram from that address builds a fresh connection.
	 */
	void remove(String key) {
		this._map.remove(key);
	}
	
	void dispose() {
		// _running is cleared before the wakeup, so the loop sees it as soon as select returns.
		this._running = false;
		
		this._pool.dispose();
		this._selector.wakeup();
		// an empty packet makes the send thread stop
		this._sendQueue.add(TiUdpDataPacket.create(null, null, null, null, null));
	}

	@Override
	public void addReadKey(SelectionKey k) {
		// no need
	}
	
	@Override
	public void addWriteKey(SelectionKey k) {
		// no need
	}
	
	public void addSendPacket(TiUdpDataPacket packet) {
		// The send thread blocks in take, so adding the packet is enough to wake it; packets go
		// out in queue order across all peers.
		this._sendQueue.add(packet);
	}
	
	private Runnable recvRunnable = new Runnable() {
		public void run() {
			ByteBuffer buffer;
			
			InetSocketAddress remoteAddress = null;
			TiConnection conn = null;
			
	    	while(true) {
	    		// A new buffer each pass, because a filled one is handed on to the peer's
	    		// connection.
	    		buffer = ByteBuffer.allocate(_bufferSize);
	    		
	    		try {
	    			remoteAddress = (InetSocketAddress)_channel.receive(buffer);
	    			// null means no datagram is waiting on the non-blocking channel, so the thread
	    			// parks until the selector loop reports it readable.
	    			if(remoteAddress == null) {
		    			synchronized (recvRunnable) {
		    				try {
								recvRunnable.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
	    				}
		    			
		    			continue;
	    			}
	    			
	    			String remoteKey = remoteAddress.toString();
	    			conn = _map.get(remoteKey);
	    			
	    			// First datagram from an address: its connection is built, stored, registered
	    			// on this selector with no interest ops, given the datagram, and its
	    			// wakeupSelector task is queued on the pool.
	    			if(conn == null) {
	    				TiUdpMuiltplexConnection newConn = (TiUdpMuiltplexConnection) TiConnection.create(_channel, remoteAddress, _bufferSize);
	    				newConn.setProcesser(_processManager.get(newConn));
	    				
	    				_map.put(remoteKey, newConn);
	    				
	    				newConn.register(TiUDPThreadListen.this, _selector, 0);
		    			newConn.setTimeOut(_timeOut);
		    			
	    				newConn.receive(buffer);
	    				
		    			_pool.addTask(newConn.wakeupSelector);
	    			}
	    			else {
	    				// For a known peer the read task is queued only when receive reports there
	    				// is something to handle.
	    				if(conn.receive(buffer))
	    					_pool.addTask(conn.readRunnable);
	    			}
				} catch (IOException e) {
	    			if(tracer.WarnAvailable()) tracer.Warn("Channel Receive Exception.", e);
	    			// Only a closed channel ends this thread; after any other error receiving goes on.
	    			if(!_channel.isOpen())
	    				return;
	    			
	    			// After any other receive error, read interest is asked for again and the
	    			// selector woken so the loop keeps serving.
	    			_read = true;
	    			_selector.wakeup();
	    		}
	    	}
	    }
	};
	
	private Runnable sendRunnable = new Runnable() {
		public void run() {
	    	int count;
	    	TiUdpDataPacket sendingPacket;
	    	
	    	while (true) {
	    		// A packet that waited for the channel to become writable is sent again before the
	    		// next one is taken.
	    		if(_sendingPacket == null) {
		    		try {
						_sendingPacket = _sendQueue.take();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
	    		}
	    		
	    		// A packet with no connection, as queued by dispose, ends this thread; an
	    		// interrupted take leaves the field null and also ends it.
	    		if(_sendingPacket == null || _sendingPacket.udpConn == null)
	    			return;
	    		
	    		count = 0;
	    		sendingPacket = _sendingPacket;
    			
    			// A packet whose connection is no longer connected is dropped and its failure
    			// callback run.
    			if(sendingPacket.udpConn.isConnected()) {
    				try {
						// The datagram goes through the shared channel addressed to this peer; on
						// a non-blocking channel send returns 0 when it cannot go out yet.
						count = _channel.send(sendingPacket.Buffer, sendingPacket.udpConn.getRemoteAddress());
					} catch (IOException ex) {
			    		if(tracer.InfoAvailable()) tracer.Info(
			    				"Write: IOEx. Conn: "+sendingPacket.udpConn+", "+ex.getLocalizedMessage());
			    		if(sendingPacket.Log != null) {
			    			if(tracer.InfoAvailable()) tracer.Info(
			    					"[IOEx]Write: "+count+", Conn: "+sendingPacket.udpConn+", \r\n"+sendingPacket.Log);
			    		}
			    		else
			    		{
			    			if(tracer.InfoAvailable()) tracer.Info(
			    					"[IOEx]Write: "+count+", Conn: "+sendingPacket.udpConn);
			    		}
			    		if(sendingPacket.SendFailed != null)
			    			sendingPacket.SendFailed.run();
			    		sendingPacket.clear();
			    		_sendingPacket = null;
			    		
			    		// Only this peer's connection is closed; the listening channel serves every peer.
			    		sendingPacket.udpConn.closeConnection(true);
					} catch (Exception e) {
						if(tracer.InfoAvailable()) tracer.Info(
				    			"Write: Ex. Conn: "+sendingPacket.udpConn, e);
						if(sendingPacket.Log != null) {
			    			if(tracer.InfoAvailable()) tracer.Info(
			    					"[Ex]Write: "+count+", Conn: "+sendingPacket.udpConn+", \r\n"+sendingPacket.Log, e);
			    		}
						else
			    		{
			    			if(tracer.InfoAvailable()) tracer.Info(
			    					"[Ex]Write: "+count+", Conn: "+sendingPacket.udpConn);
			    		}
			    		if(sendingPacket.SendFailed != null)
			    			sendingPacket.SendFailed.run();
			    		sendingPacket.clear();
			    		_sendingPacket = null;
			    		
			    		// Only this peer's connection is closed; the listening channel serves every peer.
			    		sendingPacket.udpConn.closeConnection(true);
					}
    				
    				// On success the peer's keep-alive is refreshed, and the packet's own success
    				// callback, when present, replaces the plain success log.
    				if(count > 0 && sendingPacket.isFinished()) {//Send Success
    					sendingPacket.udpConn.keepAlive();
    					
    					if(sendingPacket.Log != null) {
    	    				tracer.Info(
    	    		        		"Write Success: "+count+", Conn: "+sendingPacket.udpConn+", \r\n"+sendingPacket.Log);
    	    			}
    	    			
    					if(sendingPacket.SendSuccess != null)
    	    				sendingPacket.SendSuccess.run();
       	    			else {
       	    			    if(tracer.InfoAvailable()) tracer.Info(
       	    		        		"Write Success: "+count+", Conn: "+sendingPacket.udpConn);
       	    			}
    					
    					sendingPacket.clear();
    					_sendingPacket = null;
    				}
    				else if(_sendingPacket != null) {// Nothing sent and no failure: wait until writable
    					synchronized (_sendQueue) {
    						// _write is raised and the selector woken under the queue's monitor,
    						// then wait releases it; after the writable notify the loop sends the
    						// same packet again.
    						_write = true;
    						_selector.wakeup();
    						
    						try {
								_sendQueue.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
    				}
    			}
    			else {
    				if(tracer.InfoAvailable()) {
    					if(sendingPacket.Log != null) {
    	    	    		tracer.Info(
    	    	        			"Write: UdpConnection Closed. Conn: "+sendingPacket.udpConn+", \r\n"+sendingPacket.Log);
    	    			}
    	    			else
    	    			{
    	    				tracer.Info(
    	    	        			"Write: UdpConnection Closed. Conn: "+sendingPacket.udpConn);
    	    			}
    				}
    				if(sendingPacket.SendFailed != null)
    					sendingPacket.SendFailed.run();
    				sendingPacket.clear();
    				_sendingPacket = null;
    			}
			}
	    }
	};
	
	/**
	 * Peers are added only by the receive thread, so this call does nothing here.
	 */
	@Override
	public void addNewConnection(TiConnection conn) {
	}

}
