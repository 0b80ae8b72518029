/*
 * Drives one outgoing non-blocking TCP connect under an idle timeout. connect opens the channel
 * and registers it for OP_CONNECT on a caller's selector, and setTimeOut places it with the
 * cleaner. On timeout, onCleanUp closes the channel, wakes the selector and reports connectFailed.
 * finishConnect, cancelConnect and stopConnect each withdraw it from the cleaner first. Both
 * outcome paths clear _event after reading it, so a later outcome finds nothing to notify.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.ticleaner.TiCleanerObject;
import com.brilerix.ticommon.titrace.TiTracer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * 
 * TiConnector类，为连接器的实现
 * 
 */
public class TiConnector extends TiCleanerObject {

	private static final TiTracer tracer = TiTracer.create(TiConnector.class);

	private SelectionKey _selectionKey;
	private Selector _selector;
	private TiEventSocketConnect _event;

	private String _address;
	private int _port;
	private int _bufferSize;
	private SocketChannel _channel;
	private InetSocketAddress _remoteAddress;

	/**
	 * TiConnector()构造函数
	 * 
	 * @param String
	 *            address,形式：203.0.113.1
	 * @param Int
	 *            port
	 * @param Int
	 *            bufferSize,接收/发送缓冲大小
	 * @param TiEventSocketConnect
	 *            event,事件
	 * 
	 * 
	 * 
	 * *
	 */

	TiConnector(String address, int port, int bufferSize,
			TiEventSocketConnect event) {
		_address = address;
		_port = port;
		_bufferSize = bufferSize;
		_event = event;
	}

	/**
	 * setTimeOut()继承TiCleanerObject类的方法，用于设定时间
	 * 
	 * @param time
	 *            ,超时时间
	 */

	protected void setTimeOut(int timeOut) {
		super.setClearnerExpire(timeOut);
	}

	protected SelectionKey connect(Selector selector) throws IOException {

		// Resolves the host here, once per connect call.
		_remoteAddress = new InetSocketAddress(_address, _port);

		_selector = selector;
		_channel = SocketChannel.open();
		// Non-blocking, so connect below usually returns before the handshake completes, and the
		// selector reports completion through OP_CONNECT.
		_channel.configureBlocking(false);

		// Disables Nagle's algorithm and sizes both socket buffers to bufferSize before
		// connecting.
		_channel.socket().setTcpNoDelay(true);
		_channel.socket().setReceiveBufferSize(_bufferSize);
		_channel.socket().setSendBufferSize(_bufferSize);
		_channel.connect(_remoteAddress);
		_selectionKey = _channel.register(_selector, SelectionKey.OP_CONNECT);

		return _selectionKey;
	}

	public void stopConnect() {
		super.suicide();

		// Dropped before closing so no outcome reaches the caller after it stopped the attempt.
		_event = null;

		if (tracer.InfoAvailable()) {
			tracer.Info("Connector: " + this.toString() + " stop Connect.");
		}

		closeChannel();

		// Wakes a selector blocked in select so it notices the cancelled key.
		if (_selector != null) {
			_selector.wakeup();
		}
	}

	/**
	 * finishConnect()，结束链接,指定suicide()方法使此连接在回收时不会受影响
	 */

	protected void finishConnect() {
		super.suicide();

		if (tracer.InfoAvailable()) {
			tracer.Info("Connector: " + this.toString() + " finish Connect.");
		}
	}

	protected void cancelConnect() {
		super.suicide();

		if (tracer.InfoAvailable()) {
			tracer.Info("Connector: " + this.toString() + " cancel Connect.");
		}

		closeChannel();
	}

	// 通知连接成功，并清除_event
	protected void connected(TiConnection connection) {
		TiEventSocketConnect event = this._event;
		if (event != null) {
			event.connected(connection);
		}

		_event = null;
	}

	// 关闭，包括选择键、套接字和通道
	private void closeChannel() {
		// Cancelling the key first stops the selector from reporting this channel again.
		if (_selectionKey != null && _selectionKey.isValid()) {
			_selectionKey.cancel();
		}

		// Closes the socket only when it got connected; the channel close below covers the rest.
		if (_channel != null && _channel.socket() != null
				&& _channel.socket().isConnected()) {
			try {
				_channel.socket().close();

				if (tracer.DebugAvailable()) {
					tracer.Debug("Connector Close socket.");
				}
			} catch (IOException e) {
				if (tracer.WarnAvailable()) {
					tracer.Warn("Connector Close socket.", e);
				}
			}
		}

		if (_channel != null && _channel.isOpen()) {
			try {
				_channel.close();

				if (tracer.DebugAvailable()) {
					tracer.Debug("Connector Close Channel.");
				}
			} catch (IOException e) {
				if (tracer.WarnAvailable()) {
					tracer.Warn("Connector Close Channel.", e);
				}
			}
		}
	}

	@Override
	public String toString() {
		// Before connect, _remoteAddress is null, and an unresolved address has a null
		// InetAddress; either exception falls back to the configured host and port.
		try {
			return "TiConnector, connect to: @R/"
					+ _remoteAddress.getAddress().getHostAddress() + ":"
					+ _remoteAddress.getPort();

		} catch (Exception e) {
			return "TiConnector, connect to: @R/" + _address + ":" + _port;
		}

	}

	/**
	 * 连接超时时执行的方法，关闭通道，唤醒selector并通知连接失败
	 * 
	 * @void
	 */
	@Override
	protected void onCleanUp() {
		if (tracer.InfoAvailable()) {
			tracer.Info(
					"TiConnector Connect TimeOut[onCleanUp], "
							+ this.toString());
		}

		// Requires connect to have set _selector.
		closeChannel();
		_selector.wakeup();
		connectFailed.run();
	}

	protected Runnable connectFailed = new Runnable() {
		public void run() {
			TiEventSocketConnect event = _event;
			_event = null;

			if (event != null) {
				event.connectFailed();
			}
		}

	};
}
