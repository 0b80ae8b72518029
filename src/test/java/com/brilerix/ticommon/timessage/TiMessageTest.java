/*
 * Round-trips a TiRequest through its byte encoding and TiMessageParser, using both the stateful
 * parser fed in two pieces and the static parse. Other tests check that too large an input throws
 * while the parser stays usable, that a value longer than 0x7FFF bytes is refused when encoding,
 * and that method and response codes have names, with unknown codes named by their hex value.
 */
package com.brilerix.ticommon.timessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TiMessageTest {

	private static TiRequest sample() {
		TiRequest req = new TiRequest(TiRequestMethod.Message);
		// Headers of string, int and long type, so each value encoding is checked.
		req.addHeader(TiHeaderType.From, "alice");
		req.addHeader(TiHeaderType.To, 42);
		req.addHeader(TiHeaderType.Time, 1234567890123L);
		// A 300-character value makes the header long enough for the split at byte 40 to fall
		// inside it.
		char[] longValue = new char[300];
		Arrays.fill(longValue, 'x');
		req.addHeader(TiHeaderType.Description, new String(longValue));
		// The sequence number becomes part of the key.
		req.setCsquence(7);
		req.setBody("hello body");
		return req;
	}

	private static void assertSame(TiRequest expected, TiMessage actual) {
		assertTrue(actual.isRequest());
		assertEquals(TiRequestMethod.Message, actual.getId());
		assertEquals("alice", actual.getHeader(TiHeaderType.From).getString());
		assertEquals(42, actual.getHeader(TiHeaderType.To).getInt());
		assertEquals(1234567890123L, actual.getHeader(TiHeaderType.Time).getLong());
		assertEquals(300, actual.getHeader(TiHeaderType.Description).getValue().length);
		assertEquals(7, actual.getCsquence().getInt());
		assertEquals("hello body", actual.getBody().getString());
		// The parsed message must produce the same key as the original.
		assertEquals(expected.getKey(), actual.getKey());
	}

	@Test
	public void roundTripThroughStatefulAndStaticParser() throws Exception {
		TiRequest req = sample();
		byte[] bytes = req.toBytes();
		// The key joins From as the hex of "alice", To as the 4-byte int 42 written 0000002a, an
		// empty C, and the sequence 7.
		assertEquals("F:616c696365-T:0000002a-C:-Q:7", req.getKey());

		// split inside the Description header's value
		int split = 40;
		TiMessageParser parser = TiMessageParser.create();
		// An incomplete message gives an empty list, and the parser keeps the bytes for the next
		// read.
		assertTrue(parser.read(Arrays.copyOfRange(bytes, 0, split)).isEmpty());
		List<TiMessage> messages = parser.read(Arrays.copyOfRange(bytes, split, bytes.length));
		assertEquals(1, messages.size());
		assertSame(req, messages.get(0));

		assertSame(req, TiMessageParser.parse(bytes));
		// Encoding the parsed message again gives exactly the original bytes.
		assertArrayEquals(bytes, ((TiRequest) TiMessageParser.parse(bytes)).toBytes());
	}

	@Test
	public void oversizedInputThrowsThenParserRecovers() throws Exception {
		// Computes enough Key headers of 3 + 0x7FFF bytes each to go past 0x7FFFFF: 0x7FFFFF /
		// 32770 = 255, plus 1 gives 256 headers, for 1 + 256 * 32770 = 8389121 bytes in all.
		int headers = 0x7FFFFF / (0x7FFF + 3) + 1;
		byte[] big = new byte[1 + headers * (3 + 0x7FFF)];
		big[0] = TiRequestMethod.Data;
		for (int i = 0; i < headers; i++) {
			int pos = 1 + i * (3 + 0x7FFF);
			big[pos] = TiHeaderType.Key;
			big[pos + 1] = (byte) 0xFF;
			big[pos + 2] = (byte) 0xFF;
		}
		TiMessageParser parser = TiMessageParser.create();
		try {
			// The whole input must be rejected with TiMessageParseException.
			parser.read(big);
			fail("no TiMessageParseException");
		} catch (TiMessageParseException expected) {
		}
		// The same parser then reads a normal message as exactly one message, so the failed input
		// left nothing behind to corrupt it.
		List<TiMessage> messages = parser.read(sample().toBytes());
		assertEquals(1, messages.size());
		assertSame(sample(), messages.get(0));
	}

	@Test
	public void valuesTooLongForTheLengthFieldAreRefused() throws Exception {
		TiRequest req = new TiRequest(TiRequestMethod.Data);
		// A value of exactly 0x7FFF bytes encodes and parses back at full length.
		req.addHeader(TiHeaderType.Key, new byte[0x7FFF]);
		assertEquals(0x7FFF, TiMessageParser.parse(req.toBytes()).getHeader(TiHeaderType.Key).getValue().length);
		// One byte more, 0x8000, makes toBytes throw IllegalArgumentException.
		req.setBody(new byte[0x8000]);
		try {
			req.toBytes();
			fail("no IllegalArgumentException");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void codeNames() {
		assertEquals("Message", TiRequestMethod.get(TiRequestMethod.Message));
		// An unknown code is named "UNKNOWN" followed by the byte in lower-case hex, for example
		// 0x55 gives UNKNOWN55 and 0xF5 gives UNKNOWNf5.
		assertEquals("UNKNOWN55", TiRequestMethod.get((byte) 0x55));
		assertEquals("OK", TiResponseCode.get(TiResponseCode.OK));
		assertEquals("UNKNOWNf5", TiResponseCode.get((byte) 0xF5));
	}
}
