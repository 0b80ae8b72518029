/*
 * Handles the byte stream of one TiConnection. read parses incoming bytes into messages, wraps
 * each request in a new TiTransaction for the TiTransactionReceived listener, and routes each
 * response to the transaction registered under its key. Transactions add and remove themselves
 * through putTransaction and removeTransaction, so the table holds only outgoing requests still
 * waiting for a final response. When the connection is disposed, each pending transaction is timed
 * out, the parser and table are reset, and a processer created by a manager returns itself to that
 * pool.
 */
package com.brilerix.ticommon.titransaction;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.iSocketProcesser;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParseException;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titrace.TiTracer;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TiTransactionProcesser implements iSocketProcesser {

	private static final TiTracer tracer = TiTracer.create(TiTransactionProcesser.class);
    /**
     * 管理TiConnection实例
     */
	private TiConnection _conn;

    /**
     * 消息解析器实例
     */
	private TiMessageParser _parser;

    /**
     * 事务表
     */
	private ConcurrentHashMap<String, TiTransaction> _transMap;

    /**
     * 收到请求及断开连接的事件回调
     */
	protected TiTransactionReceived _event;


	/**
     * 管理TiTransactionProcessManager实例
	 */
    private TiTransactionProcessManager _manager;


	/**
	 * Has no manager, so dispose never returns this processer to a pool.
	 */
	public TiTransactionProcesser(TiConnection conn) {
		_conn = conn;
		_parser = TiMessageParser.create();
		_transMap = new ConcurrentHashMap<String, TiTransaction>();
	}

	protected TiTransactionProcesser(TiTransactionProcessManager manager, TiConnection conn){
		this._manager = manager;
		this._conn = conn;
		_parser = TiMessageParser.create();
		_transMap = new ConcurrentHashMap<String, TiTransaction>();
	}

	/**
	 * 设置Connection对象
	 */
	void setConnection(TiConnection conn){
		_conn = conn;
		_parser.clear();
		_transMap.clear();
	}

    /**
     * 创建TiTransaction对象
     */
	public TiTransaction createTransaction(TiRequest req) {
		// The transaction is not registered; it enters the table only if the caller invokes
		// setEvent on it.
		return new TiTransaction(_conn, this, req);
	}

    /**
     * 从事务表中检出TiTransaction
     */
	private TiTransaction getTransaction(String key){
		return _transMap.get(key);
	}

    /**
     * 加入到事务表中
     */
	void putTransaction(TiTransaction trans){
		_transMap.put(trans.getKey(), trans);
	}

    /**
     * 从事务表中剔除TiTransaction
     */
	void removeTransaction(String key){
		_transMap.remove(key);
	}
	
	@Override
	public void setEvent(Object event) {	
		// Throws ClassCastException unless the object implements TiTransactionReceived.
		_event = (TiTransactionReceived) event;
	}

	@Override
	public void read(TiConnection conn, ByteBuffer buffer) {
		try {
			List<TiMessage> messages = _parser.read(buffer);
			for (TiMessage message : messages) {
				if (message.isRequest()) {
					if(tracer.InfoAvailable()){
						tracer.Info("req recv conn: " + _conn.toString() + ". key: " + message.getMessageName()
								+ "[" + message.getKey() + "].\r\n" + message);
					}
					// Request transactions are never put in the table; if no listener is set, the
					// request is only logged.
					TiTransaction trans = createTransaction((TiRequest) message);
					if(this._event!=null)
						this._event.transactionCreated(_conn, trans);
				} else {
					TiTransaction trans = getTransaction(message.getKey());
					if(trans!=null){
						if(tracer.InfoAvailable()){
							tracer.Info("rsp recv conn: " + _conn.toString() + ". key: " + trans.getRequest().getMessageName()
									+ "." + message.getMessageName() + "[" + trans.getKey() + "]. \r\n" + message);
						}

						// Exceptions are caught per message, so a failing callback does not stop
						// the remaining messages from this read.
						try {
							trans.receiveResponse((TiResponse) message);
						} catch (Throwable e) {
							if(tracer.ErrorAvailable()){
								tracer.Error("ERROR on process rsp.\r\n" + message, e);
							}
						}
					}
					else{
						// Reached for a response that arrives after its transaction finished,
						// timed out or was never registered.
						if(tracer.WarnAvailable()){
							tracer.Warn("oob rsp conn: " + _conn.toString() + ". key: " + message.getMessageName()
									+ "[" + message.getKey() + "].\r\n" + message);
						}
					}
				}
			}
		} catch (TiMessageParseException e) {
			if(tracer.InfoAvailable()){
				tracer.Info("Conn: " + _conn.toString(), e);
			}

		}
	}


	@Override
	public void dispose(TiConnection conn){
		// Each timeout removes its own entry while this loop runs, which the weakly consistent
		// ConcurrentHashMap iterator allows.
		for (TiTransaction trans : _transMap.values()) {
			if(tracer.DebugAvailable()){
				tracer.Debug("Connection " + _conn.toString() + " Closed, TiMessageProcesser Dispose Transaction: "
						+ trans.toString());
			}
			trans.timeout();
		}
		_transMap.clear();
		_parser.clear();
		// The processer has no connection until the pool's get rebinds it through setConnection.
		_conn = null;
		if(_manager!=null)
			_manager.put(this);
	}

	@Override
	public void onDisconnected(TiConnection conn) {
		if(this._event != null)
			this._event.disconnected(conn);
	}

}
