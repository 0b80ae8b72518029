/*
 * Thin static wrappers over java.util.Base64 basic and MIME codecs; encoders turn the output bytes
 * into a String through TiUtil.toString, and malformed decode input throws
 * IllegalArgumentException.
 */
package com.brilerix.ticommon.tiutil;

import java.util.Base64;

public class TiBase64 {
	public static byte[] decode(String src){
		return Base64.getDecoder().decode(src);
	}
	
	public static byte[] mimeDecode(String src){
		return Base64.getMimeDecoder().decode(src);
	}

	public static String encode(byte[] src){
		return TiUtil.toString(Base64.getEncoder().encode(src));
	}
	
	public static String mimeEncode(byte[] src){
		return TiUtil.toString(Base64.getMimeEncoder().encode(src));
	}
}
