/*
 * Checks TiUdpSocket at both ends: one instance listens with a method table, a client's connect
 * yields a TiConnection through the Connect callback, and transactions over it get their
 * responses. The second test has one client connection trigger a datagram send that is too big,
 * and checks that the failure is reported through the send's failure callback and that the server
 * still answers a second connection.
 */
package com.brilerix.ticommon.ticonnection;

import static com.brilerix.ticommon.TiTestSupport.WAIT_SECONDS;
import static com.brilerix.ticommon.TiTestSupport.echo;
import static com.brilerix.ticommon.TiTestSupport.message;
import static com.brilerix.ticommon.TiTestSupport.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brilerix.ticommon.TiTestSupport;
import com.brilerix.ticommon.TiTestSupport.Connect;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiProcessInterface;
import com.brilerix.ticommon.tiutil.TiProcessMethod;

import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TiUdpSocketTest {

	/**
	 * The UDP version of freePort: the OS picks the port, and it is released again before use.
	 */
	private static int freeUdpPort() throws Exception {
		try (DatagramSocket socket = new DatagramSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test(timeout = 30000)
	public void requestsGetResponses() throws Exception {
		// Forces the library setup before any socket is made.
		TiTestSupport.initialize();
		int port = freeUdpPort();
		TiUdpSocket server = new TiUdpSocket(2, 64 * 1024, 60);
		server.listen("127.0.0.1", port, echo("udp:"));
		TiUdpSocket client = new TiUdpSocket(2, 64 * 1024, 60);
		try {
			Connect connect = new Connect();
			client.connect("127.0.0.1", port, connect);
			// take waits up to WAIT_SECONDS for the connected callback and gives null otherwise.
			TiConnection conn = connect.take();
			assertNotNull(conn);
			// Two requests in turn over one connection, each answered with the "udp:" prefix.
			assertEquals("udp:one", send(conn.createTransaction(message("one"))).take());
			assertEquals("udp:two", send(conn.createTransaction(message("two"))).take());
		} finally {
			client.dispose();
			server.dispose();
		}
	}

	@Test(timeout = 30000)
	public void aFailedSendToOnePeerLeavesTheOthersServed() throws Exception {
		TiTestSupport.initialize();
		int port = freeUdpPort();
		final CountDownLatch failed = new CountDownLatch(1);
		TiProcessInterface[] processers = new TiProcessInterface[TiRequestMethod.Message + 1];
		// Every body is answered normally except "big", which triggers an oversized send and no
		// response.
		processers[TiRequestMethod.Message] = (conn, trans) -> {
			if ("big".equals(trans.getRequest().getBody().getString()))
				// over the 65507 bytes a datagram can hold, so the send fails
				conn.sendBuffer(ByteBuffer.allocate(70000), null, failed::countDown);
			else
				trans.sendResponse(TiResponseCode.OK, "udp:" + trans.getRequest().getBody().getString());
		};
		TiUdpSocket server = new TiUdpSocket(2, 64 * 1024, 60);
		server.listen("127.0.0.1", port, new TiProcessMethod(processers));
		TiUdpSocket client = new TiUdpSocket(2, 64 * 1024, 60);
		try {
			Connect first = new Connect();
			client.connect("127.0.0.1", port, first);
			// sendRequest without an event, since this request gets no response; only the failure
			// callback on the server side matters.
			first.take().createTransaction(message("big")).sendRequest();
			// The failure callback of the 70000-byte send must arrive.
			assertTrue(failed.await(WAIT_SECONDS, TimeUnit.SECONDS));

			Connect second = new Connect();
			// A second connection from the same client to the same server port.
			client.connect("127.0.0.1", port, second);
			// The server still answers after the failed send.
			assertEquals("udp:other", send(second.take().createTransaction(message("other"))).take());
		} finally {
			client.dispose();
			server.dispose();
		}
	}
}
