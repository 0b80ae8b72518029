/*
 * Binds a non-blocking server channel and starts a listen thread that accepts clients on it. The
 * overloads only parse or default the address and pass it on to the InetSocketAddress form. The
 * two-argument overloads read the event set by setEvent when they are called, and
 * setProcessManager must come before listen to take effect. If no process manager was set, a
 * TiTransactionProcessManager is created at the first listen. addBlackList and dispose act on the
 * thread from the most recent successful listen.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.titransaction.TiTransactionProcessManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

public class TiSocketListener {
	private static final TiTracer tracer = TiTracer.create(TiSocketListener.class);
	private TiSocketThreadListen listenThread;

	private int _threadPoolSize;
	private int _bufferSize;
	private int _timeOut;

	private iSocketProcessManager _processManager;
	private TiEventSocketAccept _event;

	public TiSocketListener(int threadPoolSize, int bufferSize, int timeOut) {
		_threadPoolSize = threadPoolSize;
		_bufferSize = bufferSize;
		// Seconds to milliseconds, passed to each accepted connection as its timeout.
		_timeOut = timeOut * 1000;
	}
	
	public void setProcessManager(iSocketProcessManager manager) {
		_processManager = manager;
	}
	
	public void setEvent(TiEventSocketAccept event) {
		_event = event;
	}
	
	/**
	 * ops is passed to bind as the backlog of pending connections.
	 */
	public void listen(int port, int ops) {
		listen(port, ops, _event);
	}
	
	public void listen(String ipAddress, int ops) {
		listen(ipAddress, ops, _event);
	}
	
	public void listen(int port, int ops, TiEventSocketAccept event) {
		listen("0.0.0.0", port, ops, event);
	}
	
	public void listen(String address, int ops, TiEventSocketAccept event) {
		String[] ipEndPoint = address.split(":");
		listen(new InetSocketAddress(ipEndPoint[0], Integer.valueOf(ipEndPoint[1])), ops, event);
	}
	
	public void listen(String address, int port, int ops, TiEventSocketAccept event) {
		listen(new InetSocketAddress(address, port), ops, event);
	}

	public void listen(InetSocketAddress address, int ops, TiEventSocketAccept event) {
		ServerSocketChannel serverChannel = null;
		try {
			serverChannel = ServerSocketChannel.open();
			serverChannel.configureBlocking(false);
			// Set before bind, because the accepted sockets take their receive buffer size from
			// the server socket.
			serverChannel.socket().setReceiveBufferSize(_bufferSize);
			serverChannel.socket().bind(address, ops);

			listenThread = new TiSocketThreadListen(serverChannel, address, _threadPoolSize, _bufferSize, _timeOut, event);
			// The first listen installs a default manager, and later listen calls reuse it.
			if (_processManager == null)
				_processManager = new TiTransactionProcessManager();
			listenThread.setProcessManager(_processManager);
			listenThread.start();
			if (tracer.InfoAvailable()) {
				tracer.Info("Tcp Listener @" + serverChannel.socket().getLocalSocketAddress());
			}
		} catch (IOException e) {
			// Bind or open failures are logged and the channel closed, so the caller gets no
			// exception and no thread is started.
			tracer.Error(e);
			try {
				if (serverChannel != null)
					serverChannel.close();
			} catch (IOException e1) {
				tracer.Error(e1);
			}
		}
	}

	public void addBlackList(InetAddress addr) {
		// Needs a prior successful listen, because listenThread is null until then.
		listenThread.addBlackList(addr);
	}
	
	public void dispose() {
		if (listenThread != null) {
			listenThread.dispose();
		}
	}
	
}
