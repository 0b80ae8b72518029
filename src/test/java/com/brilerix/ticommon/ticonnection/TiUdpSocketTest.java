package com.brilerix.ticommon.ticonnection;

import static com.brilerix.ticommon.TiTestSupport.echo;
import static com.brilerix.ticommon.TiTestSupport.message;
import static com.brilerix.ticommon.TiTestSupport.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.brilerix.ticommon.TiTestSupport;
import com.brilerix.ticommon.TiTestSupport.Connect;

import java.net.DatagramSocket;

import org.junit.Test;

public class TiUdpSocketTest {

	@Test(timeout = 30000)
	public void requestsGetResponses() throws Exception {
		TiTestSupport.initialize();
		int port;
		try (DatagramSocket socket = new DatagramSocket(0)) {
			port = socket.getLocalPort();
		}
		TiUdpSocket server = new TiUdpSocket(2, 64 * 1024, 60);
		server.listen("127.0.0.1", port, echo("udp:"));
		TiUdpSocket client = new TiUdpSocket(2, 64 * 1024, 60);
		try {
			Connect connect = new Connect();
			client.connect("127.0.0.1", port, connect);
			TiConnection conn = connect.take();
			assertNotNull(conn);
			assertEquals("udp:one", send(conn.createTransaction(message("one"))).take());
			assertEquals("udp:two", send(conn.createTransaction(message("two"))).take());
		} finally {
			client.dispose();
			server.dispose();
		}
	}
}
