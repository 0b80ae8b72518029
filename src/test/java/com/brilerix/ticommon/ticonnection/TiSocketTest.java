/*
 * Drives the TCP layer end to end over loopback. A shared TiSocketConnector, made once per class,
 * dials TiSocketListeners that each test opens on a free port, and each test disposes its listener
 * in finally so ports and threads do not carry over. Requests go out as transactions, and their
 * answers come back through TiTestSupport.Answer. Other tests cover reporting of queued packets on
 * close, idle timeout, raw stream mode, address blacklisting, RPC dispatch by event number, and a
 * TLS wrap edge case tested on TiDataPacket directly.
 */
package com.brilerix.ticommon.ticonnection;

import static com.brilerix.ticommon.TiTestSupport.WAIT_SECONDS;
import static com.brilerix.ticommon.TiTestSupport.echo;
import static com.brilerix.ticommon.TiTestSupport.freePort;
import static com.brilerix.ticommon.TiTestSupport.message;
import static com.brilerix.ticommon.TiTestSupport.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brilerix.ticommon.TiTestSupport;
import com.brilerix.ticommon.TiTestSupport.Answer;
import com.brilerix.ticommon.TiTestSupport.Connect;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tirpc.TiRPC;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.titransaction.TiTransactionReceived;
import com.brilerix.ticommon.tiutil.TiProcessEvent;
import com.brilerix.ticommon.tiutil.TiProcessInterface;
import com.brilerix.ticommon.tiutil.TiProcessMethod;
import com.brilerix.ticommon.tiutil.TiUtil;

