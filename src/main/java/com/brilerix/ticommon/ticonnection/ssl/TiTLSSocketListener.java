/*
 * Sets up a TLS server listener: the constructor builds an SSLContext from the given key and trust
 * managers, wraps it in a TiTLSConnectionManager and installs that manager as the process manager
 * of a TiSocketListener. The caller's own process manager and accept event go to the TLS manager,
 * not to the inner listener. Each listen overload reduces to the single "host:port" endpoint
 * string the inner listener takes, and addBlackList and dispose forward to the inner listener.
 */
package com.brilerix.ticommon.ticonnection.ssl;

import com.brilerix.ticommon.ticonnection.TiEventSocketAccept;
import com.brilerix.ticommon.ticonnection.TiSocketListener;
import com.brilerix.ticommon.ticonnection.iSocketProcessManager;
import com.brilerix.ticommon.titrace.TiTracer;

import java.net.InetAddress;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class TiTLSSocketListener  {

	private static final TiTracer tracer = TiTracer.create(TiTLSSocketListener.class);
	private TiSocketListener _listener;
	private SSLContext _context;
	private TiTLSConnectionManager _tlsProcessManager;

	
	public TiTLSSocketListener(KeyManager[] keyManagers, int threadCount, int bufferSize, int timeOut) {
		// Defaults the protocol to TiTLSProtocol.TLS; with no trust managers given, a null array
		// goes to SSLContext.init.
		this(TiTLSProtocol.TLS, keyManagers, threadCount, bufferSize, timeOut);
	}
	
	public TiTLSSocketListener(KeyManager[] keyManagers, TrustManager[] trustManager, int threadCount, int bufferSize, int timeOut) {
		this(TiTLSProtocol.TLS, keyManagers, trustManager, threadCount, bufferSize, timeOut);
	}
	
	public TiTLSSocketListener(String protocol, KeyManager[] keyManagers, int threadCount, int bufferSize, int timeOut) {
		this(protocol, keyManagers, null, threadCount, bufferSize, timeOut);
	}

	/**
	 * Errors from getInstance or init are traced, not rethrown, and construction still goes on to
	 * build the managers.
	 */
	public TiTLSSocketListener(String protocol, KeyManager[] keyManagers, TrustManager[] trustManager, int threadCount, int bufferSize, int timeOut) {
		try {
			_context = SSLContext.getInstance(protocol);
			_context.init(keyManagers, trustManager, new SecureRandom());
		}
		catch(Exception e) {
			if(tracer.ErrorAvailable()) tracer.Error(e);
		}
		_tlsProcessManager = new TiTLSConnectionManager(_context, false);
		_listener = new TiSocketListener(threadCount, bufferSize, timeOut);
		_listener.setProcessManager(_tlsProcessManager);
	}

	
	public void setProcessManager(iSocketProcessManager manager) {
		_tlsProcessManager.setProcessManager(manager);
	}
	
	public void setEvent(TiEventSocketAccept event) {
		_tlsProcessManager.setEvent(event);
	}
	
	/**
	 * Joins host and port with a colon, the same endpoint form the third overload takes as is.
	 */
	public void listen(String address, int port, int ops) {
		_listener.listen(address + ":" + port, ops);
	}
	
	public void listen(int port, int ops) {
		_listener.listen("0.0.0.0:" + port, ops);
	}
	
	public void listen(String ipEndPoint, int ops) {
		_listener.listen(ipEndPoint, ops);
	}

	public void addBlackList(InetAddress addr) {
		_listener.addBlackList(addr);
	}

	public void dispose() {
		_listener.dispose();
	}
	
}
