/*
 * Wraps a non-blocking SocketChannel as a connection driven by a separate selector thread, which
 * runs readRunnable or writeRunnable when the channel is ready. Each task re-arms its interest
 * through the TiThreadReadWriteInterface passed to register. Reads fill one fixed-size buffer and
 * hand it to the processer. Writes go through a packet queue guarded by _sendQueue, with one
 * packet in flight at a time and optionally passed through an SSLEngine. A read end, read error or
 * write error closes the connection, which fails the still-queued packets and notifies the
 * processer at most once; register must run before reading or sending, since both use its key and
 * read/write thread.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.titrace.TiTracer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

import javax.net.ssl.SSLEngine;

class TiTcpConnection extends TiConnection {

	private static final TiTracer tracer = TiTracer.create(TiConnection.class);

	/**
	 * Interest changes are handed to the read/write thread rather than set here, because these run
	 * on task threads; that thread applies them before its next select.
	 */
	protected void addReadKey() {
		_readWrite.addReadKey(_selectionKey);
	}

	protected void addWriteKey() {
		_readWrite.addWriteKey(_selectionKey);
	}

	/**
	 * Local and remote addresses are captured here for toString; a null channel or socket leaves
	 * them unset.
	 */
	protected TiTcpConnection(SocketChannel channel, int bufferSize) {
		_channel = channel;
		initRunnable();
		// Each read fills at most bufferSize bytes; a buffer of exactly that capacity is reused,
		// any other is replaced.
		if (_readBuffer != null && _readBuffer.array().length == bufferSize) {
			_readBuffer.clear();
		} else {
			_readBuffer = ByteBuffer.allocate(bufferSize);
		}
		_sendQueue.clear();
		if (_channel != null && _channel.socket() != null) {
			_localAddress = ((InetSocketAddress) _channel.socket().getLocalSocketAddress());
			_remoteAddress = ((InetSocketAddress) _channel.socket().getRemoteSocketAddress());
		}
		_sendingPacket = null;
		_agent = null;
	}

	@Override
	protected SelectionKey register(TiThreadReadWriteInterface readWrite, Selector selector, int op) {
		_readWrite = readWrite;
		try {
			_selectionKey = _channel.register(selector, op, this);
			_selectionKey.attach(this);
		} catch (ClosedChannelException e) {
			if (tracer.InfoAvailable()) {
				tracer.Info("ClosedChannelException:, Conn: " + this.toString(), e);
			}
		}
		return _selectionKey;
	}

	@Override
	protected boolean receive(ByteBuffer bf) {
		return false;
	}

	@Override
	public void setEngine(SSLEngine engine) {
		_engine = engine;
		if (_tlsSendBuffer == null || _tlsSendBuffer.array().length != _readBuffer.array().length) {
			_tlsSendBuffer = ByteBuffer.allocate(_readBuffer.array().length);
		}
	}

	@Override
	public boolean isConnected() {
		if (_channel == null || _channel.socket() == null) {
			return false;
		}
		if (!_channel.socket().isConnected() || !_channel.isOpen()) {
			return false;
		}
		return true;
	}

	@Override
	protected void readRemoteClosed(int readBytes) {
		if (tracer.InfoAvailable()) {
			tracer.Info("Remote Closed[Read]: " + readBytes + ", Conn: " + this.toString());
		}
		suicide();
		closeConnection(true);
	}

	@Override
	public boolean sendBuffer(ByteBuffer bf, Runnable sendSuccess, Runnable sendFailed, String log) {
		if (isConnected()) {
			TiDataPacket packet = TiDataPacket.create(bf, sendSuccess, sendFailed, log);
			synchronized (_sendQueue) {
				// Write interest is requested only when the write cycle is idle; otherwise the
				// running cycle re-arms itself after each packet and will reach this one.
				if (_sendingPacket == null && _sendQueue.isEmpty()) {
					_sendQueue.add(packet);
					addWriteKey();
				} else {
					_sendQueue.add(packet);
				}
			}
			return true;
		} else {
			if (sendFailed != null) {
				sendFailed.run();
			}
			return false;
		}
	}

	private void initRunnable() {
		// One read per readiness: the buffer is cleared, filled, flipped and handed to the
		// processer, and read interest is re-armed only after processing, so the processer sees
		// one buffer at a time.
		readRunnable = new Runnable() {
			@Override
			public void run() {
				int count = 0;
				try {
					_readBuffer.clear();
					count = _channel.read(_readBuffer);
					if (tracer.DebugAvailable()) {
						tracer.Debug("Read: " + count + ", Conn: " + TiTcpConnection.this);
					}
					_readBuffer.flip();
					// A result of 0 is handled like -1: both close the connection.
					if (count > 0) {
						_processer.read(TiTcpConnection.this, _readBuffer);
						keepAlive();
						addReadKey();
					} else { // remote closed
						readRemoteClosed(count);
					}
				} catch (IOException ioEx) {
					if (tracer.WarnAvailable()) {
						tracer.Warn("Read IOEx, Conn: " + TiTcpConnection.this.toString() + ", " + ioEx.getLocalizedMessage());
					}
					readRemoteClosed(-2);
				} catch (Exception e) {
					if (tracer.WarnAvailable()) {
						tracer.Warn("Read ProcessEx, Conn: " + TiTcpConnection.this.toString(), e);
					}
					readRemoteClosed(-3);
				}
			}
		};
		// One write call per run; a packet not yet finished stays in _sendingPacket and write
		// interest is re-armed, so its remainder goes out on a later run.
		writeRunnable = new Runnable() {
			@Override
			public void run() {
				// A new packet is taken only when none is in flight, so a partly written packet is
				// resumed instead of replaced.
				synchronized (_sendQueue) {
					if (_sendingPacket == null && !_sendQueue.isEmpty()) {
						_sendingPacket = _sendQueue.poll();
					}
				}
				if (_sendingPacket == null) {
					return;
				}
				int count = 0;
				TiDataPacket sendingPacket = _sendingPacket;
				try {
					// With an engine set, the packet is processed with it and the shared TLS
					// buffer before each write; the debug branch does the same and also logs the
					// elapsed time.
					if (_engine == null) {
						count = _channel.write(sendingPacket.Buffer);
					} else {
						if (tracer.DebugAvailable()) {
							long time = System.currentTimeMillis();
							sendingPacket.process(_engine, _tlsSendBuffer);
							count = _channel.write(sendingPacket.Buffer);
							tracer.Debug("Writed: " + count + ", Conn: " + TiTcpConnection.this + ", WRAP time: "
									+ (System.currentTimeMillis() - time));
						} else {
							sendingPacket.process(_engine, _tlsSendBuffer);
							count = _channel.write(sendingPacket.Buffer);
						}
					}
					if (count > 0) {
						keepAlive();
					}
				} catch (IOException ex) {
					if (tracer.InfoAvailable()) {
						tracer.Info("Write: IOEx. Conn: " + TiTcpConnection.this + ", " + ex.getLocalizedMessage());
						if (sendingPacket.Log != null) {
							tracer.Info("[IOEx]Write: " + count + ", Conn: " + TiTcpConnection.this + ", \r\n" + sendingPacket.Log);
						} else if (tracer.InfoAvailable()) {
							tracer.Info("[IOEx]Write: " + count + ", Conn: " + TiTcpConnection.this);
						}
					}
					// On any write failure the packet's failure callback runs once and the connection
					// is closed, which fails the packets still queued.
					if (sendingPacket.SendFailed != null) {
						sendingPacket.SendFailed.run();
					}
					sendingPacket.clear();
					_sendingPacket = null;
					// Closing the channel here means closeConnection later finds it closed and
					// skips its own close.
					try {
						_channel.close();
					} catch (IOException exc) {
						if (tracer.ErrorAvailable()) {
							tracer.Info("Write, Close: IOException. Conn: " + TiTcpConnection.this + ", " + exc.getLocalizedMessage());
						}
					}
					// The connection is closed as a whole, so the processer and queued packets hear of it.
					suicide();
					closeConnection(true);
					return;
				} catch (Exception e) {
					if (tracer.InfoAvailable()) {
						tracer.Info("Write: Ex. Conn: " + TiTcpConnection.this, e);
						if (sendingPacket.Log != null) {
							tracer.Info("[Ex]Write: " + count + ", Conn: " + TiTcpConnection.this + ", \r\n" + sendingPacket.Log, e);
						} else if (tracer.InfoAvailable()) {
							tracer.Info("[Ex]Write: " + count + ", Conn: " + TiTcpConnection.this);
						}
					}
					if (sendingPacket.SendFailed != null) {
						sendingPacket.SendFailed.run();
					}
					sendingPacket.clear();
					_sendingPacket = null;
					try {
						_channel.close();
					} catch (IOException exc) {
						if (tracer.ErrorAvailable()) {
							tracer.Info("Write Exception, Close: IOException. Conn: " + TiTcpConnection.this + ", " + exc.getLocalizedMessage());
						}
					}
					suicide();
					closeConnection(true);
					return;
				}
				if (count > 0) {
					keepAlive();
				}
				// The success callback runs only once the packet reports finished; a partial write
				// leaves it for a later run.
				if (sendingPacket.isFinished()) { // Done
					if (sendingPacket.Log != null) {
						tracer.Info("Write Success: " + count + ", Conn: " + TiTcpConnection.this + ", \r\n" + sendingPacket.Log);
					}
					if (sendingPacket.SendSuccess != null) {
						sendingPacket.SendSuccess.run();
					}
					sendingPacket.clear();
				}
				// A finished packet, emptied by clear(), is replaced by the next queued one, or by
				// null, which idles the cycle until sendBuffer asks for write interest again.
				synchronized (_sendQueue) {
					// Prepare the next sending packet.
					if (_sendingPacket.isEmpty()) {
						_sendingPacket = _sendQueue.poll();
					}
					// Enable the next write.
					if (_sendingPacket != null) {
						addWriteKey();
					}
				}
			}
		};

	}

	@Override
	protected void closeConnection(boolean doEvent) {
		iSocketProcesser processer = null;
		synchronized (this) {
			processer = _processer;
			_processer = null;
		}
		if (processer != null) {
			if (_channel != null && _channel.isOpen()) {
				try {
					_channel.close();
					if (tracer.DebugAvailable()) {
						tracer.Debug("closeChannel(boolean doEvent), " + doEvent + ", Close Channel. " + this.toString());
					}
				} catch (IOException e) {
					if (tracer.WarnAvailable()) {
						tracer.Warn("closeChannel(boolean doEvent), " + doEvent + ", Close Channel. " + this.toString(), e);
					}
				}
			}
			LinkedList<TiDataPacket> unsent;
			synchronized (_sendQueue) {
				if (tracer.InfoAvailable()) {
					tracer.Info("[CONN CLOSED], SendQueue Size: " + _sendQueue.size() + ", " + this.toString());
					for (TiDataPacket packet : _sendQueue) {
						if (packet.Log != null) {
							tracer.Info("[CONN CLOSED]" + packet.Log);
						}
					}
				}
				// The queue is copied and emptied under its lock, and the callbacks run after the
				// lock is released, so no callback runs while holding it.
				unsent = new LinkedList<TiDataPacket>(_sendQueue);
				_sendQueue.clear();
			}
			// Queued packets are never sent now, so each one's failure callback runs.
			for (TiDataPacket packet : unsent) {
				if (packet.SendFailed != null) {
					packet.SendFailed.run();
				}
			}
			if (doEvent) {
				processer.onDisconnected(this);
			}
			processer.setEvent(null);
			processer.dispose(this);
			// Waking the selector lets its thread return from select and see the closed channel's
			// cancelled key.
			if (_selectionKey != null && _selectionKey.selector() != null) {
				_selectionKey.selector().wakeup();
			}
		}
	}

	private SocketChannel _channel;
	private TiThreadReadWriteInterface _readWrite;
	private SSLEngine _engine;
	private ByteBuffer _readBuffer;
	private ByteBuffer _tlsSendBuffer;
	/**
	 * Also the lock that guards moving packets into and out of _sendingPacket.
	 */
	private LinkedList<TiDataPacket> _sendQueue = new LinkedList<TiDataPacket>();
	/**
	 * The packet being written, possibly partly; null while the write cycle is idle.
	 */
	private TiDataPacket _sendingPacket;

	private String toString;

	@Override
	public String toString() {
		if (toString == null) {
			toString = "@tcp:L/" + this.getLocalAddress().getAddress().getHostAddress() + ":" + this.getLocalAddress().getPort()
					+ " - R/" + this.getRemoteAddress().getAddress().getHostAddress() + ":" + this.getRemoteAddress().getPort();
		}
		if (_agent != null) {
			return toString + ", Agent: " + _agent.toString();
		}
		return toString;
	}
}