import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TiSocketTest {
	private static TiSocketConnector _connector;

	@BeforeClass
	public static void start() {
		// Forces the library setup in TiTestSupport before the connector below is built.
		TiTestSupport.initialize();
		_connector = new TiSocketConnector(2, 64 * 1024, 60);
	}

	@AfterClass
	public static void stop() {
		_connector.dispose();
	}

	private static TiSocketListener listen(int port, int timeOut, TiEventSocketAccept event) {
		// The third argument is the idle timeout in seconds, as
		// idleConnectionIsClosedByTheListener shows by passing 1 and seeing a close after about a
		// second.
		TiSocketListener listener = new TiSocketListener(2, 64 * 1024, timeOut);
		listener.listen("127.0.0.1", port, 50, event);
		return listener;
	}

	private static TiConnection connect(int port) throws InterruptedException {
		Connect connect = new Connect();
		_connector.connect("127.0.0.1", port, 5, connect);
		// Fails the test if no connected callback arrives within WAIT_SECONDS.
		TiConnection conn = connect.take();
		assertNotNull(conn);
		return conn;
	}

	@Test(timeout = 30000)
	public void requestsOnOneConnectionGetTheirOwnResponses() throws Exception {
		int port = freePort();
		TiSocketListener listener = listen(port, 60, echo("echo:"));
		try {
			TiConnection conn = connect(port);
			Answer[] answers = new Answer[5];
			// All five requests are sent before any answer is awaited, so they are in flight
			// together; each Answer must still get "echo:m" plus its own index, which shows
			// responses are matched by transaction and not by arrival.
			for (int i = 0; i < answers.length; i++)
				answers[i] = send(conn.createTransaction(message("m" + i)));
			for (int i = 0; i < answers.length; i++)
				assertEquals("echo:m" + i, answers[i].take());

			// a method without a handler is never answered: the session timeout ends it
			long start = System.currentTimeMillis();
			// Notify has no slot in echo's table, so no response is ever sent.
			Answer unanswered = send(conn.createTransaction(new TiRequest(TiRequestMethod.Notify)));
			assertEquals(TiTestSupport.TIMEOUT, unanswered.take());
			// Allows 100 ms of slack below the 2000 ms session timeout.
			assertTrue(System.currentTimeMillis() - start >= TiTestSupport.SESSION_TIMEOUT * 1000 - 100);
			conn.close();
		} finally {
			listener.dispose();
		}
	}

	@Test(timeout = 30000)
	public void closeReportsEveryQueuedPacket() throws Exception {
		int port = freePort();
		TiSocketListener listener = listen(port, 60, echo(""));
		try {
			TiConnection conn = connect(port);
			int packets = 50;
			// every packet but the one the writer may hold at the close hears how it went
			final CountDownLatch reported = new CountDownLatch(packets - 1);
			final AtomicInteger failed = new AtomicInteger();
			// Each packet has both a success and a failure callback, and both count down, so the
			// latch counts reports of either kind.
			for (int i = 0; i < packets; i++)
				conn.sendBuffer(ByteBuffer.allocate(1024), reported::countDown, () -> {
					failed.incrementAndGet();
					reported.countDown();
				});
			// The close comes right after queueing, so most of the 50 packets are still waiting to
			// be written.
			conn.close();
			assertTrue(reported.await(WAIT_SECONDS, TimeUnit.SECONDS));
			// At least one packet reported failure, which shows the close reports pending packets
			// as failed instead of dropping them silently.
			assertTrue(failed.get() > 0);
		} finally {
			listener.dispose();
		}
	}

	@Test(timeout = 30000)
	public void disposedListenerFreesItsPort() throws Exception {
		int port = freePort();
		TiSocketListener listener = listen(port, 60, echo(""));
		connect(port).close();
		listener.dispose();
		// Binding is retried every 100 ms until the deadline, since the port may stay bound for a
		// short time after dispose.
		long deadline = System.currentTimeMillis() + WAIT_SECONDS * 1000;
		while (true) {
			// A new server socket on the same address and port succeeds only once the listener has
			// let go; try-with-resources closes it again at once.
			try (ServerSocket again = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
				return;
			} catch (BindException stillBound) {
				assertTrue("port still bound", System.currentTimeMillis() < deadline);
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void tlsWrapThatOverflowsLeavesNothingStaleToSend() throws Exception {
		SSLEngine engine = SSLContext.getDefault().createSSLEngine();
		engine.setUseClientMode(true);
		// A small plaintext packet with no callbacks, wrapped by a client-mode engine that has not
		// done a handshake yet.
		TiDataPacket packet = TiDataPacket.create(ByteBuffer.wrap(TiUtil.getBytes("data")), null, null, null);
		// far too small for the first handshake record
		packet.process(engine, ByteBuffer.allocate(16));
		// After the wrap overflows, Buffer must hold nothing left to send.
		assertEquals(0, packet.Buffer.remaining());
	}

	@Test(timeout = 30000)
	public void connectWhereNothingListensFails() throws Exception {
		Connect connect = new Connect();
		// The free port is closed again at once, so nothing listens and the connect is refused.
		_connector.connect("127.0.0.1", freePort(), 5, connect);
		assertTrue(connect.failed.await(WAIT_SECONDS, TimeUnit.SECONDS));
		// connected was never called alongside the failure.
		assertNull(connect.connections.poll());
	}

	@Test(timeout = 30000)
	public void idleConnectionIsClosedByTheListener() throws Exception {
		int port = freePort();
		// Idle timeout of one second, so a connection with no traffic is closed soon.
		TiSocketListener listener = listen(port, 1, echo(""));
		try {
			TiConnection conn = connect(port);
			final CountDownLatch disconnected = new CountDownLatch(1);
			long start = System.currentTimeMillis();
			// The event is set after connecting and no request is ever sent, so the connection
			// stays idle until the listener closes it.
			conn.setEvent(new TiTransactionReceived() {
				@Override
				public void transactionCreated(TiConnection conn, TiTransaction trans) {
				}

				@Override
				public void disconnected(TiConnection conn) {
					disconnected.countDown();
				}
			});
			assertTrue(disconnected.await(WAIT_SECONDS, TimeUnit.SECONDS));
			// At least about 900 ms must pass, which is the one-second timeout minus slack.
			assertTrue(System.currentTimeMillis() - start >= 900);
		} finally {
			listener.dispose();
		}
	}

	@Test(timeout = 30000)
	public void rawStreamBothWays() throws Exception {
		int port = freePort();
		TiSocketListener listener = new TiSocketListener(2, 64 * 1024, 60);
		// With TiStreamProcessManager, received buffers go unframed to a TiStreamEvent instead of
		// being parsed as messages.
		listener.setProcessManager(new TiStreamProcessManager());
		// Each accepted connection gets an event that replies "ack:" plus the bytes received.
		listener.listen("127.0.0.1", port, 50, conn -> conn.setEvent(new TiStreamEvent() {
			@Override
			public void received(TiConnection con, ByteBuffer buffer) {
				con.sendBuffer(ByteBuffer.wrap(TiUtil.getBytes("ack:" + TiUtil.toString(buffer))));
			}

			@Override
			public void disconnected(TiConnection tiConnection) {
			}
		}));
		// A separate connector with its own stream manager, since the shared _connector was built
		// without one.
		TiSocketConnector connector = new TiSocketConnector(new TiStreamProcessManager(), 2, 64 * 1024, 60);
		try {
			final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
			connector.connect("127.0.0.1", port, 5, new Connect() {
				@Override
				public void connected(TiConnection conn) {
					// The event is set before the send below, so the reply comes in after a
					// receiver is in place.
					conn.setEvent(new TiStreamEvent() {
						@Override
						public void received(TiConnection con, ByteBuffer buffer) {
							received.add(TiUtil.toString(buffer));
						}

						@Override
						public void disconnected(TiConnection tiConnection) {
						}
					});
					conn.sendBuffer(ByteBuffer.wrap(TiUtil.getBytes("raw bytes")));
				}
			});
			// Example: "raw bytes" sent by the client comes back as "ack:raw bytes".
			assertEquals("ack:raw bytes", received.poll(WAIT_SECONDS, TimeUnit.SECONDS));
		} finally {
			connector.dispose();
			listener.dispose();
		}
	}

	@Test(timeout = 30000)
	public void blackListedAddressIsRefused() throws Exception {
		int port = freePort();
		final LinkedBlockingQueue<InetAddress> accepted = new LinkedBlockingQueue<InetAddress>();
		TiSocketListener listener = listen(port, 60, conn -> accepted.add(conn.getRemoteAddress().getAddress()));
		try {
			InetAddress blocked = InetAddress.getByName("127.0.0.2");
			listener.addBlackList(blocked);
			try (Socket socket = new Socket()) {
				// Binding the client socket to the blocked address makes it the source address
				// seen by the listener.
				socket.bind(new InetSocketAddress(blocked, 0));
				socket.connect(new InetSocketAddress("127.0.0.1", port), 5000);
				socket.setSoTimeout(5000);
				// read returns -1: the listener closed the blocked connection without sending
				// data.
				assertEquals(-1, socket.getInputStream().read());
			}
			try (Socket socket = new Socket("127.0.0.1", port)) {
				assertEquals(InetAddress.getByName("127.0.0.1"), accepted.poll(WAIT_SECONDS, TimeUnit.SECONDS));
			}
			// Only that one connection was accepted; the blocked one never reached the event.
			assertTrue(accepted.isEmpty());
		} finally {
			listener.dispose();
		}
	}

	@Test(timeout = 30000)
	public void rpcByEventNumber() throws Exception {
		// Three slots for event numbers 0 to 2; only slot 1 has a handler.
		TiProcessInterface[] events = new TiProcessInterface[3];
		events[1] = (conn, trans) -> trans.sendResponse(TiResponseCode.OK, "event 1");
		TiProcessInterface[] methods = new TiProcessInterface[TiRequestMethod.RPC + 1];
		// TiProcessEvent dispatches an RPC request by its event number, with a default handler for
		// requests that carry none.
		methods[TiRequestMethod.RPC] = new TiProcessEvent(events,
				(conn, trans) -> trans.sendResponse(TiResponseCode.OK, "default"));
		int port = freePort();
		TiSocketListener listener = listen(port, 60, new TiProcessMethod(methods));
		try {
			TiConnection conn = connect(port);
			// Event number 1 reaches its own handler.
			assertEquals("event 1", send(conn.createTransaction(TiRPC.create(1))).take());
			// A plain RPC request without an event number goes to the default handler.
			assertEquals("default", send(conn.createTransaction(new TiRequest(TiRequestMethod.RPC))).take());
			// Event number 3 is outside the three-slot table, and as the assertion shows it is not
			// sent to the default handler; it is never answered and times out.
			assertEquals(TiTestSupport.TIMEOUT, send(conn.createTransaction(TiRPC.create(3))).take());
			conn.close();
		} finally {
			listener.dispose();
		}
	}
}
