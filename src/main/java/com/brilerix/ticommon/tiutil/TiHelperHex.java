package com.brilerix.ticommon.tiutil;

/**
 * Hex text of byte arrays: two lower-case digits per byte, no separators, e.g. {0x0A, 0xFF} gives
 * "0aff".
 */
public class TiHelperHex {
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	public static String getHexString(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask drops the sign bits that the shift copies in for bytes of 0x80 and above.
			// For example, (byte) 0xFF >> 4 is -1, and -1 & 0x0F is 15.
			chars[i * 2] = DIGITS[(bytes[i] >> 4) & 0x0F];
			chars[i * 2 + 1] = DIGITS[bytes[i] & 0x0F];
		}
		return new String(chars);
	}
}
