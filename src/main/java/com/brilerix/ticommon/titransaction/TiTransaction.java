/*
 * Tracks one request/response exchange over a TiConnection. For an outgoing request, setEvent
 * (called directly or through sendRequestOnEvent) stamps a sequence number on the request,
 * registers the transaction in its processer's table under the request key, and arms a cleaner
 * expiry. The processer then routes a matching response to receiveResponse, or the lapsed expiry
 * reaches timeout through onCleanUp. Final responses and timeouts both read the callback and
 * dispose under the object's lock, so only the first of them gets a non-null event. A transaction
 * built for an incoming request is used instead to send the reply through sendResponse.
 */
package com.brilerix.ticommon.titransaction;

import com.brilerix.ticommon.ticleaner.TiCleanerObject;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.timessage.TiBody;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titrace.TiTracer;

import java.util.concurrent.atomic.AtomicInteger;

public class TiTransaction extends TiCleanerObject {

    /**
     * 日志输出
     */
	private static final TiTracer tracer = TiTracer.create(TiTransaction.class);


    /**
     * 默认过期时间
     */
	private static long EXPIRE_MILLIS = 30000;

    /**
     * CSeq序号
     */
	private final static AtomicInteger _cseq = new AtomicInteger(0);

    /**
     * 管理TiConnection实例
     */
	private TiConnection _conn;

    /**
     * 管理TiTransactionProcesser实例
     */
	private TiTransactionProcesser _processer;

    /**
     * 请求
     */
	private TiRequest _request;


    /**
     * 事件回调接口
     */
	private TiEventTransaction _event;

    /**
     * 对象状态
     */
	private Object _stateObject;

    /**
     * Tansaction状态
     */
	private TiTransaction _stateTransaction;
	
	/**
	 * Only expiries armed by later setEvent calls use the new value; transactions already armed
	 * keep theirs.
	 */
	public static void initialize(long expireMillis){
		EXPIRE_MILLIS = expireMillis;
	}
	
	/**
	 * Package-private and reached through TiTransactionProcesser.createTransaction; nothing is
	 * registered or armed here, which happens only in setEvent.
	 */
	TiTransaction(TiConnection conn, TiTransactionProcesser processer, TiRequest req){
		this._conn = conn;
		_processer = processer;
		_request = req;
	}
	
	public TiConnection getConnection(){
		return _conn;

	}
	
	/**
	 * Key used by the processer table both to store this transaction and to match an incoming
	 * response to it; read from the request on every call.
	 */
	String getKey(){
		return _request.getKey();
	}
	
	public TiRequest getRequest(){
		return _request;
	}
	
	public TiResponse buildResponse(){
		return buildResponse(TiResponseCode.OK);
	}

    /**
     * Only builds the response for the stored request; nothing is sent until a sendResponse
     * overload is called.
     */
    public TiResponse buildResponse(byte code){
        return new TiResponse(_request, code);
    }
	
	
	/**
	 * The event is registered before sending so that a response arriving quickly already finds the
	 * transaction in the processer table.
	 */
	public void sendRequestOnEvent(TiEventTransaction event){
		setEvent(event);
		sendRequest(null,null);
	}
	
	public void sendRequestOnEvent(TiEventTransaction event, Runnable sendSuccess){
		setEvent(event);
		sendRequest(sendSuccess,null);
	}
	
	public void sendRequestOnEvent(TiEventTransaction event, Runnable sendSuccess,Runnable sendFailed){
		setEvent(event);
		sendRequest(sendSuccess,sendFailed);
	}
	/**
	 * Without a prior setEvent the transaction is not in the table, so the processer logs any
	 * response to it as out of band.
	 */
	public void sendRequest(){
		sendRequest(null,null);
	}

	public void sendRequest(Runnable sendSuccess){
		sendRequest(sendSuccess,null);
	}
	
	/**
	 * Success is reported only through the callbacks; the log text is built only when info logging
	 * is on and is passed to the connection along with both callbacks.
	 */
	public void sendRequest(Runnable sendSuccess,Runnable sendFailed){
		boolean result = false;
		if(tracer.InfoAvailable()){
			String log = "send Ti" + _request.getMessageType() + " " + _conn.toString() + ". key: "
					+ _request.getMessageName() + "[" + _request.getKey() + "]\r\n" + _request;
			result = _conn.sendRequest(this, _request, sendSuccess, sendFailed,log);
		}else
			result =  _conn.sendRequest(this, _request, sendSuccess, sendFailed,null);
		
		// A false result (logged as not connected) runs sendFailed on this thread and disposes,
		// which removes the transaction and clears its event, so neither responseReceived nor
		// timeOut is delivered afterwards.
		if(!result){
			if(tracer.InfoAvailable()){
				tracer.Info("sendRequest Failed, Conn: " + _conn + " is not Connected. Request:\r\n" + _request);
			}
			if(sendFailed!=null)
				sendFailed.run();

			dispose();
		}
	}
	
	public void sendResponse(TiResponse rsp){
		sendResponse(rsp,null,null);
	}
	
	public void sendResponse(TiResponse rsp, Runnable sendSuccess){
		sendResponse(rsp,sendSuccess,null);
	}
	
