package com.brilerix.ticommon.ticonnection;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

/**
 * 
 * TiDataPacket数据包类
 * 
 */

public class TiDataPacket {

	ByteBuffer sourceBuffer;
	ByteBuffer Buffer;

	Runnable SendSuccess;
	Runnable SendFailed;

	String Log;

	/**
	 * 调用构造函数TiDataPacket
	 * 
	 * 
	 * * @return TiDataPacket
	 */
	public static TiDataPacket create(ByteBuffer buffer,
			Runnable sendSuccess, Runnable sendFailed
			, String log) {
		return new TiDataPacket(buffer, sendSuccess, sendFailed, log);
	}

	/**
	 * 数据包类TiDataPacket()构造函数
	 * 
	 * @param buffer
	 *            数据包缓冲区
	 * @param sendSuccess
	 *            成功执行的方法
	 * @param sendFailed
	 *            失败执行的方法
	 * 
	 */
	private TiDataPacket(ByteBuffer buffer, Runnable sendSuccess,
			Runnable sendFailed
			, String log) {
		Buffer = buffer;
		SendSuccess = sendSuccess;
		SendFailed = sendFailed;
		Log = log;
	}

	/**
	 * 判断缓存区数据Buffer是否传输完成
	 * 
	 * 
	 * * @return boolean
	 */
	public boolean isFinished() {
		if(sourceBuffer==null)
		{
			// A plain packet is finished when its buffer is drained; a TLS packet also needs all
			// source bytes consumed by wrap.
			return !Buffer.hasRemaining();
		}
			
		if(Buffer.hasRemaining()==false && sourceBuffer.hasRemaining()==false)
		{
			return true;
		}
		return false;
	}

	/**
	 * 判断缓存区数据Buffer是否为空
	 * 
	 * 
	 * * @return boolean
	 */
	public boolean isEmpty() {
		if (Buffer == null && sourceBuffer == null) {
			return true;
		}

		return false;
	}

	/**
	 * 清除管理区数据
	 * 
	 * 
	 */
	public void clear() {
		Buffer = null;
		sourceBuffer = null;
	}

	public void process(SSLEngine engine, ByteBuffer sendBuffer)
			throws SSLException {
		if (sourceBuffer == null) {
			// On the first call the plain data moves to sourceBuffer and Buffer becomes the shared
			// send buffer, limited to its current position.
			sourceBuffer = Buffer;
			Buffer = sendBuffer;
			Buffer.limit(Buffer.position());
		}

		int unsent = Buffer.remaining();
		// Unsent bytes are moved to the start of the array; for example, position 10 and limit 25
		// move 15 bytes to index 0, and wrap appends after them.
		if (Buffer.position() > 0 && Buffer.hasRemaining()) {
			System.arraycopy(Buffer.array(), Buffer.position(), Buffer.array(),
					0, unsent);
		}

		Buffer.position(unsent);
		Buffer.limit(Buffer.capacity());
		// Every status flips the buffer for writing, so only the kept unsent bytes and what wrap
		// added go out; on BUFFER_OVERFLOW the rest is wrapped once those are sent.
		engine.wrap(sourceBuffer, Buffer);
		Buffer.flip();
	}
}
