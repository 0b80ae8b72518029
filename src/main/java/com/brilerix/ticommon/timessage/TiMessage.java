/*
 * Builds and serializes one message: an id byte, then typed headers, then a closing zero byte. The
 * id's unsigned value decides request or response at construction. Cseq and Body are held apart
 * from the header list and written after it, Cseq first, while Event is tracked in _event and also
 * kept in the list. TiMessageParser fills messages through addHeader(TiHeader) and setBody, and
 * toBytes produces the layout that parser reads.
 */
package com.brilerix.ticommon.timessage;

import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.LinkedList;
import java.util.List;

public class TiMessage {

	protected static final String LR = "\r\n";
	private byte _id;
	private List<TiHeader> _headers;
	private TiBody _body;
	private TiMessageType _type;
	private TiHeader _cseq;
	private TiHeader _event;
	/**
	 * Set only through setLength; toBytes does not use it.
	 */
	private int _length;
	
	public TiMessage(byte id) {
		_id = id;
		if(isRequest()) {
			_type = TiMessageType.Request;
		}
		else {
			_type = TiMessageType.Response;
		}
		_headers = new LinkedList<TiHeader>();
	}
	
	public boolean isRequest() {
		// Unsigned ids 0xF0 to 0xFF are responses, e.g. 0xF1 (241); 0x02 is a request.
		if((_id & 0xFF) >= 0xF0) {
			return false;
		}
		else {
			return true;
		}
	}
	
	public byte getId() {
		return _id;
	}
	
	public TiMessageType getMessageType() {
		return _type;
	}
	
	public String getMessageName() {
		if(_type == TiMessageType.Request)
			return TiRequestMethod.get(_id);
		else
			return TiResponseCode.get(_id);
	}
	
	public void setCsquence(int cseq) {
		_cseq = new TiHeader(TiHeaderType.Cseq, cseq);
	}
	
	public TiHeader getCsquence() {
		return _cseq;
	}
	
	/**
	 * Each call appends another Event header to the list, while _event and getEvent follow only
	 * the newest.
	 */
	public void setEvent(int event) {
		_event = new TiHeader(TiHeaderType.Event, event);
		_headers.add(_event);
	}
	
	public int getEvent() {
		if(_event == null) return -1;
		return _event.getInt();
	}
	
	/**
	 * Cseq replaces the held sequence header instead of entering the list, so at most one is
	 * written; Event is both remembered and listed; a null header is ignored.
	 */
	public void addHeader(TiHeader header) {
		if(header != null) {
			if(header.getType() == TiHeaderType.Cseq) {
				_cseq = header;
			}
			else if(header.getType() == TiHeaderType.Event) {
				_event = header;
				_headers.add(header);
			}
			else {
				_headers.add(header);
			}
		}
	}
	
	/**
	 * Appends as given, without the Cseq and Event routing of addHeader(TiHeader).
	 */
	public void addHeaders(List<TiHeader> headers) {
		_headers.addAll(headers);
	}
	
	/**
	 * The byte goes to TiHeader's int constructor by widening, so it is stored as four bytes: 5
	 * becomes 00 00 00 05.
	 */
	public TiHeader addHeader(byte headerType, byte value) {
		TiHeader header = new TiHeader(headerType, value);
		_headers.add(header);
		return header;
	}
	
	/**
	 * Nests the whole encoded message as this header's value.
	 */
	public TiHeader addHeader(byte headerType, TiMessage msg) {
		return addHeader(headerType, msg.toBytes());
	}
	
	public TiHeader addHeader(byte headerType, byte[] value) {
		TiHeader header = new TiHeader(headerType, value);
		_headers.add(header);
		return header;
	}
	
	/**
	 * The object becomes the value through TiObjectConverter.getBytes.
	 */
	public TiHeader addHeader(Object obj, byte headerType) {

		TiHeader header = new TiHeader(headerType, TiObjectConverter.getBytes(obj));
		_headers.add(header);
		return header;
	}
	
	public TiHeader addHeader(byte headerType, int value) {
		TiHeader header = new TiHeader(headerType, value);
		_headers.add(header);
		return header;
	}
		
	public TiHeader addHeader(byte headerType, long value) {
		TiHeader header = new TiHeader(headerType, value);
		_headers.add(header);
		return header;
	}
	
	public TiHeader addHeader(byte headerType, String value) {
		TiHeader header = new TiHeader(headerType, value);
		_headers.add(header);
		return header;
	}
	
	public List<TiHeader> getHeaders() {
		return _headers;
	}
	
	/**
	 * Returns the first match in insertion order, or null; Cseq is not in the list, so it is never
	 * found here.
	 */
	public TiHeader getHeader(byte type) {
		for(TiHeader header : _headers) {
			if(header.getType() == type) {
				return header;
			}
		}
		return null;
	}
	
	public List<TiHeader> getHeaders(byte type) {
		List<TiHeader> result = new LinkedList<TiHeader>();
		for(TiHeader header : _headers) {
			if(header.getType() == type) {
				result.add(header);
			}
		}
		return result;
	}
	