	/**
	 * Unlike sendRequest, a refused send only logs and runs sendFailed; the transaction is not
	 * disposed.
	 */
	public void sendResponse(TiResponse rsp, Runnable sendSuccess, Runnable sendFailed){
		boolean result = false;
		if(tracer.InfoAvailable()){
			String log = "send Ti" + rsp.getMessageType() + " " + _conn.toString() + ". key: "
					+ _request.getMessageName() + "." + rsp.getMessageName() + "[" + rsp.getKey() + "]\r\n" + rsp;
			result = _conn.sendResponse(this, rsp, sendSuccess, sendFailed,log);
		}else
			result = _conn.sendResponse(this, rsp, sendSuccess, sendFailed,null);
		
		if(!result){
			if(tracer.InfoAvailable()){
				tracer.Info("SendResponse Failed, Conn: " + _conn + " is not Connected. Response:\r\n" + rsp);
			}
			if(sendFailed!=null)
				sendFailed.run();
		}
	}
	
	/**
	 * Each of these overloads builds a fresh response for the stored request with the given code,
	 * optionally adds a body, and sends it.
	 */
	public void sendResponse(byte responseCode){
		TiResponse rsp = new TiResponse(_request, responseCode);
		sendResponse(rsp);
	}
	
	public void sendResponse(byte responseCode, byte[] error){
		TiResponse rsp = new TiResponse(_request, responseCode);
		rsp.setBody(new TiBody(error));
		sendResponse(rsp);
	}

    public void sendResponse(byte responseCode, String error){
        TiResponse rsp = new TiResponse(_request, responseCode);
        rsp.setBody(new TiBody(error));
        sendResponse(rsp);
    }

	public void sendResponse(byte responseCode, TiBody body){
		TiResponse rsp = new TiResponse(_request, responseCode);
		rsp.setBody(body);
		sendResponse(rsp);
	}
	
	public void sendResponse(byte responseCode, Runnable sendSucess){
		TiResponse rsp = new TiResponse(_request, responseCode);
		sendResponse(rsp, sendSucess);
	}
	
	public void sendResponse(byte responseCode,Runnable sendSucess, Runnable sendFailed){
		TiResponse rsp = new TiResponse(_request, responseCode);
		sendResponse(rsp, sendSucess,sendFailed);
	}
	
	public Object getStateObject(){
		return _stateObject;
	}
	
	public void setStateObject(Object stateObject){
		this._stateObject = stateObject;
	}
	
	public void setStateTransaction(TiTransaction trans){
		_stateTransaction = trans;
	}
	
	public TiTransaction getStateTransaction(){
		return _stateTransaction;
	}

	/**
	 * Every call draws a new sequence number, puts the transaction in the table again and resets
	 * the expiry.
	 */
	public void setEvent(TiEventTransaction event){
		_request.setCsquence(_cseq.getAndIncrement());
		_event = event;	
        //登记到TiTransactionProcesser的事务表中
		_processer.putTransaction(this);
		if(tracer.InfoAvailable()){
			tracer.Info("Transaction setEvent: " + this);
		}
        //设置 超时时间
        setClearnerExpire(EXPIRE_MILLIS);
	}
	
	/**
	 * A Pending response is provisional: the callback stays and the expiry is refreshed. Any
	 * other code is final and disposes the transaction first, so the callback runs once and never
	 * races with timeout.
	 */
	public void receiveResponse(TiResponse rsp){
        // Example: a Pending response followed by OK calls responseReceived twice; the first
        // leaves the transaction registered, and the second removes it and clears the event.
        TiEventTransaction event = null;
        if(rsp.getId() != TiResponseCode.Pending)
		synchronized (this) {
            //最终响应：取出回调并结束事务
			event = _event;
			dispose();
        }
        else{
            //处理中响应：保持事务存活
            event = _event;
            // This branch reads _event without the lock, so if a timeout has already disposed the
            // transaction, it sees null and only logs the response.
            super.keepAlive();
        }

		// The event is null after an earlier final response, a timeout, a refused send, or when
		// setEvent was never called.
		if(event != null)
			event.responseReceived(this, rsp);
		else{
			if(tracer.InfoAvailable()){
				tracer.Info("OOB RSP, Transaction Event is empty: " + _conn.toString() + ". key: " + this.toString()
						+ ". Event:" + event + "\r\n" + rsp);
			}
		}

	
	}
	
	/**
	 * Reached from onCleanUp when the expiry lapses and from the processer when its connection is
	 * disposed; whichever of this method and a final response takes the lock first gets the event.
	 */
	void timeout(){
		TiEventTransaction event = null;
		synchronized (this) {
			event = _event;
			dispose();
		}
		
		if(tracer.InfoAvailable()){
			tracer.Info("Transaction Timeout: " + _conn.toString() + ". key: " + this.toString() + ". Event:" + event
					+ "\r\n" + _request);
		}

		if(event!=null)
			event.timeOut(this);
	}
	
	@Override
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("[Transaction: ");
		buffer.append(TiRequestMethod.get(_request.getMethod()));
		buffer.append(" -> ");
		buffer.append(getKey());
		buffer.append("]");
		return buffer.toString();

	}
	
	/**
	 * Removing the entry first makes a later response with this key out of band for the processer;
	 * clearing _event means any later receiveResponse or timeout finds no callback.
	 */
	private void dispose(){
        //从TiTransactionProcesser对象中剔除自身
		_processer.removeTransaction(this.getKey());
        //清空event
		_event = null;
		super.suicide();
		if(tracer.InfoAvailable()){
			tracer.Info("Dispose Transaction: " + toString());
		}
	}

	@Override
	protected void onCleanUp() {
		timeout();
	}

}
