/*
 * Starts one background connect thread when constructed and hands it outbound connection requests.
 * Each connect call builds a TiConnector, queues it on that thread and returns it at once, before
 * the socket is connected. Timeouts are given in seconds and turned into milliseconds here.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.titransaction.TiTransactionProcessManager;

public class TiSocketConnector {
	private static final TiTracer tracer = TiTracer.create(TiSocketConnector.class);
	private TiSocketThreadConnect _connectorThread;
	private int _threadPoolSize;
	private int _bufferSize;
	private int _timeOut;
	
	public TiSocketConnector(int threadPoolSize, int bufferSize, int timeOut) {
		this(new TiTransactionProcessManager(), threadPoolSize, bufferSize, timeOut);
	}
	
	public TiSocketConnector(iSocketProcessManager manager, int threadPoolSize, int bufferSize, int timeOut) {
		_threadPoolSize = threadPoolSize;
		_bufferSize = bufferSize;
		// Seconds to milliseconds: 30 becomes 30000, which the connect thread applies to each
		// connection it makes.
		_timeOut = timeOut * 1000;
		if (_connectorThread == null) {
			_connectorThread = new TiSocketThreadConnect(manager, _threadPoolSize, bufferSize, _timeOut);
			_connectorThread.start();
		}
	}
	
	public TiConnector connect(String address, TiEventSocketConnect event) {
		// The default connect timeout is 15 seconds.
		return connect(address, 15, event);
	}

	public TiConnector connect(String address, int connectTimeout, TiEventSocketConnect event) {
		String[] ipEndPoint = address.split(":");
		return connect(ipEndPoint[0], Integer.parseInt(ipEndPoint[1]), _bufferSize, connectTimeout, event);
	}
	
	public TiConnector connect(String address, int port, int connectTimeout, TiEventSocketConnect event) {
		return connect(address, port, _bufferSize, connectTimeout, event);
	}
	
	public TiConnector connect(String address, int port, int bufferSize, int connectTimeout, TiEventSocketConnect event) {
		TiConnector connector = new TiConnector(address, port, bufferSize, event);
		connector.setTimeOut(connectTimeout * 1000);
		// Returns without waiting; success or failure is reported later through the connector,
		// from the connect thread's pool.
		_connectorThread.addConnector(connector);
		if (tracer.InfoAvailable()) {
			tracer.Info("TiConnector connect to: @R/" + address + ":" + port + ", timeout: " + connectTimeout);
		}
		return connector;
	}
	
	public void dispose() {
		if (_connectorThread != null) {
			_connectorThread.dispose();
		}
	}
	
}
