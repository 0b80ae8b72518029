/*
 * Turns raw bytes into TiMessage objects one byte at a time, keeping its place in fields so a
 * message may be split across any number of read calls. Each message is an id byte, then headers
 * of type, length (one byte, or two when the first has its high bit set) and value, ended by a
 * zero type byte; Body values go to setBody, others to addHeader. Finished messages collect in
 * _result until read hands them over. The static parse runs the same steps on local variables for
 * one message, without the size limit.
 */
package com.brilerix.ticommon.timessage;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class TiMessageParser {

	private List<TiMessage> _result;
	private TiMessage _message;
	
	private byte[] _headerValue;	
	
	private TiHeader _header;
	/**
	 * Null means the length byte is still to come, negative means the first of two length bytes
	 * was read, and zero or more counts value bytes still to copy.
	 */
	private Integer _headerRemain = null;
	private int _messageLength;

	// Same upper bound that TiMessage.toBytes() applies to the encoded headers of a message.
	private static final int MAX_MESSAGE_LENGTH = 0x7FFFFF;

	private TiMessageParser() {
		_result = new LinkedList<TiMessage>();
		_message = null;
	}
	
	public static TiMessageParser create() {
		return new TiMessageParser();
	}

	private int _copyLength;
	
	/**
	 * Parses array indices 0 up to limit - 1, whatever the buffer's position or array offset.
	 */
	public List<TiMessage> read(ByteBuffer buffer) throws TiMessageParseException {
		return read(buffer.array(), buffer.limit());
	}
	
	public List<TiMessage> read(byte[] bytes) throws TiMessageParseException {
		return read(bytes, bytes.length); 
	}
	
	/**
	 * Returns only the first finished message; any others from the same bytes are handed over and
	 * dropped.
	 */
	public TiMessage readToTiMessage(byte[] bytes) throws TiMessageParseException {
		List<TiMessage> messages = read(bytes, bytes.length);
		if(messages != null && messages.size() > 0) return messages.get(0);
		return null;
	}
	
	public List<TiMessage> read(byte[] buffer, int bufferLimitLength) throws TiMessageParseException {
		int pos = -1;
		// Turned into the last index; pos starts one before the first byte because the loop
		// advances it before each step.
		bufferLimitLength--;
		while(true) {
			if(bufferLimitLength > pos) {
				pos++;
			}
			else break;
			if(_message == null) {
				if((buffer[pos] & 0xFF) >= 0xF0) {
					_message = new TiResponse(buffer[pos]);
				}
				else {
					_message = new TiRequest(buffer[pos]);
				}
				_header = null;
				_messageLength = 0;
			}
			else {
				if(_header == null) {
					_header = new TiHeader(buffer[pos]);
					_headerRemain = null;
					if(_header.getType() == TiHeaderType.ENDPOINT) {
						//Message End Finished.
						_result.add(_message);
						_message = null;
					}
				}
				else {
					if(_headerRemain == null) {
						// The cast keeps the sign: 0x00 to 0x7F are final one-byte lengths, 0x80
						// and up mean a second byte follows.
						_headerRemain = (int) buffer[pos];
						if(_headerRemain >= 0) {
							//Value(byte[Length])
							reserveHeader(_headerRemain);
							_headerValue = new byte[_headerRemain];
						}
						else {
							//High bit set: two-byte length, the low byte follows
						}
					}
					else {
						if(_headerRemain < 0) {
							// Keeps the 7 low bits of the first byte and appends the second: 0x81,
							// 0x2C gives 1 << 8 | 44 = 300.
							_headerRemain = (_headerRemain.byteValue() & 0x7F);
							_headerRemain = (_headerRemain << 8) | (buffer[pos] & 0xFF);
							reserveHeader(_headerRemain);
							_headerValue = new byte[_headerRemain];
						}
						else if(_headerRemain >= 0) {
							// Copies what is needed or what the buffer still holds: 10 needed with
							// 4 left copies 4 and leaves 6 for the next read.
							_copyLength = bufferLimitLength - pos + 1;
							if(_headerRemain < _copyLength) {
								_copyLength = _headerRemain;
							}
							System.arraycopy(buffer, pos, _headerValue, _headerValue.length - _headerRemain, _copyLength);
							_headerRemain = _headerRemain - _copyLength;
							// Minus one because the loop adds one before the next byte. A
							// zero-length value copies nothing and steps back, so it completes on
							// the next byte, which is then read again as the next header type.
							pos = pos + _copyLength - 1;
							if(_headerRemain == 0) {
								if(_header.getType() != TiHeaderType.Body) {
									//Complete ReadValue.
									_header.setValue(_headerValue);
									_message.addHeader(_header);
									//Header End.
									_header = null;
								}
								else {
									//Body
									_message.setBody(new TiBody(_headerValue));
									_header = null;
								}
							}
						}						
					}
				}
			}
			
		} 
		// With nothing finished the internal empty list itself is returned; otherwise the filled
		// list goes out and a fresh one takes its place.
		List<TiMessage> result = _result;
		if(_result.size() > 0) {
			result = _result;
			_result = new LinkedList<TiMessage>();
		}
		return result;
	}

	private void reserveHeader(int valueLength) throws TiMessageParseException {
		_messageLength += valueLength + (valueLength > 0x7F ? 3 : 2);
		if(_messageLength > MAX_MESSAGE_LENGTH) {
			// Drops the partial message before throwing, so the next read starts on a fresh message;
			// messages finished earlier in this read stay in _result and come with the next read.
			_message = null;
			_messageLength = 0;
			throw new TiMessageParseException();
		}
	}
	
	
	
	// ==================================================
	// Static Parse
	// ==================================================
	
	public static TiMessage parse(byte[] bytes) {
		return parse(bytes, bytes.length);
	}

	/**
	 * Returns at the first end byte, ignoring any bytes after it; if the buffer runs out first it
	 * returns the unfinished message, or null for an empty buffer.
	 */
	public static TiMessage parse(byte[] buffer, int bufferLimitLength) {

		TiMessage message = null;
		TiHeader header = null;
		Integer headerRemain = null;
		byte[] headerValue = null;
		
		int pos = -1;
		bufferLimitLength--;
		
		while (true) {
			if (bufferLimitLength > pos)
				pos++;
			else
				break;
			if (message == null) {
				if ((buffer[pos] & 0xFF) >= 0xF0) {
					message = new TiResponse(buffer[pos]);
				} else {
					message = new TiRequest(buffer[pos]);
				}
				header = null;
			} 
			else {
				if (header == null) {
					header = new TiHeader(buffer[pos]);
					headerRemain = null;
					if (header.getType() == TiHeaderType.ENDPOINT) {
						// Message End Finished.
						return message;
					}
				} 
				else {
					if (headerRemain == null) {
						headerRemain = (int) buffer[pos];
						if (headerRemain >= 0) {
							// Value(byte[Length])
							headerValue = new byte[headerRemain];
						} else {
							// High bit set: two-byte length, the low byte follows
						}
					} else {
						if (headerRemain < 0) {
							headerRemain = (headerRemain.byteValue() & 0x7F);
							headerRemain = (headerRemain << 8) | (buffer[pos] & 0xFF);
							headerValue = new byte[headerRemain];
						} 
						else if (headerRemain >= 0) {
							int copyLength = bufferLimitLength - pos + 1;
							if (headerRemain < copyLength) {
								copyLength = headerRemain;
							}
							System.arraycopy(buffer, pos, headerValue, headerValue.length - headerRemain, copyLength);
							headerRemain = headerRemain - copyLength;
							pos = pos + copyLength - 1;
							if (headerRemain == 0) {
								if (header.getType() != TiHeaderType.Body) {
									// Complete ReadValue.
									header.setValue(headerValue);
									message.addHeader(header);
									// Header End.
									header = null;
								} 
								else {
									// Body
									message.setBody(new TiBody(headerValue));
									header = null;
								}
							}
						}
					}
				}
			}
		}
		return message;
	}
	
	// ==================================================
	
	public void clear() {
		_result = new LinkedList<TiMessage>();
		_message = null;
		_messageLength = 0;
	}

	
}
