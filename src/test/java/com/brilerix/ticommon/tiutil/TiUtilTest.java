/*
 * Covers TiUtil's byte and text helpers, TiBase64 plain and MIME encoding, TiDateFormatter, the
 * number range that TiMobileNo accepts, and TiQpsControl rate limiting.
 */
package com.brilerix.ticommon.tiutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TiUtilTest {

	/**
	 * Wraps each piece's text in brackets so that empty pieces show up as [] and can be counted.
	 */
	private static String joined(List<byte[]> pieces) {
		StringBuilder sb = new StringBuilder();
		for (byte[] piece : pieces)
			sb.append('[').append(TiUtil.toString(piece)).append(']');
		return sb.toString();
	}

	@Test
	public void bytesAndText() {
		byte[] src = TiUtil.getBytes("a,,b,c,");
		byte[] comma = TiUtil.getBytes(",");
		// "a,,b,c," splits into a, an empty piece, b and c: the empty piece between two commas is
		// kept, but none is added after the trailing comma.
		assertEquals("[a][][b][c]", joined(TiUtil.byteArraySplit(src, comma)));
		// A limit of 3 stops after three pieces and leaves the rest, "b,c,", unsplit in the last
		// one.
		assertEquals("[a][][b,c,]", joined(TiUtil.byteArraySplit(src, comma, 3)));
		// Searching from index 3 skips the commas at indexes 1 and 2 and finds the one at 4.
		assertEquals(4, TiUtil.byteArrayIndexOf(src, comma, 3));
		assertEquals(-1, TiUtil.byteArrayIndexOf(src, TiUtil.getBytes("x")));

		assertEquals("bc", TiUtil.substring("a[bc]", "[", "]"));
		assertEquals("abc", TiUtil.substring("abc", null, null));

		// Fewer than four bytes for an int, or fewer than eight for a long, gives -1.
		assertEquals(-1, TiUtil.getInt(new byte[3]));
		// The bytes are read big-endian: 1 * 256 + 2 = 258.
		assertEquals(258, TiUtil.getInt(new byte[] { 0, 0, 1, 2 }));
		assertEquals(-1, TiUtil.getLong(new byte[4]));
		assertEquals(1L << 40, TiUtil.getLong(TiUtil.getBytes(1L << 40)));
		assertEquals(12, TiUtil.parseInt("12", 3));
		// Text that cannot be parsed, or null, returns the given default.
		assertEquals(3, TiUtil.parseInt("1x", 3));
		assertEquals(3L, TiUtil.parseLong(null, 3L));
		assertEquals(-5L, TiUtil.parseLong("-5", 3L));
	}

	@Test
	public void base64DatesAndMobileNumbers() {
		assertEquals("aGk=", TiBase64.encode(TiUtil.getBytes("hi")));
		assertEquals("hi", TiUtil.toString(TiBase64.decode("aGk=")));
		byte[] long100 = new byte[100];
		long100[99] = 9;
		String mime = TiBase64.mimeEncode(long100);
		// Base64 of 100 bytes is 136 characters, so MIME encoding breaks it into lines separated
		// by CRLF.
		assertTrue(mime.contains("\r\n"));
		assertArrayEquals(long100, TiBase64.mimeDecode(mime));

		String pattern = "yyyy-MM-dd HH:mm";
		assertEquals("2024-01-05 13:45",
				TiDateFormatter.format(TiDateFormatter.getDate("2024-01-05 13:45", pattern).getTime(), pattern));
		assertNull(TiDateFormatter.getDate("not a date", pattern));

		// Valid numbers run from 13000000000 to 18999999999 inclusive, as the checks on both sides
		// of each bound show.
		assertTrue(TiMobileNo.isVaild(13000000000L));
		assertTrue(TiMobileNo.isVaild(18999999999L));
		assertFalse(TiMobileNo.isVaild(12999999999L));
		assertFalse(TiMobileNo.isVaild(19000000000L));
	}

	@Test(timeout = 10000)
	public void qpsControlPassesLimitCallsPerPeriod() throws InterruptedException {
		// Allows 2 passes per 200 ms period; the third and fourth calls in the same period fail.
		TiQpsControl qps = new TiQpsControl(2, 200, TimeUnit.MILLISECONDS);
		assertTrue(qps.isPass());
		assertTrue(qps.isPass());
		assertFalse(qps.isPass());
		assertFalse(qps.isPass());
		// Sleeping 300 ms crosses into a new period, so two calls pass again.
		Thread.sleep(300);
		assertTrue(qps.isPass());
		assertTrue(qps.isPass());
		assertFalse(qps.isPass());
	}
}
