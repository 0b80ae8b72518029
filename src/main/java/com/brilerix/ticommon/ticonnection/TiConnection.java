/*
 * Abstract base for one network connection, with TCP, UDP and multiplexed UDP subclasses built by
 * the static create methods. As a TiCleanerObject, setTimeOut puts it under idle expiry and
 * onCleanUp closes it with closeConnection(true). close withdraws it from expiry first and then
 * closes with false. Every send overload, and sendRequest and sendResponse, funnel into the
 * abstract four-argument sendBuffer. Transaction creation and events are delegated to the
 * iSocketProcesser set by setProcesser.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.ticleaner.TiCleanerObject;
import com.brilerix.ticommon.ticonnection.ssl.TiTLSConnection;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.titransaction.TiTransactionProcesser;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;

/**
 * 
 * TiConnection，实现链接的抽象类，链接类型包括有TCP，UDP，TLS
 * 
 */

public abstract class TiConnection extends TiCleanerObject {

	protected static final TiTracer tracer = TiTracer.create(TiConnection.class);

	/**
	 * Opaque object attached by setAgent; this class only stores and returns it.
	 */
	Object _agent;
	SelectionKey _selectionKey;
	iSocketProcesser _processer;

	InetSocketAddress _localAddress;
	InetSocketAddress _remoteAddress;

	Runnable readRunnable;

	Runnable writeRunnable;

	Runnable wakeupSelector;

	static TiConnection create(SocketChannel channel, int bufferSize) {
		return new TiTcpConnection(channel, bufferSize);
	}

	static TiUdpMuiltplexConnection create(DatagramChannel channel,
			InetSocketAddress remoteAddress, int bufferSize) {

		// The multiplexed connection records the channel's local socket address and the given
		// remote address, not the channel itself.
		return new TiUdpMuiltplexConnection((InetSocketAddress) channel
				.socket().getLocalSocketAddress(), remoteAddress, bufferSize);
	}

	static TiConnection create(DatagramChannel channel, int bufferSize) {
		return new TiUdpConnection(channel, bufferSize);
	}

	protected void setProcesser(iSocketProcesser processer) {
		_processer = processer;
	}

	public TiTransaction createTransaction(TiRequest request) {
		// Uses whichever processer kind can create transactions, and returns null when the
		// processer is neither.
		if (_processer instanceof TiTransactionProcesser) {
			return ((TiTransactionProcesser) _processer)
					.createTransaction(request);
		}

		if (_processer instanceof TiTLSConnection) {
			return ((TiTLSConnection) _processer).createTransaction(request);
		}

		return null;
	}

	public void setEvent(Object event) {
		// Requires setProcesser to have been called first.
		_processer.setEvent(event);
	}

	/**
	 * setTimeOut()
	 * 
	 * 设置连接的超时回收时间
	 * 
	 * 
	 */
	void setTimeOut(int timeout) {

		// The int timeout in milliseconds is widened and used as the expiry key, so connections
		// with equal timeouts share one cleaner list.
		super.setClearnerExpire(timeout);

	}

	/**
	 * 用于获得远程的address.
	 * 
	 * 
	 * *
	 */
	public InetSocketAddress getRemoteAddress() {
		return _remoteAddress;
	}

	/**
	 * 用于获得本地端用于连接的address.
	 * 
	 * 
	 * *
	 */
	public InetSocketAddress getLocalAddress() {
		return _localAddress;
	}

	/**
	 * 用于设置一个Agent为目标.
	 * 
	 * @Param Object agent
	 * 
	 * 
	 * 
	 * *
	 */
	public void setAgent(Object agent) {
		_agent = agent;
	}

	/**
	 * 用于获取Agent为目标.
	 * 
	 * @return object
	 * 
	 * 
	 * 
	 * *
	 */

	public Object getAgent() {
		return _agent;
	}

	/**
	 * keepAlive()，用lastUpdate重新记录一次起始时间，推迟超时回收
	 * 
	 * *
	 */

	protected void keepAlive() {
		super.keepAlive();
	}

	/**
	 * sendBuffer()的各重载均调用sendBuffer(ByteBuffer, Runnable, Runnable, String)，
	 * 未给出的参数传入null
	 * 
	 * 
	 * *
	 */

	public boolean sendBuffer(ByteBuffer buf) {
		return sendBuffer(buf, null, null, null);
	}

	public boolean sendBuffer(ByteBuffer buf, String info) {
		return sendBuffer(buf, null, null, info);
	}

	public boolean sendBuffer(ByteBuffer buf, Runnable sendSuccess) {
		return sendBuffer(buf, sendSuccess, null, null);
	}

	public boolean sendBuffer(ByteBuffer buf, Runnable sendSuccess, String info) {
		return sendBuffer(buf, sendSuccess, null, info);
	}

	public boolean sendBuffer(ByteBuffer buf, Runnable sendSuccess,
			Runnable sendFailed) {
		return sendBuffer(buf, sendSuccess, sendFailed, null);
	}

	public abstract boolean sendBuffer(ByteBuffer buf, Runnable sendSuccess,
			Runnable sendFailed, String info);

	public boolean sendRequest(TiTransaction transaction, TiRequest request,
			Runnable sendSuccess, Runnable sendFailed, String info) {
		// Serializes the message with toBytes and wraps the array without copying it.
		return sendBuffer(ByteBuffer.wrap(request.toBytes()), sendSuccess,
				sendFailed, info);
	}

	public boolean sendResponse(TiTransaction transaction, TiResponse response,
			Runnable sendSuccess, Runnable sendFailed, String info) {
		return sendBuffer(ByteBuffer.wrap(response.toBytes()), sendSuccess,
				sendFailed, info);
	}

	/**
	 * onCleanUp(),超时回收时执行 closeConnection(true)
	 * 
	 * *
	 */

	protected void onCleanUp() {
		// Runs on a cleaner pool thread, not on the caller's thread.
		if (tracer.InfoAvailable()) {
			tracer.Info("Connection Close[TimeOut], Conn: " + this.toString());
		}

		this.closeConnection(true);
	}

	/**
	 * close()，取消回收后执行closeConnection(false)
	 * 
	 * *
	 */

	public void close() {
		// Withdrawn from expiry first so the cleaner does not also close it with the timeout flag.
		suicide();

		this.closeConnection(false);
	}

	/**
	 * 
	 * abstract register()
	 * 
	 * @return SelectionKey
	 */

	abstract protected SelectionKey register(TiThreadReadWriteInterface rwThread,
			Selector selector, int ops);

	/**
	 * 
	 * abstract isConnected()
	 * 
	 * @return boolean
	 */

	abstract public boolean isConnected();

	/**
	 * 
	 * abstract readRemoteClosed()
	 * 
	 * @void
	 */
	abstract protected void readRemoteClosed(int readBytes);

	/**
	 * timeout is true when closed by idle expiry and false when closed through close.
	 */
	abstract protected void closeConnection(boolean timeout);

	abstract protected boolean receive(ByteBuffer buffer);

	@Override
	abstract public String toString();

	/**
	 * Empty by default, so calling it on a connection that does not override it has no effect.
	 */
	public void setEngine(SSLEngine engine) {
	}

}
