/*
 * Runs the TLS listener and connector over loopback with a key store loaded from the classpath
 * resource /server.p12, whose certificate is both the server's identity and the connector's trust
 * anchor. The first test checks that accept and connect events fire only after a completed
 * handshake, that requests get echo responses, and that a connector trusting only the JDK defaults
 * fails to connect. The second pins both ends to TLSv1.3 and checks that requests sent right after
 * the handshake are answered.
 */
package com.brilerix.ticommon.ticonnection.ssl;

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
import com.brilerix.ticommon.TiTestSupport.Connect;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.tiutil.TiProcessMethod;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

public class TiTLSSocketTest {
	/**
	 * Used both to open the key store and as the key password.
	 */
	private static final char[] PASSWORD = "changeit".toCharArray();

	private static KeyStore keyStore() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		// The key store is read from the classpath as a PKCS12 file.
		try (InputStream in = TiTLSSocketTest.class.getResourceAsStream("/server.p12")) {
			store.load(in, PASSWORD);
		}
		return store;
	}

	private static KeyManager[] keyManagers() throws Exception {
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The key is unlocked with the same password as the store.
		keys.init(keyStore(), PASSWORD);
		return keys.getKeyManagers();
	}

	private static TrustManager[] trust(KeyStore store) throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// TrustManagerFactory.init with a null store uses the JDK's default trust store.
		factory.init(store);
		return factory.getTrustManagers();
	}

	@Test(timeout = 60000)
	public void eventsFireAfterTheHandshakeAndRequestsGetResponses() throws Exception {
		TiTestSupport.initialize();
		int port = freePort();
		final LinkedBlockingQueue<TiConnection> accepted = new LinkedBlockingQueue<TiConnection>();
		final TiProcessMethod method = echo("tls:");
		TiTLSSocketListener listener = new TiTLSSocketListener(keyManagers(), 2, 64 * 1024, 60);
		// Each accepted connection is recorded and then handed to the echo table, so it both shows
		// up in the queue and answers requests.
		listener.setEvent(conn -> {
			accepted.add(conn);
			method.accept(conn);
		});
		// listen takes no event here, because the event was set just above.
		listener.listen("127.0.0.1", port, 50);
		TiTLSSocketConnector connector = new TiTLSSocketConnector(trust(keyStore()), 2, 64 * 1024, 60);
		// the JDK's default trust store does not hold the test's self-signed certificate
		TiTLSSocketConnector distrusting = new TiTLSSocketConnector(trust(null), 2, 64 * 1024, 60);
		// This server socket accepts TCP but never speaks TLS, so a handshake with it never
		// completes.
		try (ServerSocket silent = new ServerSocket(0)) {
			// plain TCP without a handshake: no accept event on the listener, no connect event
			// against a server that never answers
			Connect toSilent = new Connect();
			connector.connect("127.0.0.1", silent.getLocalPort(), 5, toSilent);
			// A plain socket connects to the listener and sends nothing, so no handshake takes
			// place and no accept event may fire within 500 ms.
			try (Socket plain = new Socket("127.0.0.1", port)) {
				assertNull(accepted.poll(500, TimeUnit.MILLISECONDS));
			}
			// By now the connector's attempt against the silent server has not reported a
			// connection either.
			assertNull(toSilent.connections.poll(100, TimeUnit.MILLISECONDS));

			Connect connect = new Connect();
			connector.connect("127.0.0.1", port, 5, connect);
			TiConnection conn = connect.take();
			assertNotNull(conn);
			// The server-side accept event fires for this handshake as well.
			assertNotNull(accepted.poll(WAIT_SECONDS, TimeUnit.SECONDS));
			assertEquals("tls:secret", send(conn.createTransaction(message("secret"))).take());
			assertEquals("tls:again", send(conn.createTransaction(message("again"))).take());

			Connect refused = new Connect();
			// The server certificate is not in the default trust store, so the handshake fails and
			// connectFailed fires.
			distrusting.connect("127.0.0.1", port, 5, refused);
			assertTrue(refused.failed.await(WAIT_SECONDS, TimeUnit.SECONDS));
			// connected was never called alongside the failure.
			assertNull(refused.connections.poll());
		} finally {
			distrusting.dispose();
			connector.dispose();
			listener.dispose();
		}
	}

	@Test(timeout = 60000)
	public void tls13ResponsesAfterTheSessionTicketArrive() throws Exception {
		TiTestSupport.initialize();
		int port = freePort();
		// a TLSv1.3 server sends a session ticket after the handshake, a record without plaintext
		TiTLSSocketListener listener = new TiTLSSocketListener("TLSv1.3", keyManagers(), 2, 64 * 1024, 60);
		listener.setEvent(echo("tls13:"));
		listener.listen("127.0.0.1", port, 50);
		// The connector is pinned to TLSv1.3 too, so the server sends the session ticket described
		// above.
		TiTLSSocketConnector connector = new TiTLSSocketConnector("TLSv1.3", trust(keyStore()), 2, 64 * 1024, 60);
		try {
			Connect connect = new Connect();
			connector.connect("127.0.0.1", port, 5, connect);
			TiConnection conn = connect.take();
			assertNotNull(conn);
			// sent while the server may still be sending its ticket, before its accept event
			assertEquals("tls13:one", send(conn.createTransaction(message("one"))).take());
			// A second request after the ticket has surely arrived is also answered.
			assertEquals("tls13:two", send(conn.createTransaction(message("two"))).take());
		} finally {
			connector.dispose();
			listener.dispose();
		}
	}
}
