/*
 * Gives a route an in-process connection that does no socket I/O of its own. sendRequest hands the
 * source transaction to a thread pool, where the TiTransactionReceived event set by setEvent is
 * told of it as a new transaction. sendResponse delivers the response straight to the source
 * transaction on the caller's thread. The socket hooks are left empty or answer false or null, and
 * isConnected answers true.
 */
package com.brilerix.ticommon.tirouter;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiThreadReadWriteInterface;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tithread.TiThreadPool;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.titransaction.TiTransactionProcesser;
import com.brilerix.ticommon.titransaction.TiTransactionReceived;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public class TiLocalConnection extends TiConnection {

	private TiTransactionProcesser _localProcesser = new TiTransactionProcesser(this);
	private TiThreadPool _threadPool;
	private TiTransactionReceived _event;
	private String _name;

	public TiLocalConnection(final String routeName, int poolSize) {
		/* create thread pool */
		_name = routeName;

		this.setProcesser(_localProcesser);
		// Requests from sendRequest are queued on this pool, whose poolSize threads run the event
		// callbacks.
		_threadPool = TiThreadPool.create("LocalConn", poolSize);
	}

	public void setEvent(TiTransactionReceived event) {
		_event = event;
	}

	@Override
	public boolean sendBuffer(ByteBuffer bf, Runnable sendSuccess, Runnable sendFailed, String memo) {
		return false;
	}

	@Override
	public boolean sendRequest(final TiTransaction sourceTrans, TiRequest req, final Runnable sendSuccess,
			final Runnable sendFailed, String memo) {
		if (memo != null) {
			tracer.Info("Local " + _name + ", Conn: " + this + ", \r\n" + memo);
		} else if (tracer.InfoAvailable()) {
			tracer.Info("Local " + _name + ", Conn: " + this);
		}

		// The event runs on a pool thread, so true is returned before the request is handled;
		// sendSuccess runs after the event returns and sendFailed is not used. setEvent must have
		// been called first, as _event is read without a check.
		_threadPool.addTask(new Runnable() {

			@Override
			public void run() {
				_event.transactionCreated(TiLocalConnection.this, sourceTrans);

				if (sendSuccess != null) {
					sendSuccess.run();
				}
			}
		});

		return true;
	}

	@Override
	protected SelectionKey register(TiThreadReadWriteInterface rwThread, Selector selector, int ops) {
		return null;
	}

	@Override
	public boolean isConnected() {
		/* always connected */
		return true;
	}

	@Override
	protected void readRemoteClosed(int readBs) {
		/* do nothing */
	}

	@Override
	protected void closeConnection(boolean releaseFullBf) {
		/* do nothing */
	}

	@Override
	protected boolean receive(ByteBuffer inBuffer) {
		return false;
	}

	public void recvRequest(TiRequest req) {
	}

	public void recvResponse(TiResponse rsp) {
	}

	@Override
	public String toString() {
		return "@Local - " + _name;
	}

	public void dispose() {
		_localProcesser.dispose(this);
		_threadPool.dispose();
	}

	@Override
	public boolean sendResponse(final TiTransaction sourceTrans, final TiResponse rsp, final Runnable sendSuccess,
			Runnable sendFailed, String memo) {
		if (memo != null) {
			tracer.Info("Local " + _name + ", Conn: " + this + ", \r\n" + memo);
		} else if (tracer.InfoAvailable()) {
			tracer.Info("Local " + _name + ": -x, Conn: " + this);
		}

		// Delivered synchronously, so the source transaction has the response before sendSuccess
		// runs and before true is returned.
		sourceTrans.receiveResponse(rsp);
		if (sendSuccess != null) {
			sendSuccess.run();
		}
		return true;
	}
}
