/*
 * Static helpers for converting strings to and from bytes, defaulting to UTF-8 and falling back to
 * the platform charset when an encoding name is unsupported, for big-endian long and int byte
 * forms, for searching and splitting byte arrays, and for number parsing with defaults.
 */
package com.brilerix.ticommon.tiutil;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @description 字符串, 字节数组操作
 */
public class TiUtil {
	public final static String CHARSETSTRING = "UTF-8";
	public static String toString(byte[] bytes){
		try {
			return new String(bytes,CHARSETSTRING);
		}catch(UnsupportedEncodingException e){
			return new String(bytes);
		}
	}
	public static String toString(byte[] bytes, String charset){
		if(charset == null){
			return new String(bytes);
		}
		try {
			return new String(bytes,charset);
		}catch(UnsupportedEncodingException e){
			return new String(bytes);
		}
	}
	public static String toString(byte[] bytes,int offset, int length){
		try {
			return new String(bytes,offset, length, CHARSETSTRING);
		}catch(UnsupportedEncodingException e){
			return new String(bytes);
		}
	}
	public static String toString(ByteBuffer bf) {
		if(bf.hasRemaining()){
			try {
				// Decodes from position to limit out of the backing array without moving the
				// position, so the buffer must be array-backed.
				return new String(bf.array(),bf.position(),bf.remaining(), CHARSETSTRING);
			}catch(UnsupportedEncodingException e){
				return new String(bf.array(),bf.position(),bf.remaining());
			}
		}else{
			return "";
		}
	}
	public static byte[] getBytes(String str){
		try {
			return str.getBytes(CHARSETSTRING);
		}catch(UnsupportedEncodingException e){
			return str.getBytes();
		}
	}
	public static byte[] getBytes(String str,String charset){
		if(charset == null){
			return str.getBytes();
		}
		try {
			return str.getBytes(charset);
		}catch(UnsupportedEncodingException e){
			return str.getBytes();
		}
	}
	/**
	 * Eight bytes, most significant first, which getLong reads back.
	 */
	public static byte[] getBytes(long longValue){
		ByteBuffer bf = ByteBuffer.allocate(8);
		bf.putLong(longValue);
		return bf.array();
	}
	public static long getLong(byte[] key){
		// Any length other than 8 gives -1 rather than throwing.
		if(key.length != 8){
			return -1;
		}
		ByteBuffer bf = ByteBuffer.wrap(key);
		return bf.getLong();
	}
	
	public static int getInt(byte[] key){
		if(key.length != 4){
			return -1;
		}
		ByteBuffer bf = ByteBuffer.wrap(key);
		return bf.getInt();
	}
	public static String substring(String src, String start, String end) {
		int startIndex = 0;
		if(start != null){
			// The start index is one past where start is found, or 0 when it is absent; e.g. src
			// "a[b]c" with "[" and "]" gives 2 and lastIndexOf 3, so "b". When end is missing or
			// lies before that index, src is returned whole.
			startIndex = src.indexOf(start) + 1;
		}
		if(startIndex >=0){
			int endIndex;
			if(end != null){
				endIndex = src.lastIndexOf(end);
			}else{
				endIndex = src.length();
			}
			if(endIndex >= startIndex){
				return src.substring(startIndex, endIndex);
			}
			
		}
		return src;
	}
	public static byte[] getBytes(byte[] data, int offset) {
		return getBytes(data,offset,data.length - offset);
	}
	public static byte[] getBytes(byte[] data, int offset, int length) {
		byte[] bytes = new byte[length];
		System.arraycopy(data, offset, bytes, 0, bytes.length);
		return bytes;
	}
	/**
	 * @param bytes
	 * @param c
	 * @return
	 */
	public static int byteArrayIndexOf(byte[] bytes, byte[] c) {
		return byteArrayIndexOf(bytes,c,0);
	}
	/**
	 * @param bytes
	 * @param c
	 * @param offset
	 * @return
	 */
	public static int byteArrayIndexOf(byte[] bytes, byte[] c, int offset) {
		if(c == null){
			return -1;
		}
		if(c.length == 0){
			return -1;
		}
		if(bytes.length < c.length){
			return -1;
		}
		int pos = -1;
		// Last position where c still fits; e.g. bytes of length 5 and c of length 2 give 4, so i
		// runs up to 3.
		int length = bytes.length - c.length + 1;
		for(int i=offset;i<length;i++){
			if(bytes[i] == c[0]){
				int j=1;
				for(;j<c.length;j++){
					if(bytes[i+j] != c[j]){//匹配失败，继续主循环
						break;
					}
				}
				if(j == c.length){
					pos = i;
					break;
				}
			}
		}
		return pos;
	}
	public static List<byte[]> byteArraySplit(byte[] src, byte[] split) {
		return byteArraySplit(src,split,Integer.MAX_VALUE);
	}
	public static List<byte[]> byteArraySplit(byte[] src, byte[] split, int maxsize) {
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		if(split == null || split.length == 0){
			list.add(src);
			return list;
		}
		int offset = 0;
		for (int i = 0; i < maxsize ; i++) {
			// Searching stops once maxsize-1 pieces exist so the remainder becomes the last piece;
			// e.g. "a,b,c" split on "," with maxsize 2 gives "a" and "b,c".
			if(list.size() == maxsize - 1){
				break;
			}
			int pos = byteArrayIndexOf(src, split, offset);
			if(pos < 0){
				break;
			}
			list.add(TiUtil.getBytes(src, offset, pos-offset));
			offset = pos + split.length;
		}
		// A trailing separator adds no empty final piece, but a leading one yields an empty first
		// piece.
		if(src.length > offset){
			list.add(TiUtil.getBytes(src, offset, src.length - offset));
		}
		return list;
	}
	public static boolean byteArrayStartWith(byte[] bytes, byte[] c) {
		// bytes must be at least as long as c, since each index of c is read from bytes.
		boolean result = false;
		int j=0;
		for(;j<c.length;j++){
			if(bytes[j] != c[j]){//匹配失败
				break;
			}
		}
		if(j == c.length){
			result = true;
		}
		return result;
	}
	public static InetAddress getInetAddress(String string) {
		try {			
			return InetAddress.getByName(string);
		} catch (UnknownHostException e) {
			return null;
		}
	}
	/**
	 * Returns defaultValue for null or unparsable input.
	 */
	public static int parseInt(String intStr, int defaultValue) {
		if(intStr != null){
			try{
				defaultValue = Integer.parseInt(intStr);
			}catch(NumberFormatException exc){
				
			}
		}
		return defaultValue;
	}
	public static long parseLong(String intStr, long defaultValue) {
		if(intStr != null){
			try{
				defaultValue = Long.parseLong(intStr);
			}catch(NumberFormatException exc){
				
			}
		}
		return defaultValue;
	}
}
