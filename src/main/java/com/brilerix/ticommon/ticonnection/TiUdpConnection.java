/*
 * Wraps one DatagramChannel as a connection to a single remote peer, treating the channel's
 * connected state as the connection's state. Reading and writing live in readRunnable and
 * writeRunnable; after each run they ask the read/write thread given to register to re-arm the key
 * through addReadKey or addWriteKey when more work remains. Outgoing packets wait in a queue with
 * one packet in flight, both handled under the queue's monitor. closeConnection tears down once
 * per processer, fails every unsent packet and then informs and disposes the processer.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.titrace.TiTracer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.LinkedList;

class TiUdpConnection extends TiConnection {
	private static final TiTracer tracer = TiTracer.create(TiUdpConnection.class);
	
	private DatagramChannel _channel;
	/**
	 * Set by register; the runnables call it to ask for read or write readiness again.
	 */
	private TiThreadReadWriteInterface _udpReadWrite;
	private ByteBuffer _readBuffer;
	private LinkedList<TiDataPacket> _sendQueue = new LinkedList<TiDataPacket>();
	/**
	 * Packet being written, taken from _sendQueue under that queue's monitor.
	 */
	private TiDataPacket _sendingPacket;
	
	TiUdpConnection(DatagramChannel channel, int bufferSize) {
		this._channel = channel;
		
		// The runnables are created first, so they exist before this connection can be registered
		// and scheduled.
		initRunnable();

		// A buffer is kept only when it already holds exactly bufferSize bytes; otherwise one of
		// that size is allocated.
		if(this._readBuffer != null
				&& this._readBuffer.array().length == bufferSize)
		{
			this._readBuffer.clear();
		}
		else {
			this._readBuffer = ByteBuffer.allocate(bufferSize);
		}
		
		this._localAddress = (InetSocketAddress) this._channel.socket().getLocalSocketAddress();
		// The remote address comes from the socket, so it is null unless the channel is connected.
		this._remoteAddress = (InetSocketAddress) this._channel.socket().getRemoteSocketAddress();
		this._sendingPacket = null;
		this._agent = null;
	}
	
	@Override
	protected SelectionKey register(TiThreadReadWriteInterface rwThread, Selector selector, int ops)
	{
		this._udpReadWrite = rwThread;
		
		try {
			// The connection attaches itself to the key; if the channel is closed, the previously
			// stored key is returned unchanged.
			this._selectionKey = this._channel.register(selector, ops, this);
		} catch (ClosedChannelException e) {
			e.printStackTrace();
		}
		return this._selectionKey;
	}
	
	@Override
	protected boolean receive(ByteBuffer buff)
	{
		// Pushed datagrams are refused: false tells the caller there is nothing to process, since
		// this class reads from its own connected channel.
		return false;
	}
	
	@Override
	public boolean isConnected() {
		// Read and write below need a connected channel, so this check also decides whether
		// sendBuffer accepts a packet.
		return this._channel != null 
				&& this._channel.socket() != null 
				&& this._channel.socket().isConnected();
	}
	
	@Override
	protected void readRemoteClosed(int count)
	{
		if(tracer.InfoAvailable()) tracer.Info(
				"Remote Closed[Read]: "+count+", Conn: "+this.toString());
		
		suicide();
		closeConnection(true);
	}
	
	@Override
	public boolean sendBuffer(ByteBuffer bf, Runnable sendSuccess, Runnable sendFailed, String log) {
		if(this.isConnected()) {
			TiDataPacket packet = TiDataPacket.create(bf, sendSuccess, sendFailed, log);
			synchronized (_sendQueue) {
				// Write interest is asked for only when idle; otherwise the write in flight asks
				// again itself when it finishes.
				if(_sendingPacket == null && _sendQueue.isEmpty()) {
					_sendQueue.add(packet);
					_udpReadWrite.addWriteKey(_selectionKey);
				}
				else {
					_sendQueue.add(packet);
				}
			}
			// true means the packet was queued, not sent; the outcome is reported through
			// sendSuccess or sendFailed.
			return true;
		}
		return false;
	}
	
	private String toString;
	@Override
	public String toString() {
		// The string is built once and cached, so it always shows the addresses from the first
		// call.
		if(toString == null) {
			toString = "@udp:L/"+this.getLocalAddress().getAddress().getHostAddress()
				+":"+this.getLocalAddress().getPort()
				+" - R/"+this.getRemoteAddress().getAddress().getHostAddress()
				+":"+this.getRemoteAddress().getPort();
		}
		return toString;
	}
	
	private void initRunnable() {
		this.readRunnable = new Runnable() {
			public void run() {
				_readBuffer.clear();
				int count = -3;
				
				try {
		    		// The read needs a connected channel; flip then limits the buffer to the bytes
		    		// received.
		    		count = _channel.read(_readBuffer);
		    		
		    		if(tracer.DebugAvailable()) tracer.Debug(
		        			"Read: "+count+", Conn: "+TiUdpConnection.this);
		    		
		    		_readBuffer.flip();
		        	
		        	// Data goes to the processer, refreshes the keep-alive and re-arms read
		        	// interest.
		        	if (count > 0) {// Have Read Data.
		        		_processer.read(TiUdpConnection.this, _readBuffer);
		        		keepAlive();
		        		
		        		_udpReadWrite.addReadKey(_selectionKey);
		    		} else if (count == 0) {// Empty or no datagram: UDP has no close signal.
		    			_udpReadWrite.addReadKey(_selectionKey);
		    		} else {// remote side closed.
		    			readRemoteClosed(count);
		    		}
		        } catch (IOException ioEx) {
		        	if (tracer.WarnAvailable())  tracer.Warn(
		        			"Read IOEx, Conn: "+TiUdpConnection.this.toString()
		        			+", "+ioEx.getLocalizedMessage());
		        	// -2 marks an I/O failure and -3 a processing failure in the close log.
		        	readRemoteClosed(-2);
		        } catch (Exception e) {
		        	if (tracer.WarnAvailable())  tracer.Warn(
		        			"Read ProcessEx, Conn: "+TiUdpConnection.this.toString(), e);
		        	readRemoteClosed(-3);
		        }
			}
		};
		
		this.writeRunnable = new Runnable() {
			public void run() {
				synchronized (_sendQueue) {
					// A new packet is taken from the queue only when none is in flight.
					if(_sendingPacket == null) {
						if(!_sendQueue.isEmpty()) {
							_sendingPacket = _sendQueue.poll();
						}
					}
				}
				
				if(_sendingPacket == null)
	    			return;
				
				int count = 0;
    			TiDataPacket sendingPacket = _sendingPacket;
    			try {
					count = _channel.write(sendingPacket.Buffer);
				} catch (IOException ex) {
		    		if(tracer.InfoAvailable()) tracer.Info(
		    				"Write: IOEx. Conn: "+TiUdpConnection.this+", "+ex.getLocalizedMessage());
		    		if(sendingPacket.Log != null) {
		    			if(tracer.InfoAvailable()) tracer.Info(
		    					"[IOEx]Write: "+count+", Conn: "+TiUdpConnection.this+", \r\n"+sendingPacket.Log);
		    		}
		    		else
		    		{
		    			if(tracer.InfoAvailable()) tracer.Info(
		    					"[IOEx]Write: "+count+", Conn: "+TiUdpConnection.this);
		    		}
		    		if(sendingPacket.SendFailed != null)
		    			sendingPacket.SendFailed.run();
		    		sendingPacket.clear();
		    		_sendingPacket = null;
		    		
		    		try {
						_channel.close();
					} catch (IOException exc) {
						if(tracer.ErrorAvailable()) tracer.Info(
			    				"Write, Close: IOException. Conn: "+TiUdpConnection.this
			    				+", "+exc.getLocalizedMessage());
					}
		    		// The connection is closed as a whole, so the processer and queued packets hear of it.
		    		suicide();
		    		closeConnection(true);
		    		return;
				} catch (Exception e) {
					if(tracer.InfoAvailable()) tracer.Info(
			    			"Write: Ex. Conn: "+TiUdpConnection.this, e);
					if(sendingPacket.Log != null) {
		    			if(tracer.InfoAvailable()) tracer.Info(
		    					"[Ex]Write: "+count+", Conn: "+TiUdpConnection.this+", \r\n"+sendingPacket.Log, e);
		    		}
					else
		    		{
		    			if(tracer.InfoAvailable()) tracer.Info(
		    					"[Ex]Write: "+count+", Conn: "+TiUdpConnection.this);
		    		}
		    		if(sendingPacket.SendFailed != null)
		    			sendingPacket.SendFailed.run();
		    		sendingPacket.clear();
		    		_sendingPacket = null;
		    		
		    		try {
						_channel.close();
					} catch (IOException exc) {
						if(tracer.ErrorAvailable()) tracer.Info(
			    				"Write Exception, Close: IOException. Conn: "+TiUdpConnection.this
			    				+", "+exc.getLocalizedMessage());
					}
		    		suicide();
		    		closeConnection(true);
		    		return;
				}
    			
    			// Any bytes written count as activity for the keep-alive.
    			if(count > 0) {
					keepAlive();
				}
    			
    			if(sendingPacket.isFinished()) {//Send Success
					if(sendingPacket.Log != null) {
    					tracer.Info(
    		        			"Write Success: "+count+", Conn: "+TiUdpConnection.this+", \r\n"+sendingPacket.Log);
    				}
    				else
       				{
       	    			if(tracer.InfoAvailable()) tracer.Info(
       	    					"Write Success: "+count+", Conn: "+TiUdpConnection.this);
       				}
    				if(sendingPacket.SendSuccess != null)
    					sendingPacket.SendSuccess.run();
    				sendingPacket.clear();
				}

    			synchronized (_sendQueue) {
    				// When the current packet reports empty, the next queued one becomes current,
    				// and write interest is asked for again while one remains.
    				if(_sendingPacket.isEmpty()) {
    					_sendingPacket = _sendQueue.poll();
					}
    				if(_sendingPacket != null)
    					_udpReadWrite.addWriteKey(_selectionKey);
				}
			}
	    };
	}
	
	@Override
	protected void onCleanUp() {
		// A cleanup closes with the disconnect event.
		if(tracer.InfoAvailable()) tracer.Info("Connection Close[TimeOut], Conn: "+this.toString());
		closeConnection(true);
	}
	
	@Override
	public void close() {
		// A local close calls no onDisconnected on the processer.
		suicide();
		closeConnection(false);
	}
	
	@Override
	protected void closeConnection(boolean doEvent) {
		iSocketProcesser processer = null;
		// Taking and clearing _processer under the lock lets only one caller get past the null
		// check, so repeated or racing closes tear down once.
		synchronized (this) {
			processer = this._processer;
			this._processer = null;
		}
		
		if(processer != null)
		{
			// The channel is closed only while still connected.
			if(this.isConnected()) {
				try {
					this._channel.close();
	    		
					if (tracer.DebugAvailable()) {
						tracer.Debug(
								"closeChannel(boolean doEvent), " + doEvent
								+ ", Close socket.");
					}
				} catch(IOException e) {
					if (tracer.WarnAvailable()) {
						tracer.Warn(
								"closeChannel(boolean doEvent), " + doEvent
								+ ", Close socket.", e);
					}
				}
			}
			LinkedList<TiDataPacket> unsent;
			synchronized (_sendQueue) {
				if (tracer.InfoAvailable()) {
					tracer.Info(
							"[CONN CLOSED], SendQueue Size: "+_sendQueue.size());
					for (TiDataPacket packet : _sendQueue) {
						if(packet.Log != null) {
							tracer.Info(
			    					"[CONN CLOSED]"+packet.Log);
						}
					}
				}
				// The queue is copied and cleared under its lock, and the callbacks below run
				// after that lock is released.
				unsent = new LinkedList<TiDataPacket>(_sendQueue);
				_sendQueue.clear();
			}
			// Queued packets are never sent now, so each one's failure callback runs.
			for (TiDataPacket packet : unsent) {
				if(packet.SendFailed != null)
					packet.SendFailed.run();
			}
			if(doEvent)
				processer.onDisconnected(this);
			// The processer's event is detached before it is disposed.
			processer.setEvent(null);
			processer.dispose(this);
			
			// Waking the selector makes a blocked select return and handle any key cancelled by
			// the close.
			if(this._selectionKey != null && this._selectionKey.selector() != null) {
				this._selectionKey.selector().wakeup();
			}
		}
	}

}