	/**
	 * The default applies only when no header of that type exists; a present but too-short value
	 * gives -1 from TiHeader instead.
	 */
	public int getHeader(byte headerType, byte defaultValue) {
		TiHeader header = getHeader(headerType);
		if(header != null) {
			return header.getByte();
		}
		else {
			return defaultValue;
		}
	}
	
	public int getHeader(byte headerType, short defaultValue) {
		TiHeader header = getHeader(headerType);
		if(header != null) {
			return header.getShort();
		}
		else {
			return defaultValue;
		}
	}
	
	public int getHeader(byte headerType, int defaultValue) {
		TiHeader header = getHeader(headerType);
		if(header != null) {
			return header.getInt();
		}
		else {
			return defaultValue;
		}
	}
	
	public long getHeader(byte headerType, long defaultValue) {
		TiHeader header = getHeader(headerType);
		if(header != null) {
			return header.getLong();
		}
		else {
			return defaultValue;
		}
	}
	
	public String getHeader(byte headerType, String defaultValue) {
		TiHeader header = getHeader(headerType);
		if(header != null) {
			return header.getString();
		}
		else {
			return defaultValue;
		}
	}
	
	public byte[] getHeader(byte headerType, byte[] defaultValue) {
		TiHeader header = getHeader(headerType);
		if(header != null) {
			return header.getValue();
		}
		else {
			return defaultValue;
		}
	}
	
	public TiBody getBody() {
		return _body;
	}
	
	/**
	 * A null from msg.toBytes is ignored by setBody(byte[]), leaving the previous body in place.
	 */
	public void setBody(TiMessage msg) {
		setBody(msg.toBytes());
	}
	
	public void setBody(TiBody body) {
		_body = body;
	}
	
	public void setBody(byte[] body) {
		if(body != null ) {
			_body = new TiBody(body);
		}
	}
	
	public void setBody(String body) {
		if(body != null ) {
			_body = new TiBody(body);
		}
	}
	
	
	public byte[] toBytes() {
		
		// Sizes each part as TiHeader.toBytes will write it: value plus type and one length byte,
		// plus one more over 0x7F.
		int length = 0;
		for(TiHeader header : _headers) {
			length += (header.getValue().length + ((header.getValue().length > 0x7F) ? 3 : 2));
		}
		if(_cseq != null)
			length += (_cseq.getValue().length  + ((_cseq.getValue().length > 0x7F) ? 3 : 2));
		if(_body != null)
			length += (_body.getValue().length  + ((_body.getValue().length > 0x7F) ? 3 : 2));
		
		// Over the limit the method returns null before allocating.
		if(length > 0x7FFFFF)
			return null;
		
		// Two extra bytes for the id and the closing ENDPOINT. Example: one header with a 3-byte
		// value (5) and a 200-byte body (203) give length 208 and a 210-byte array.
		byte[] result = new byte[2+length];
		int pos = 1;
		result[0] = _id;
		byte[] bytes;
		for(TiHeader header : _headers) {
			bytes = header.toBytes();
			System.arraycopy(bytes, 0, result, pos, bytes.length);
			pos += bytes.length;
		}
		if(_cseq != null) {
			bytes = _cseq.toBytes();
			System.arraycopy(bytes, 0, result, pos, bytes.length);
			pos += bytes.length;
		}
		if(_body != null) {
			bytes = _body.toBytes();
			System.arraycopy(bytes, 0, result, pos, bytes.length);
			pos += bytes.length;
		}
		//Header End
		result[pos] = TiHeaderType.ENDPOINT;
		return result;
	}
	
	public void setLength(int length) {
		_length =  length;
	}	
	
	public int getLength() {
		return _length;
	}	
	
	/**
	 * Builds F:<From>-T:<To>-C:<CallId>-Q:<Cseq> from the hex of the first matching headers and
	 * the Cseq as an int; absent parts stay empty.
	 */
	public String getKey() {
		StringBuffer str = new StringBuffer();
		TiHeader header = null;
		str.append("F:");
		header = getHeader(TiHeaderType.From);
		if(header != null)
			str.append(header.getHexString());
		str.append("-T:");
		header = getHeader(TiHeaderType.To);
		if(header != null)
			str.append(header.getHexString());
		str.append("-C:");
		header = getHeader(TiHeaderType.CallId);
		if(header != null)
			str.append(header.getHexString());
		str.append("-Q:");
		if(_cseq != null)
			str.append(_cseq.getInt());
		return str.toString();
	}
	
	@Override
	public String toString() {
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("Ti");
		sb.append(getMessageType());
		sb.append(":");
		sb.append("\r\n");
		if(TiMessageType.Request.getValue() == _type.getValue()) {
			sb.append("Method: ");
			sb.append(TiRequestMethod.get(_id));
			sb.append("\r\n");
		}
		else {
			sb.append("ResponseCode : ");
			sb.append(TiResponseCode.get(_id));
			sb.append("\r\n");
		}
		
		for(TiHeader header : getHeaders()) {
			sb.append(header.toString());
		}
		if(_cseq != null)
			sb.append(_cseq.toString());
		if(_body != null)
			sb.append(_body.toString());
		
		return sb.toString();
	}
	
	
}
